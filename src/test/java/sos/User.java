package sos;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Works the windows from a thread of its own, as a user would, while the test thread waits in a
 * modal dialog or a file chooser.
 */
public class User extends Thread {

    public interface Steps {
        void run() throws Exception;
    }

    private final Steps steps;
    private Throwable failure;

    private User(Steps steps) {
        this.steps = steps;
        setDaemon(true);
    }

    public static User start(Steps steps) {
        User user = new User(steps);
        user.start();
        return user;
    }

    @Override
    public void run() {
        try {
            steps.run();
        } catch (Throwable t) {
            failure = t;
            // Closes what is left showing, so that the waiting test thread goes on.
            for (Window window : Window.getWindows()) {
                SwingUtilities.invokeLater(window::dispose);
            }
        }
    }

    /** Waits for the steps to end and rethrows what failed in them. */
    public void finish() throws Throwable {
        join(20000);
        if (failure != null) {
            throw failure;
        }
    }

    public static void edt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** The components of the type under root, root included, in tree order. */
    public static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /** The first component of the type in a showing window, waited for up to 10 seconds. */
    public static <T extends Component> T showing(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                List<T> found = window.isShowing() ? find(window, type) : List.of();
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    public static AbstractButton button(Component root, String text) {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Picks the filter with that description, if any, and the file in the showing chooser, and approves. */
    public static void approve(String filter, File file) throws Exception {
        JFileChooser chooser = showing(JFileChooser.class);
        edt(() -> {
            for (FileFilter choosable : chooser.getChoosableFileFilters()) {
                if (choosable.getDescription().equals(filter)) {
                    chooser.setFileFilter(choosable);
                    break;
                }
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }
}
