/*
 * Tests JCanvas and JImageCanvas inside a real JFrame. Each test builds the canvas on the event
 * dispatch thread and reads pixels back from its VolatileImage off-screen buffer. Zoom and pan are
 * driven by calling the mouse handlers directly with synthetic events. A two-colour picture shows
 * where the image is placed: the colour under a screen point tells which half lies there. The
 * frame is disposed after each test.
 */
package sos.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static sos.User.edt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class CanvasTest {

    private JFrame frame = new JFrame();

    @AfterEach
    void close() throws Exception {
        edt(frame::dispose);
    }

    /** Shows the canvas at 400x300, sized after the frame is displayable as ImageStack does. */
    private <T extends JCanvas> T show(T canvas) throws Exception {
        // The first pack makes the frame displayable before the size is set, and the second lays
        // it out again at 400x300 before showing.
        edt(() -> {
            frame.add(canvas);
            frame.pack();
            canvas.setSize(400, 300);
            frame.pack();
            frame.setVisible(true);
        });
        return canvas;
    }

    static int pixel(JCanvas canvas, int x, int y) {
        // The snapshot copies the buffer into a BufferedImage so that single pixels can be read;
        // the mask drops the alpha byte.
        return ((VolatileImage) canvas.getOffScreenImage()).getSnapshot().getRGB(x, y) & 0xffffff;
    }

    /** 100x50, red on the left half, blue on the right */
    static BufferedImage halves() {
        BufferedImage img = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 50, 50);
        g.setColor(Color.BLUE);
        g.fillRect(50, 0, 50, 50);
        return img;
    }

    private static MouseEvent click(JImageCanvas canvas, int id, int x, int y, int button) {
        // Arguments are source, id, time 0, no modifiers, position, one click, not a popup
        // trigger, then the button.
        return new MouseEvent(canvas, id, 0, 0, x, y, 1, false, button);
    }

    @Test
    void imageCanvasDrawsZoomsAndPans() throws Exception {
        JImageCanvas canvas = show(new JImageCanvas());
        edt(() -> {
            canvas.setImage(halves());
            canvas.setFullSrc();
            canvas.drawImage();
        });
        // fitted at 4x into 400x300: rows 50 to 250, red left of x 200
        assertEquals(0xff0000, pixel(canvas, 100, 150));
        assertEquals(0x0000ff, pixel(canvas, 300, 150));
        // 4 is the smaller of 400/100 and 300/50, so the width fills the canvas.
        assertEquals(4, canvas.getMagnification(), 1e-9);

        // Records which image point sits under screen (150,120), so the test can check that a left
        // click doubling the magnification keeps that point in place.
        Point2D before = canvas.getAffineTransform().inverseTransform(new Point2D.Double(150, 120), null);
        canvas.mouseClicked(click(canvas, MouseEvent.MOUSE_CLICKED, 150, 120, MouseEvent.BUTTON1));
        assertEquals(8, canvas.getMagnification(), 1e-9);
        Point2D after = canvas.getAffineTransform().transform(before, null);
        assertEquals(150, after.getX(), 1e-9);
        assertEquals(120, after.getY(), 1e-9);
        // A right click, with the button 3 mask in its modifiers, halves the magnification back to
        // 4.
        canvas.mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK,
                150, 120, 1, false, MouseEvent.BUTTON3));
        assertEquals(4, canvas.getMagnification(), 1e-9);

        // drag the image 100 pixels left: the blue half now lies under x 200
        canvas.mousePressed(click(canvas, MouseEvent.MOUSE_PRESSED, 300, 150, MouseEvent.BUTTON1));
        canvas.mouseDragged(click(canvas, MouseEvent.MOUSE_DRAGGED, 250, 150, MouseEvent.BUTTON1));
        canvas.mouseDragged(click(canvas, MouseEvent.MOUSE_DRAGGED, 200, 150, MouseEvent.BUTTON1));
        // getImage gives the 400-pixel-wide canvas view, not the 100-pixel source, so its pixels
        // show where the pan left the picture.
        BufferedImage view = canvas.getImage();
        assertEquals(400, view.getWidth());
        assertEquals(0xff0000, view.getRGB(50, 150) & 0xffffff);
        assertEquals(0x0000ff, view.getRGB(250, 150) & 0xffffff);

        // A wheel event at (200,150) with scroll amount 3 and rotation 1 is expected to raise the
        // magnification from 4 to 4.2.
        canvas.mouseWheelMoved(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 200, 150, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
        assertEquals(4.2, canvas.getMagnification(), 1e-9);
    }

    @Test
    void canvasRecreatesBufferOnResizeAndClears() throws Exception {
        JCanvas canvas = new JCanvas();
        // sized before its frame is displayable: the buffer comes when the frame is laid out
        edt(() -> canvas.setSize(400, 300));
        show(canvas);
        VolatileImage first = (VolatileImage) canvas.getOffScreenImage();
        assertEquals(400, first.getWidth());
        edt(() -> canvas.setSize(300, 200));
        // Resizing after display must replace the buffer with one at the new size rather than keep
        // the old one.
        VolatileImage second = (VolatileImage) canvas.getOffScreenImage();
        assertNotSame(first, second);
        assertEquals(300, second.getWidth());
        assertEquals(200, second.getHeight());

        edt(() -> {
            canvas.setBackground(Color.GREEN);
            canvas.clearCanvas();
        });
        // Opposite corners of the 300x200 buffer check that clearCanvas paints all of it in the
        // background colour.
        assertEquals(0x00ff00, pixel(canvas, 0, 0));
        assertEquals(0x00ff00, pixel(canvas, 299, 199));
    }
}
