/*
 * Shows an image on the JCanvas off-screen buffer through an ImageTransform that it creates when
 * first needed or receives through setImageTransform. When the buffer is recreated it updates the
 * transform's destination size and shifts the image by half the size change so it stays centered.
 * The zoom and pan calls, and the mouse handlers that drive them, change only the transform;
 * callers still call drawImage and repaint to show the result. Several getters use the transform
 * without a null check and need it to exist first.
 */
package sos.awt;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * 画像の表示用のキャンバス
 *
 * 
 */
public class JImageCanvas extends JCanvas {

    // 画像に対する倍率、平行移動をマネージするクラス
    protected ImageTransform imageTransform = null;
    // マウス対応のために必要
    private int oldX;
    /**
     * Last mouse position, set on press and on each drag; drag deltas are measured from it.
     */
    private int oldY;

    /**
     *
     * 
     * @return オフスクリーンバッファーを再作成したか
     */
    @Override
    public boolean createOffScreenImage() {
        // サイズが変わっていないなら何もしない
        if (super.createOffScreenImage()) {
            if (imageTransform == null) {
                // A transform is created here with no image, for the new size.
                imageTransform = new ImageTransform(getWidth(), getHeight(),
                        null);
            } else {
                imageTransform.setDestSize(getWidth(), getHeight());
            }
            // Keeps the image centered as the canvas grows or shrinks; widening from 600 to 800
            // shifts the image 100 pixels right, matching the center's move from 300 to 400.
            imageTransform.translateScreen(deltaWidth, deltaHeight);
            return true;
        }

        return false;
    }

    /**
     * Setter
     */
    public void setImageTransform(ImageTransform trImg) {
        imageTransform = trImg;
    }

    /**
     * イメージを設定する
     *
     * @param img 　イメージ
     */
    public void setImage(Image img) {
        if (imageTransform == null) {
            // With no transform yet, one is created and fitted to the current size; otherwise only
            // the image is replaced and zoom and pan are kept.
            imageTransform = new ImageTransform(getWidth(), getHeight(), img);
        } else {
            imageTransform.setImage(img);
        }
    }

    /**
     * 画像をオフスクリーンバッファーに描画する
     */
    public void drawImage() {
        if (imageTransform != null) {
            // With no buffer yet, getOffGraphics gives null and ImageTransform skips drawing; the
            // buffer is not cleared first.
            imageTransform.drawImage(getOffGraphics());
        }

    }

    /**
     * 指定するboundsに収まるように描画する
     *
     * @param bounds クリッピング用矩形
     */
    public void drawImage(Rectangle bounds) {
        if (imageTransform != null) {
            imageTransform.drawImage(getOffGraphics(), bounds);
        }
    }

    /**
     * 画像を画面に丁度収まるように表示する
     */
    public void setFullSrc() {
        if (imageTransform != null) {
            imageTransform.setFullSrc();
        }
    }

    /**
     * 画像を拡大縮小させ、スクリーン座標上の（screenX,screenY）を
     * 完全に動かさないように位置の調整行う
     *
     * @param ratio　画像に対する倍率
     * @param screenX　スクリーンX座標での中心位置
     * @param screenY　スクリーンY座標での中心位置
     */
    public void scaleImage(double ratio, double screenX, double screenY) {
        if (imageTransform != null) {
            imageTransform.scaleImage(ratio, screenX, screenY);
        }
    }

    /**
     * 画像を画面の中心位置で拡大縮小させる
     *
     * @param ratio　画像に対する倍率
     */
    public void scaleImage(double ratio) {
        if (imageTransform != null) {
            imageTransform.scaleImage(ratio);
        }
    }

    /**
     * 画像を平行移動させる
     *
     * @param dx　X軸方向の移動量
     * @param dy　Y軸方向の移動量
     */
    public void translateScreen(int dx, int dy) {
        // Unlike the scale methods, this does not check for a missing transform.
        imageTransform.translateScreen(dx, dy);
    }

    /**
     * 実画像に対する画面上の現在の表示範囲を取得する
     *
     * @return 表示領域を含む矩形
     */
    public Rectangle getVisibleBounds(int scale) {
        return imageTransform.getVisibleBounds(scale);
    }

    /**
     * 実画像に対する画面上の現在の表示範囲を取得する
     *
     * @return 表示領域を含む矩形
     */
    public Rectangle2D.Double getVisibleBounds() {
        return imageTransform.getVisibleBounds();
    }

    /**
     * 状態のGetter
     */
    public double getMagnification() {
        return imageTransform.getMagnification();
    }

    /**
     * 画像の幅を取得する
     * 
     * @return　画像の幅
     */
    public int getImageWidth() {
        return imageTransform.getOriginalImageWidth();
    }

    /**
     * 画像の高を取得する
     * 
     * @return 画像の高
     */
    public int getImageHeight() {
        return imageTransform.getOriginalImageHeight();
    }

    /**
     * プライベート変数getter
     */
    public Point2D.Double getScreenOffset() {
        return imageTransform.getScreenOffset();
    }

    public ImageTransform getImageTransform() {
        return imageTransform;
    }

    public AffineTransform getAffineTransform() {
        return imageTransform.getAffineTransform();
    }

    public void calcMagnification() {
        imageTransform.calcMagnification();
    }

    //***********************************************************************
    // Mouse Interface
    //***********************************************************************
    public void mouseClicked(MouseEvent evt) {
        // A click zooms by 2 about the cursor; with the middle or right button the factor becomes
        // 0.5. This class does not register itself as a listener, so events must be forwarded to
        // it.
        int modifier = evt.getModifiers();

        // 拡大（中・右ボタンなら縮小）
        double rate = 2.0;

        if (((modifier & InputEvent.BUTTON2_MASK) != 0) ||
                ((modifier & InputEvent.BUTTON3_MASK) != 0)) {
            rate = 1.0 / rate;
        }

        scaleImage(rate, evt.getX(), evt.getY());
    }

    public void mouseDragged(MouseEvent evt) {
        // The drag pans by the movement since the previous press or drag event.
        int x = evt.getX();
        int y = evt.getY();
        int dx = x - oldX;
        int dy = y - oldY;
        oldX = x;
        oldY = y;
        translateScreen(dx, dy);
    }

    public void mousePressed(MouseEvent evt) {
        oldX = evt.getX();
        oldY = evt.getY();
    }

    //***********************************************************************
    // MouseWheel Interface
    //***********************************************************************
    /**
     *
     * MouseWheelでキャンバス上の画像を拡大縮小を行う。<br>
     *
     *
     */
    public void mouseWheelMoved(MouseWheelEvent anEvent) {
        // Each wheel notch changes the zoom by 5 percent about the canvas center, not the cursor:
        // a rotation of 1 gives 1.05, of -2 gives 0.9.
        double ratio = 1.0 + anEvent.getWheelRotation() * 0.05;

        scaleImage(ratio);
    }

    public BufferedImage getImage() {
    	// Renders the image with the current transform into a new ARGB image of the canvas size,
    	// separate from the off-screen buffer; parts the image does not cover stay transparent.
    	BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    	Graphics g = img.getGraphics();
    	imageTransform.drawImage(g);
    	g.dispose();
        return img;
    }
}
