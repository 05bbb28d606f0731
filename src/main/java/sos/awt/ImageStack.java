/*
 * Keeps a list of images and shows one at a time on a JImageCanvas, chosen with a horizontal
 * scroll bar whose maximum follows the list size. Moving the bar hands the image at the bar's
 * value to the canvas, fits it to the canvas and repaints; resizing the canvas fits the current
 * image again. The File menu writes either the selected image or every image through SOSImageIO,
 * first copying any image that is not a BufferedImage onto an ARGB buffer. The list is shared by
 * add, remove, the scroll handler and both save actions.
 */
package sos.awt;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.WindowConstants;

import sos.io.SOSImageIO;

/**
 *
 * 画像スタック表示用フレーム<br>
 *
 * 
 */
public class ImageStack extends JFrame {
    /**
     * Images in display order; the scroll bar value is used as an index into this list, and the
     * list size is set as the bar's maximum.
     */
    private ArrayList<Image> imageArray = new ArrayList<Image>();
    /**
     * Used by the save actions to get the target directory and file type and to write the current
     * image; saving all writes through the static SOSImageIO.writeImage instead.
     */
    private SOSImageIO imageIO = new SOSImageIO();
    private JImageCanvas jImageCanvasMain;
    private JMenuBar jMenuBarMain;
    private JMenu jMenuFile;
    private JMenuItem jMenuSaveAll;
    private JMenuItem jMenuSaveCurrent;
    private JScrollBar jScrollBar;

    /** Creates new form ImageStack */
    public ImageStack() {
        initComponents();
    }

    /**
     * Appends the image and raises the scroll bar maximum to the new count; the canvas is not
     * given the image here, so it appears only once the bar selects it.
     */
    public void add(Image img) {
        imageArray.add(img);
        jScrollBar.setMaximum(imageArray.size());
    }

    /**
     * Overrides JFrame's Container.remove(int) to remove from the image list rather than a child
     * component; an index outside 0 to size-1 is ignored. This method does not itself redraw the
     * canvas.
     */
    @Override
    public void remove(int index) {
        if ((0 <= index) && (index < imageArray.size())) {
            imageArray.remove(index);
            jScrollBar.setMaximum(imageArray.size());
        }
    }

    /**
     * JCanvas.setSize also sets the preferred size, which is what pack then uses to size the frame
     * around the canvas.
     */
    public void setCanvasSize(int width, int height) {
        jImageCanvasMain.setSize(width, height);
        pack();
    }

    /**
     * Fits the current image to the canvas, paints it into the canvas's off-screen buffer, then
     * schedules a repaint that copies that buffer to the screen; the repaint must come last or it
     * would copy the previous buffer contents.
     */
    private void drawImage() {
        jImageCanvasMain.setFullSrc();
        jImageCanvasMain.drawImage();
        jImageCanvasMain.repaint();
    }

    /**
     * Places the canvas in the center and the scroll bar along the bottom, and adds a File menu
     * with the two save items; closing disposes only this window.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jImageCanvasMain = new JImageCanvas();
        jScrollBar = new JScrollBar();
        jMenuBarMain = new JMenuBar();
        jMenuFile = new JMenu();
        jMenuSaveCurrent = new JMenuItem();
        jMenuSaveAll = new JMenuItem();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Image stack");
        // Each canvas resize fits the image again, so the whole image stays visible as the window
        // changes size.
        jImageCanvasMain.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jImageCanvasMainComponentResized(evt);
            }
        });

        getContentPane().add(jImageCanvasMain, java.awt.BorderLayout.CENTER);

        jScrollBar.setOrientation(JScrollBar.HORIZONTAL);
        jScrollBar.addAdjustmentListener(new java.awt.event.AdjustmentListener() {
            public void adjustmentValueChanged(java.awt.event.AdjustmentEvent evt) {
                jScrollBarAdjustmentValueChanged(evt);
            }
        });

        getContentPane().add(jScrollBar, java.awt.BorderLayout.SOUTH);

        jMenuFile.setText("File");
        jMenuSaveCurrent.setText("save current image");
        jMenuSaveCurrent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuSaveCurrentActionPerformed(evt);
            }
        });

        jMenuFile.add(jMenuSaveCurrent);

        jMenuSaveAll.setText("save all images");
        jMenuSaveAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuSaveAllActionPerformed(evt);
            }
        });

        jMenuFile.add(jMenuSaveAll);

        jMenuBarMain.add(jMenuFile);

        setJMenuBar(jMenuBarMain);

        pack();
    }//GEN-END:initComponents

    /**
     * Writes every image into the chosen directory with the file type from imageIO; each file path
     * is the directory path, SOSImageIO.separator and the list index, so the third image is
     * written under the name 2.
     */
    private void jMenuSaveAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuSaveAllActionPerformed
        File parent = imageIO.getSaveDirectory();
        int type = imageIO.getFileType();
        // A cancelled chooser saves nothing.
        if (parent == null) {
            return;
        }
        // 全画像を順繰りに出力する
        for (int i = 0; i < imageArray.size(); i++) {
            System.out.println("OK" + i);
            BufferedImage img = null;
            // An image that is already a BufferedImage is written as is; any other Image makes the
            // cast throw, and the catch draws it onto a new ARGB image of the same width and
            // height.
            try {
                img = (BufferedImage) imageArray.get(i);
            } catch (ClassCastException cce) {
                Image tempImage = imageArray.get(i);
                // Width and height are read with no observer, so the image must already be loaded
                // for them to be positive.
                img = new BufferedImage(
                        tempImage.getWidth(null),
                        tempImage.getHeight(null),
                        BufferedImage.TYPE_INT_ARGB);
                Graphics g = img.getGraphics();
                g.drawImage(tempImage, 0, 0, null);
            }
            File file =
                    new File(parent.getPath() + SOSImageIO.separator + i);
            SOSImageIO.writeImage(file, type, img);
        }
    }//GEN-LAST:event_jMenuSaveAllActionPerformed

    /**
     * Writes the image at the scroll bar's value; nothing happens when that value is past the end
     * of the list, such as value 0 with an empty list.
     */
    private void jMenuSaveCurrentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuSaveCurrentActionPerformed
        // 現在の画像を出力する
        if (imageArray.size() <= jScrollBar.getValue()) {
            return;
        }
        BufferedImage img = null;
        try {
            img = (BufferedImage) imageArray.get(jScrollBar.getValue());
        } catch (ClassCastException cce) {
            // As in save all, another Image is copied onto an ARGB buffer of the same size.
            Image tempImage = imageArray.get(jScrollBar.getValue());
            img = new BufferedImage(
                    tempImage.getWidth(null),
                    tempImage.getHeight(null),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics g = img.getGraphics();
            g.drawImage(tempImage, 0, 0, null);
        }
        // No directory or file type is asked for here; the image is handed to the imageIO instance
        // to write.
        imageIO.writeImage(img);
    }//GEN-LAST:event_jMenuSaveCurrentActionPerformed

    private void jImageCanvasMainComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_jImageCanvasMainComponentResized
        // ImageCanvasの大きさが変更された場合に画像を全体表示にする
        drawImage();
    }//GEN-LAST:event_jImageCanvasMainComponentResized

    private void jScrollBarAdjustmentValueChanged(java.awt.event.AdjustmentEvent evt) {//GEN-FIRST:event_jScrollBarAdjustmentValueChanged
        // スクロールバーを調整したら画像を切り替える
        // Before the first image is added, or after the last is removed, there is none to show.
        if (imageArray.size() <= jScrollBar.getValue()) {
            return;
        }
        // Only the canvas's image is replaced; drawImage then resets zoom and pan with setFullSrc,
        // so each selected image is shown whole.
        Image img = imageArray.get(jScrollBar.getValue());
        jImageCanvasMain.setImage(img);
        drawImage();
    }//GEN-LAST:event_jScrollBarAdjustmentValueChanged
}
