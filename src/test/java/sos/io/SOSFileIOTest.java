/*
 * Checks the text helpers of SOSFileIO and Extension.replace, using a temporary folder.
 */
package sos.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SOSFileIOTest {

    @Test
    void writtenStringsReadBackAsLines(@TempDir File dir) {
        File file = new File(dir, "settings.cfg");
        SOSFileIO.writeStrings(file, new String[]{"old", "old"});
        // The second write must replace the first; the newline inside the first string reads back
        // as two lines.
        SOSFileIO.writeStrings(file, new String[]{"/home/a\n/usr/bin/javaw", "-Xms64m -Xmx256m -jar a.jar"});
        assertEquals(Arrays.asList("/home/a", "/usr/bin/javaw", "-Xms64m -Xmx256m -jar a.jar"),
                SOSFileIO.readStrings(file));
    }

    @Test
    void replaceChangesOrAddsTheFileNameExtension() {
        // The dot in the folder name out.d is not taken as the extension.
        assertEquals("out.d/photo.png", Extension.replace("out.d/photo.jpg", "png"));
        assertEquals("out.d/0.png", Extension.replace("out.d/0", "png"));
    }
}
