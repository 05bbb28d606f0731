/*
 * Opens one ImageStack window with a 640x480 canvas and adds each image named on the command line,
 * in order. All Swing work runs on the event dispatch thread through invokeLater. Files that
 * SOSImageIO cannot read as images are reported on standard error and skipped.
 */
package sos;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;

import sos.awt.ImageStack;
import sos.io.SOSImageIO;

/**
 * 使用例: 指定した画像ファイルをImageStackに表示する.<br/>
 * java -cp target/classes sos.Example IMAGE...
 */
public class Example {

    public static void main(final String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                ImageStack stack = new ImageStack();
                stack.setCanvasSize(640, 480);
                for (int i = 0; i < args.length; i++) {
                    BufferedImage img = SOSImageIO.readImage(new File(args[i]));
                    if (img == null) {
                        System.err.println(args[i] + ": not an image, skipped");
                        continue;
                    }
                    stack.add(img);
                }
                stack.setVisible(true);
            }
        });
    }
}
