/*
 * A JComponent that paints from an off-screen VolatileImage, recreated when setBounds changes its
 * size. setBounds records the previous size before resizing so createOffScreenImage can store half
 * the change in width and height for subclasses. Drawing goes through getOffGraphics and appears
 * when paintComponent copies the buffer.
 */
package sos.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.VolatileImage;

import javax.swing.JComponent;

/**
 * オフスクリーンバッファー付きJComponent
 *
 * 
 */
public class JCanvas extends JComponent implements SosCanvas {

    /**
     * Null until createVolatileImage gives a buffer; Component.createVolatileImage returns null
     * while the component is not displayable.
     */
    private VolatileImage offScreenImage;
    // 直前のサイズ
    private Dimension preSize = new Dimension();
    // 直前のサイズとの差分
    protected double deltaWidth = 0.0;
    protected double deltaHeight = 0.0;

    /**
     * コンポーネントの描画要求
     *
     *
     * @param g Graphics
     */
    @Override
    public void paintComponent(Graphics g) {
        if (offScreenImage != null) {
            g.drawImage(offScreenImage, 0, 0, this);
        }
    }

    /**
     * オフスクリーンバッファーのイメージを作成する
     *
     *
     */
    public boolean createOffScreenImage() {
        // Returns true after a new buffer is requested and false when the size is unchanged or
        // zero; a zero size makes createVolatileImage throw, after the deltas have already been
        // updated.
        try {
            int w = getWidth();
            int h = getHeight();

            // サイズが変わっていないなら何もしない
            // A buffer that could not be made yet, before the component was displayable, is made
            // on a later call even at the same size.
            if ((offScreenImage != null) && (preSize.width == w) && (preSize.height == h)) {
                return false;
            }

            deltaWidth = (w - preSize.width) / 2.0;
            deltaHeight = (h - preSize.height) / 2.0;

            offScreenImage = createVolatileImage(w, h);
        } catch (IllegalArgumentException e) {
            return false;
        }

        return true;
    }

    /**
     * オフスクリーンのImageを返す
     *
     *
     * @return オフスクリーンのImage
     */
    public Image getOffScreenImage() {
        return offScreenImage;
    }

    /**
     * Returns a new Graphics on each call, or null before a buffer exists.
     */
    public Graphics getOffGraphics() {
        if (offScreenImage == null) {
            return null;
        }
        return offScreenImage.getGraphics();
    }

    /**
     * 自分のコンポーネントのBoundsを設定する
     *
     *
     * @param x
     * @param y
     * @param width
     * @param height
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        // The old size must be read before super.setBounds changes it, or the deltas would always
        // be zero.
        preSize.width = getWidth();
        preSize.height = getHeight();

        super.setBounds(x, y, width, height);
        createOffScreenImage();
    }

    @Override
    public void setSize(int x, int y) {
        super.setSize(x, y);
        // Setting the preferred size too makes a later pack keep this size.
        setPreferredSize(new Dimension(x, y));
    }

    /**
     * 自分のコンポーネントをクリアーする
     *
     *
     */
    public void clearCanvas() {
        // Needs an existing buffer, since getOffGraphics returns null without one.
        Graphics g = getOffGraphics();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.dispose();
    }

    /**
     * プライベート変数のgetter
     */
    public Dimension getPreSize() {
        return preSize;
    }
}
