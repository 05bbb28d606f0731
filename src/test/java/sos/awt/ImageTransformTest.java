/*
 * Checks how ImageTransform maps image coordinates to the screen for a 200x100 image on a 640x480
 * screen. It covers the initial fit, zooming about a screen point, panning in screen pixels and
 * setting a magnification directly. Points are mapped through the AffineTransform it exposes.
 */
package sos.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class ImageTransformTest {

    private static Point2D screen(ImageTransform transform, double x, double y) {
        return transform.getAffineTransform().transform(new Point2D.Double(x, y), null);
    }

    @Test
    void fitsScalesAboutAPointAndTranslates() throws Exception {
        ImageTransform transform = new ImageTransform(640, 480, new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB));
        // 3.2 fits the width; the height of 320 is centred in 480
        assertEquals(3.2, transform.getMagnification(), 1e-9);
        // 200 x 3.2 = 640 wide and 100 x 3.2 = 320 high, leaving (480 - 320) / 2 = 80 above and
        // below.
        assertEquals(new Point2D.Double(0, 80), screen(transform, 0, 0));
        assertEquals(new Point2D.Double(640, 400), screen(transform, 200, 100));

        // The image point under screen (100,200) must map back to (100,200) after doubling about
        // that point.
        Point2D underCursor = transform.getAffineTransform().inverseTransform(new Point2D.Double(100, 200), null);
        transform.scaleImage(2, 100, 200);
        assertEquals(6.4, transform.getMagnification(), 1e-9);
        Point2D after = screen(transform, underCursor.getX(), underCursor.getY());
        assertEquals(100, after.getX(), 1e-9);
        assertEquals(200, after.getY(), 1e-9);

        transform.translateScreen(10, -5);
        after = screen(transform, underCursor.getX(), underCursor.getY());
        assertEquals(110, after.getX(), 1e-9);
        assertEquals(195, after.getY(), 1e-9);
    }

    @Test
    void setMagnificationGivesThatMagnification() {
        ImageTransform transform = new ImageTransform(640, 480, new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB));
        transform.setMagnification(2);
        assertEquals(2, transform.getMagnification(), 1e-9);
        Rectangle2D.Double visible = transform.getVisibleBounds();
        // At 2x, the 640x480 screen covers 320x240 image pixels.
        assertEquals(320, visible.width, 1e-9);
        assertEquals(240, visible.height, 1e-9);
    }
}
