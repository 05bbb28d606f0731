/*
 * Tests the MarnerSetting dialog against a settings file of three lines: a folder, a java launcher
 * path and JVM options. Each test opens the dialog on the event dispatch thread while a User
 * thread reads and edits its text field and two spinners and presses a button. The test then reads
 * the file back. OK must write the edits, while cancel or closing the window must leave the file
 * as it was.
 */
package sos.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static sos.User.edt;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sos.User;

public class MarnerSettingTest {

    private static final String OPTIONS = "-Xms64m -Xmx256m -jar a.jar";
    @TempDir
    File dir;
    private File cfg;
    private String jvm;

    @BeforeEach
    void writeSettings() throws Exception {
        cfg = new File(dir, "app.cfg");
        jvm = new File(dir, "bin/javaw").getPath();
        // The launcher path is what the text field shows; the -Xms and -Xmx sizes in megabytes are
        // what the two spinners show.
        Files.write(cfg.toPath(), List.of("/home/user", jvm, OPTIONS));
    }

    /** Opens the dialog on the settings file while the user works it; returns the file's lines after. */
    private List<String> edit(User.Steps steps) throws Throwable {
        User user = User.start(steps);
        // The User thread finds the dialog by polling the showing windows, so it needs no
        // reference from this call.
        edt(() -> new MarnerSetting(null, cfg.getPath()));
        user.finish();
        return Files.readAllLines(cfg.toPath());
    }

    @Test
    void okWritesOnlyTheChangedSizes() throws Throwable {
        List<String> lines = edit(() -> {
            MarnerSetting dialog = User.showing(MarnerSetting.class);
            assertEquals(jvm, User.showing(JTextField.class).getText());
            List<JSpinner> spinners = spinnersOf(dialog);
            assertEquals(64, spinners.get(0).getValue());
            assertEquals(256, spinners.get(1).getValue());
            edt(() -> {
                spinners.get(0).setValue(128);
                spinners.get(1).setValue(1024);
                User.button(dialog, "OK").doClick();
            });
        });
        // Only the -Xms and -Xmx values change; the rest of the options line and the other lines
        // are kept as they were.
        assertEquals(List.of("/home/user", jvm, "-Xms128m -Xmx1024m -jar a.jar"), lines);
    }

    @Test
    void okWritesThePathTypedIntoTheField() throws Throwable {
        List<String> lines = edit(() -> {
            MarnerSetting dialog = User.showing(MarnerSetting.class);
            edt(() -> {
                User.find(dialog, JTextField.class).get(0).setText("/opt/jre/bin/javaw");
                User.button(dialog, "OK").doClick();
            });
        });
        assertEquals("/opt/jre/bin/javaw", lines.get(1));
    }

    @Test
    void cancelAndClosingKeepTheFile() throws Throwable {
        List<String> before = Files.readAllLines(cfg.toPath());
        assertEquals(before, edit(() -> {
            MarnerSetting dialog = User.showing(MarnerSetting.class);
            edt(() -> {
                spinnersOf(dialog).get(0).setValue(100);
                User.button(dialog, "CANCEL").doClick();
            });
        }));
        assertEquals(before, edit(() -> {
            MarnerSetting dialog = User.showing(MarnerSetting.class);
            edt(() -> {
                spinnersOf(dialog).get(0).setValue(100);
                // Sends the same event the window's close button would, after a spinner has been
                // changed.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            });
        }));
    }

    private static List<JSpinner> spinnersOf(MarnerSetting dialog) {
        return User.find(dialog, JSpinner.class);
    }

    /** Chooses the file through "change", then presses OK. */
    private List<String> change(File chosen) throws Throwable {
        chosen.createNewFile();
        return edit(() -> {
            MarnerSetting dialog = User.showing(MarnerSetting.class);
            // invokeLater rather than edt, because "change" opens a chooser that holds the event
            // dispatch thread until User.approve answers it.
            SwingUtilities.invokeLater(User.button(dialog, "change")::doClick);
            // A null filter name matches no description, so the chooser keeps its current filter.
            User.approve(null, chosen);
            edt(User.button(dialog, "OK")::doClick);
        });
    }

    @Test
    void changeTakesOnlyAJavawFile() throws Throwable {
        // A file named java is refused, so the path stays as before; javaw.exe is taken.
        assertEquals(jvm, change(new File(dir, "java")).get(1));
        File javaw = new File(dir, "javaw.exe");
        assertEquals(javaw.getPath(), change(javaw).get(1));
    }
}
