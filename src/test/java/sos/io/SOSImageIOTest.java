/*
 * Tests SOSImageIO's static image reading and writing against files in a temporary folder. It
 * covers writing with a type constant, reading whole, subsampled and partial images, querying size
 * and format, and writing and finding PNG metadata nodes. A patterned 40x32 image lets pixel
 * comparisons catch any shift. isOpen checks through /proc/self/fd that calls close their file. A
 * User thread drives the chooser-based instance writeImage.
 */
package sos.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sos.User;

public class SOSImageIOTest {

    @TempDir
    Path dir;

    /** 40x32 image whose every pixel differs from its neighbours */
    static BufferedImage pattern() {
        BufferedImage img = new BufferedImage(40, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // Red is 6 times x, green 8 times y and blue x + y, so horizontal neighbours
                // differ in red and vertical ones in green; 39 x 6 = 234 and 31 x 8 = 248 stay
                // within a byte.
                img.setRGB(x, y, (x * 6) << 16 | (y * 8) << 8 | (x + y));
            }
        }
        return img;
    }

    static void assertSamePixels(BufferedImage expected, int x0, int y0, BufferedImage actual) {
        // Walks the actual image and compares it with the expected one offset by (x0,y0), so a
        // partial read can be checked against the region it came from.
        for (int y = 0; y < actual.getHeight(); y++) {
            for (int x = 0; x < actual.getWidth(); x++) {
                assertEquals(expected.getRGB(x0 + x, y0 + y), actual.getRGB(x, y), "pixel " + x + "," + y);
            }
        }
    }

    /** Whether this process still holds the file open, as /proc/self/fd lists it */
    static boolean isOpen(File file) throws IOException {
        Path real = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            // Each entry of /proc/self/fd is a symbolic link to what that descriptor holds open; a
            // link that can't be read counts as no match.
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    private File writePng(BufferedImage img) {
        // The name has no extension, so the file is expected under name.png.
        SOSImageIO.writeImage(dir.resolve("name").toFile(), SOSImageIO.TYPE_PNG, img);
        return dir.resolve("name.png").toFile();
    }

    @Test
    void writtenImageGetsExtensionAndReadsBack() throws Exception {
        BufferedImage img = pattern();
        File file = writePng(img);
        assertTrue(file.isFile());
        assertFalse(isOpen(file));
        BufferedImage back = SOSImageIO.readImage(file);
        assertEquals(img.getWidth(), back.getWidth());
        assertEquals(img.getHeight(), back.getHeight());
        assertSamePixels(img, 0, 0, back);

        Path text = Files.writeString(dir.resolve("note.png"), "not an image");
        // A text file named .png reads back as null rather than throwing.
        assertNull(SOSImageIO.readImage(text.toFile()));

        // a type this runtime lacks writes nothing
        SOSImageIO.writeImage(dir.resolve("none").toFile(), -1, img);
    }

    @Test
    void sizeFormatSubsampledAndPartialReads() throws Exception {
        BufferedImage img = pattern();
        File file = writePng(img);
        assertEquals(new Dimension(40, 32), SOSImageIO.getImageSize(file));
        assertEquals("png", SOSImageIO.getFormatName(file).toLowerCase());

        // Keeping every fourth pixel of 40x32 gives 10x8.
        BufferedImage sub = (BufferedImage) SOSImageIO.getSubsampledImage(file, 4, 4);
        assertEquals(10, sub.getWidth());
        assertEquals(8, sub.getHeight());

        BufferedImage part = (BufferedImage) SOSImageIO.getPartialImage(file, new Rectangle(5, 6, 12, 9));
        assertEquals(12, part.getWidth());
        assertEquals(9, part.getHeight());
        assertSamePixels(img, 5, 6, part);
        assertFalse(isOpen(file));
    }

    @Test
    void metadataNodeIsWrittenAndFound() throws Exception {
        BufferedImage img = pattern();
        // Starts from the writer's default PNG metadata, adds a tEXt entry by a slash path with
        // name/value attributes, and writes that metadata with the image.
        IIOMetadata metadata = SOSImageIO.getDefaultMetadata("png", img);
        String format = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        String[] attributes = {"keyword/Title", "value/stack"};
        SOSImageIO.addNode(root, "tEXt/tEXtEntry", attributes);
        metadata.setFromTree(format, root);
        File file = dir.resolve("meta.png").toFile();
        SOSImageIO.writeImage(file, img, metadata);

        IIOMetadataNode read = (IIOMetadataNode) SOSImageIO.getMetadata(file).getAsTree(format);
        // Found with the value that was written; a different value, or a chunk that was never
        // written, gives null.
        assertNotNull(SOSImageIO.getNode(read, "tEXt/tEXtEntry", attributes));
        assertNull(SOSImageIO.getNode(read, "tEXt/tEXtEntry", new String[]{"keyword/Title", "value/other"}));
        assertNull(SOSImageIO.getNode(read, "iTXt/iTXtEntry", null));
        // some of the node's attributes find it; one that it lacks does not
        assertNotNull(SOSImageIO.getNode(read, "tEXt/tEXtEntry", new String[]{"keyword/Title"}));
        assertNull(SOSImageIO.getNode(read, "tEXt/tEXtEntry", new String[]{"keyword/Title", "value/stack", "language/en"}));
        assertFalse(isOpen(file));
    }

    @Test
    void gifAndTiffTypesWriteThroughTheSaveChooser() throws Throwable {
        BufferedImage img = pattern();
        User user = User.start(() -> User.approve(null, dir.resolve("chosen").toFile()));
        // The instance method opens a save chooser, and the name chosen gets the type's extension
        // added.
        new SOSImageIO().writeImage(SOSImageIO.TYPE_GIF, img);
        user.finish();
        assertEquals("gif", SOSImageIO.getFormatName(dir.resolve("chosen.gif").toFile()));

        user = User.start(() -> User.approve(null, dir.resolve("chosen").toFile()));
        new SOSImageIO().writeImage(SOSImageIO.TYPE_TIFF, img);
        user.finish();
        // The TIFF is compared pixel for pixel, while the GIF is only checked by its format name.
        assertSamePixels(img, 0, 0, SOSImageIO.readImage(dir.resolve("chosen.tiff").toFile()));
    }
}
