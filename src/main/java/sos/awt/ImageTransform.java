/*
 * Holds one source image and an AffineTransform that maps its pixel coordinates to screen
 * coordinates of a destination area, and draws the image through that transform. Zooming, rotating
 * and deforming change the transform about an image point found by mapping a screen point,
 * normally the destination center, back through the inverse, so that point stays fixed on screen;
 * panning pre-concatenates a screen translation. A magnification factor and screen offset are kept
 * beside the transform, and the cached inverse is cleared whenever these methods change it. The
 * transient working fields are null after deserialization until initTransient is called.
 */
package sos.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import javax.swing.ImageIcon;

/**
 * 画像に対する拡大縮小、平行移動を行う、簡易版SFImageTransformクラス。<br>
 * 
 * 
 */
public class ImageTransform implements Serializable {
    private static final long serialVersionUID = -1483945178505123097L;
    /**
     * The image sizes used for centering and fitting come from this icon's width and height.
     */
    private ImageIcon sourceImage = new ImageIcon();
    /**
     * Maps image pixels to screen pixels; every draw and every screen-to-image conversion goes
     * through it.
     */
    private AffineTransform clippingTransform = new AffineTransform();
    // createInverse()をそのたびに呼ぶのはもったいないので
    private AffineTransform inverseTransform = null;
    /**
     * Product of the zoom factors since the last locateCenter or setMagnification; rotation leaves
     * it unchanged, and calcMagnification can overwrite it with the transform's x scale.
     */
    private double magnification;
    private transient Dimension dest;
    /**
     * Output of every screen-to-image conversion; inverseTransform(Point) returns this same
     * object, so a caller's result is overwritten by the next conversion.
     */
    private transient Point2D.Double pointAtImage;
    private transient Point2D.Double pointAtScreen;
    /**
     * Half the destination size; the default fixed point for zoom, rotation and deformation.
     */
    private transient Point2D.Double canvasCenter;
    private transient Point2D.Double screenOffset;
    /**
     * Scratch translation reused by translateScreen to avoid allocating on each pan.
     */
    private transient AffineTransform screenMx;

    /**
     * コンストラクタ
     */
    public ImageTransform() {
        initTransient();
    }

    /**
     * コンストラクタ
     *
     *
     * @param width 出力領域の幅
     * @param height 出力領域の高
     * @param srcImg 画像 
     */
    public ImageTransform(int width, int height, Image srcImg) {
        // initTransient must come first because the setters below write into the transient fields;
        // setFullSrc runs only with an image, since it divides by the image size.
        initTransient();
        setImage(srcImg);
        setDestSize(width, height);
        if (srcImg != null) {
            setFullSrc();
        }
    }

    /**
     * 非シリアライズ・フィールドの初期化
     *
     *
     */
    public void initTransient() {
        dest = new Dimension();
        pointAtImage = new Point2D.Double();
        pointAtScreen = new Point2D.Double();
        canvasCenter = new Point2D.Double();
        screenOffset = new Point2D.Double();
        screenMx = new AffineTransform();
    }

    /**
     * 画像を設定する
     *
     *
     * @param img
     */
    public void setImage(Image img) {
        // A null image is ignored and the previous image stays.
        if (null != img) {
            sourceImage.setImage(img);
        }

    }

    /**
     * 出力領域の大きさを設定する。
     * 変形後の画像が出力領域からはみ出した場合は
     * その分がクリッピングされる。
     *
     * @param width 出力領域の幅
     * @param height 出力領域の高
     */
    public void setDestSize(int width, int height) {
        // The transform is not changed here; only later center-based operations use the new
        // center.
        dest.setSize(width, height);
        canvasCenter.x = width / 2.0;
        canvasCenter.y = height / 2.0;
    }

    /**
     * 出力領域のサイズを取得する
     *
     * @return 出力領域のサイズ
     */
    public Dimension getDestSize() {
        return dest;
    }

    /**
     * 画像を拡大縮小する
     *
     * @param newRatio 画像に対する倍率
     */
    public void scaleImage(double newRatio) {
        scaleImage(newRatio, canvasCenter.x, canvasCenter.y);
    }

    /**
     * 画像を拡大縮小する
     *
     * @param rate 拡大倍率
     * @param screenX スクリーンX座標での中心位置
     * @param screenY スクリーンY座標での中心位置
     * 
     */
    public void scaleImage(double rate, double screenX, double screenY) {
        // The translate, scale, translate sequence keeps the image point under (screenX, screenY)
        // fixed on screen. Example: with the transform a translation by (10, 20), scaling by 2
        // about screen (100, 100) finds image point (90, 80), and after the change that point
        // still maps to (100, 100).
        magnification *= rate;
        transformScreenToImage(screenX, screenY);
        clippingTransform.translate(pointAtImage.x, pointAtImage.y);
        clippingTransform.scale(rate, rate);
        clippingTransform.translate(-pointAtImage.x, -pointAtImage.y);
        inverseTransform = null;
    }

    /**
     * 画像を中心にもってくる
     *
     *
     */
    public void locateCenter() {
        magnification = 1.0;
        // Resets to a pure translation at scale 1 that puts the image center on the canvas center;
        // a 400x300 image on an 800x600 canvas gets translation (200, 150).
        clippingTransform.setToTranslation(canvasCenter.x -
                getOriginalImageWidth() / 2.0, canvasCenter.y -
                getOriginalImageHeight() / 2.0);
        screenOffset.setLocation(canvasCenter.x, canvasCenter.y);
        inverseTransform = null;
    }

    /**
     * 画像を出力領域に合わせる
     *
     *
     */
    public void setFullSrc() {
        locateCenter();
        // The smaller of the two ratios makes the whole image fit while keeping its aspect; a
        // 400x300 image on an 800x300 area gives rw 2 and rh 1, so it is scaled by 1.
        double rw = dest.getWidth() / getOriginalImageWidth();
        double rh = dest.getHeight() / getOriginalImageHeight();
        scaleImage(Math.min(rw, rh));
    }

    /**
     * 画像の幅を返す
     *
     * @return 画像の幅
     */
    public int getOriginalImageWidth() {
        return sourceImage.getIconWidth();
    }

    /**
     * 画像の高を返す
     *
     * @return 画像の高
     */
    public int getOriginalImageHeight() {
        return sourceImage.getIconHeight();
    }

    /**
     * 画像を描画する
     *
     * @param g Graphics
     */
    public void drawImage(Graphics g) {
        if ((g != null) && (sourceImage != null)) {
            // The Graphics must be a Graphics2D for the cast; the image is drawn with the current
            // clip of g.
            Graphics2D g2 = (Graphics2D) g;

            g2.drawImage(sourceImage.getImage(), clippingTransform, null);
        }
    }

    /**
     * 画像を描画する
     *
     *
     * @param g Graphics
     * @param bounds クリップするRect
     */
    public void drawImage(Graphics g, Rectangle bounds) {
        if ((g != null) && (sourceImage != null)) {
            Graphics2D g2 = (Graphics2D) g;
            // setClip replaces any clip already set on g with bounds.
            g.setClip(bounds);
            g2.drawImage(sourceImage.getImage(), clippingTransform, null);
        }
    }

    /**
     * 拡大率を返す
     *
     * @return 拡大率
     */
    public double getMagnification() {
        return magnification;
    }

    /**
     * 拡大率を設定する
     *
     * @param value 拡大率
     */
    public void setMagnification(double value) {
        magnification = 1.0;
        transformScreenToImage(canvasCenter.x, canvasCenter.y);
        // Drops any rotation and scale but keeps the image point now at the canvas center in
        // place. scaleImage then scales about that center and multiplies the magnification from
        // 1.0 to value.
        clippingTransform.setToTranslation(canvasCenter.x - pointAtImage.x,
                canvasCenter.y - pointAtImage.y);
        screenOffset.setLocation(pointAtImage.x, pointAtImage.y);
        scaleImage(value);
    }

    /**
     * 表示座標_dx, dy平行移動
     *
     * @param dx X軸方向の移動量
     * @param dy Y軸方向の移動量
     */
    public void translateScreen(double dx, double dy) {
        // preConcatenate applies the shift after the existing transform, so dx and dy are screen
        // pixels whatever the zoom or rotation; at zoom 2 a dx of 10 moves the image by 10 screen
        // pixels, which is 5 image pixels.
        screenMx.setToTranslation(dx, dy);
        clippingTransform.preConcatenate(screenMx);
        screenOffset.x += dx;
        screenOffset.y += dy;
        inverseTransform = null;
    }

    /**
     * Writes its result into pointAtImage; when the transform cannot be inverted, for example at
     * scale 0, the exception is printed and pointAtImage keeps its previous value.
     */
    private void transformScreenToImage(double screenX, double screenY) {
        pointAtScreen.x = screenX;
        pointAtScreen.y = screenY;

        try {
            clippingTransform.inverseTransform(pointAtScreen, pointAtImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * スクリーン座標から画像座標へ変換する逆変換
     *
     * @param source 変換元のポインタ
     *
     * @return 画像座標のポインタ
     */
    public Point2D inverseTransform(Point source) {
        try {
            clippingTransform.inverseTransform(source, pointAtImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pointAtImage;
    }

    /**
     * シェイプを変換する
     *
     * @param src　変換元のシェイプ
     *
     * @return 変換後のシェイプ
     */
    public Shape inverseTransform(Shape src) {
        // The inverse is built only after a change has cleared the cache, so repeated shape
        // conversions share one inverse.
        if (inverseTransform == null) {
            try {
                inverseTransform = clippingTransform.createInverse();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return inverseTransform.createTransformedShape(src);
    }

    /**
     * 画像を回転する
     *
     * @param theta 回転量
     */
    public void rotateImage(double theta) {
        // Rotates about the image point now under the canvas center, which keeps that point fixed
        // on screen; magnification is not changed.
        transformScreenToImage(canvasCenter.x, canvasCenter.y);
        clippingTransform.rotate(theta, pointAtImage.x, pointAtImage.y);
        inverseTransform = null;
    }

    /**
     * 画像の変形を行う
     *
     * @param theta 回転角
     * @param scaleRatio 拡大率
     */
    public void deformImage(double theta, double scaleRatio) {
        // Scales and rotates in one step about the image point under the canvas center;
        // magnification is not updated here.
        transformScreenToImage(canvasCenter.x, canvasCenter.y);
        clippingTransform.translate(pointAtImage.x, pointAtImage.y);
        clippingTransform.scale(scaleRatio, scaleRatio);
        clippingTransform.rotate(theta);
        clippingTransform.translate(-pointAtImage.x, -pointAtImage.y);
        inverseTransform = null;
    }

    /**
     * 画像のオフセットを返す
     *
     * @return オフセット値
     */
    public Point2D.Double getScreenOffset() {
        return screenOffset;
    }

    /**
     * オリジナルイメージを保持しているかどうかを返す
     *
     * @return オリジナルイメージを保持しているか否か
     */
    public boolean hasOriginalImage() {
        if (sourceImage.getImage() != null) {
            return true;
        } else {
            return false;
        }
    }

    //*********************************************************
    // Method
    //*********************************************************
    /**
     * 表示領域を取得する
     *
     * @return 表示領域
     */
    public Rectangle2D.Double getVisibleBounds() {
        // The top-left comes from screen point (0, 0) mapped into the image; width and height
        // divide the destination size by magnification, so an 800x600 area at magnification 2
        // gives 400x300 image pixels.
        Rectangle2D.Double rect = new Rectangle2D.Double();
        transformScreenToImage(0, 0);
        rect.x = pointAtImage.x;
        rect.y = pointAtImage.y;
        rect.width = dest.getWidth() / magnification;
        rect.height = dest.getHeight() / magnification;
        return rect;
    }

    /**
     * 表示領域を取得する
     *
     * @param scale スケール値
     *
     * @return 表示領域
     */
    public Rectangle getVisibleBounds(int scale) {
        // Same as above multiplied by scale and truncated to int; with scale 4, an x of 10.7
        // becomes 42.
        Rectangle rect = new Rectangle();
        transformScreenToImage(0, 0);
        rect.x = (int) (scale * pointAtImage.x);
        rect.y = (int) (scale * pointAtImage.y);
        rect.width = (int) (scale * dest.getWidth() / magnification);
        rect.height = (int) (scale * dest.getHeight() / magnification);
        return rect;
    }

    /**
     * Returns the live transform, not a copy; changing it alters drawing directly but does not
     * clear the cached inverse or update magnification.
     */
    public AffineTransform getAffineTransform() {
        return clippingTransform;
    }

    public void calcMagnification() {
        // getScaleX equals the zoom only with no rotation; after rotating by theta it is zoom
        // times cos(theta).
        magnification = clippingTransform.getScaleX();
    }
}
