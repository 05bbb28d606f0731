/*
 * Tests ImageStack through its scroll bar and File menu, with a fresh 320x240 window opened before
 * each test and disposed after. The colour at the canvas centre shows which image is displayed.
 * Items 0 and 1 of the first menu save the current image or all images. A User thread answers the
 * chooser these items open while the click waits on the event dispatch thread.
 */
package sos.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static sos.User.edt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JScrollBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sos.User;

public class ImageStackTest {

    @TempDir
    File dir;
    private ImageStack stack;
    private JScrollBar bar;

    @BeforeEach
    void open() throws Exception {
        edt(() -> {
            stack = new ImageStack();
            stack.setCanvasSize(320, 240);
            stack.setVisible(true);
        });
        // The first scroll bar in the window selects the displayed image; its maximum follows the
        // image count.
        bar = User.find(stack, JScrollBar.class).get(0);
    }

    @AfterEach
    void close() throws Exception {
        edt(stack::dispose);
    }

    private static BufferedImage filled(Color color, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return img;
    }

    private int shownColor() {
        // (160,120) is the centre of the 320x240 canvas, where a uniformly filled image shows its
        // colour however it is fitted.
        return CanvasTest.pixel(User.find(stack, JImageCanvas.class).get(0), 160, 120);
    }

    /** Clicks the File menu's item at index and approves the chooser with the filter and file. */
    private void save(int item, String filter, File chosen) throws Throwable {
        User user = User.start(() -> User.approve(filter, chosen));
        // doClick runs on the event dispatch thread and stays in the chooser until the User thread
        // approves it.
        edt(stack.getJMenuBar().getMenu(0).getItem(item)::doClick);
        user.finish();
    }

    @Test
    void showsImageAtScrollBarValueAndRemoves() throws Exception {
        edt(() -> {
            stack.add(filled(Color.RED, 40, 30));
            stack.add(filled(Color.BLUE, 40, 30));
        });
        assertEquals(0xff0000, shownColor());
        edt(() -> bar.setValue(1));
        assertEquals(0x0000ff, shownColor());

        // Index 2 is past the two images, and the maximum stays at 2.
        edt(() -> stack.remove(2));
        assertEquals(2, bar.getMaximum());
        edt(() -> stack.remove(0));
        assertEquals(1, bar.getMaximum());
        assertEquals(0x0000ff, shownColor());
        edt(() -> stack.remove(0));
        assertEquals(0, bar.getMaximum());
    }

    @Test
    void savesCurrentImageAsChosenType() throws Throwable {
        // with no image there is nothing to save, and no chooser opens
        edt(stack.getJMenuBar().getMenu(0).getItem(0)::doClick);
        edt(() -> stack.add(filled(Color.RED, 40, 30)));
        // The chosen name ends in .png but the bmp filter wins: the extension is replaced, so the
        // file appears as current.bmp.
        save(0, "bmp file", new File(dir, "current.png"));
        BufferedImage saved = ImageIO.read(new File(dir, "current.bmp"));
        assertEquals(0xff0000, saved.getRGB(20, 15) & 0xffffff);

        // getScaledInstance gives an Image that need not be a BufferedImage; saving it must still
        // give a 20-pixel-wide png.
        Image scaled = filled(Color.BLUE, 40, 30).getScaledInstance(20, 10, Image.SCALE_FAST);
        edt(() -> {
            stack.add(scaled);
            bar.setValue(1);
        });
        // A name with no extension gets .png added from the chosen filter.
        save(0, "png file", new File(dir, "scaled"));
        assertEquals(20, ImageIO.read(new File(dir, "scaled.png")).getWidth());
    }

    @Test
    void savesAllImagesNumberedInChosenFolder() throws Throwable {
        Image scaled = filled(Color.BLUE, 40, 30).getScaledInstance(20, 10, Image.SCALE_FAST);
        edt(() -> {
            stack.add(scaled);
            stack.add(filled(Color.RED, 40, 30));
        });
        // Saving all writes each image under its index plus the filter's extension in the chosen
        // folder.
        save(1, "png file", dir);
        assertEquals(20, ImageIO.read(new File(dir, "0.png")).getWidth());
        assertEquals(0xff0000, ImageIO.read(new File(dir, "1.png")).getRGB(20, 15) & 0xffffff);

        // a cancelled folder chooser saves nothing
        User user = User.start(() -> edt(User.showing(JFileChooser.class)::cancelSelection));
        edt(stack.getJMenuBar().getMenu(0).getItem(1)::doClick);
        user.finish();
    }
}
