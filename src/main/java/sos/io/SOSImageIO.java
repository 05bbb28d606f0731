/*
 * Adds image reading and writing, built on the ImageIO plugins present at run time, to the
 * SOSFileIO file chooser. A static initializer builds one file filter per reader MIME type and
 * marks which of those types also have a writer. A filter's index, the TYPE_ constants and the
 * fileType chosen in a save dialog are all positions in that same reader MIME list. The size,
 * format and region queries share one static ImageReader: setCurrentImageReader binds it to a
 * file, one read is made, and disposeCurrentImageReader closes it. The node helpers walk and
 * extend IIOMetadataNode trees by slash-separated paths.
 */
package sos.io;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SOSImageIO extends SOSFileIO {

    /**
     * Each TYPE_ constant is the position of its MIME type among the reader types, or -1 when no
     * installed reader handles it. Its value therefore depends on the running JVM.
     */
    public static final int TYPE_JPEG;
    public static final int TYPE_PNG;
    public static final int TYPE_GIF;
    public static final int TYPE_TIFF;
    public static final int TYPE_BMP;
    public static final int TYPE_JPEG2000;
    /**
     * Reader and writer MIME types as reported by ImageIO when the class loads.
     */
    private static final String[] mimeReader;
    private static final String[] mimeWriter;
    /**
     * Indexed like mimeReader; an entry is null where the MIME type has no known extension.
     */
    private static ExtensionFilter[] imageFilters;
    /**
     * true at each mimeReader index whose MIME type also has a writer.
     */
    private static boolean[] writableFilters;
    /**
     * Shared by every static reading method and every caller. Each use sets it to a reader bound
     * to a newly opened stream. The size, format, metadata and image-reading paths dispose it when
     * they are done.
     */
    private static ImageReader currentImageReader;
    /**
     * Index into mimeReader of the filter chosen in the last getSaveFile or getSaveDirectory; it
     * stays 0 until one of those runs.
     */
    private int fileType;

    static {
        // mimeReader must be assigned first, because getReadableMIMEIndex searches it.
        mimeReader = ImageIO.getReaderMIMETypes();
        // A MIME type without a known extension leaves a null entry. Each filter's index is its
        // position in mimeReader, which getSaveFile turns back into a type.
        imageFilters = new ExtensionFilter[mimeReader.length];
        for (int i = 0; i < mimeReader.length; i++) {
            String ext = Extension.getFromMIME(mimeReader[i]);
            if (ext != null) {
                imageFilters[i] = new ExtensionFilter(new String[]{ext}, ext + " file");
                imageFilters[i].setIndex(i);
            }
        }

        mimeWriter = ImageIO.getWriterMIMETypes();
        writableFilters = new boolean[imageFilters.length];
        for (int i = 0; i < mimeWriter.length; i++) {
            int type = getReadableMIMEIndex(mimeWriter[i]);
            // This marks the slot of the reader with the same MIME type, so writableFilters shares
            // imageFilters' indices. A writer type without a reader gets no filter.
            if (0 <= type) {
                writableFilters[type] = true;
            }
        }

        TYPE_JPEG = getReadableMIMEIndex("image/jpeg");
        TYPE_PNG = getReadableMIMEIndex("image/png");
        TYPE_GIF = getReadableMIMEIndex("image/gif");
        TYPE_TIFF = getReadableMIMEIndex("image/tiff");
        TYPE_BMP = getReadableMIMEIndex("image/bmp");
        TYPE_JPEG2000 = getReadableMIMEIndex("image/jpeg2000");
    }

    /**
     * @param mime MIME type
     * @return 一致するインデックス，存在しなければ-1
     */
    private static int getReadableMIMEIndex(String mime) {
        // Linear search with equals, so matching is case-sensitive, and the first match wins if a
        // type appears twice.
        int indexMIME = -1;
        for (int i = 0; i < mimeReader.length; i++) {
            if (mimeReader[i].equals(mime)) {
                indexMIME = i;
                break;
            }
        }
        return indexMIME;
    }

    /**
     * Tries the readers for the file's extension in order and keeps the first whose setInput
     * succeeds, leaving it bound to an open stream. If no reader is registered for the extension,
     * the field keeps whatever reader it held before.
     */
    private static void setCurrentImageReader(File file) {
        String suffix = Extension.getFromFileName(file.getName());
        Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(suffix);
        while (readers.hasNext()) {
            currentImageReader = readers.next();
            try {
                ImageInputStream stream = ImageIO.createImageInputStream(file);
                currentImageReader.setInput(stream);
            } catch (Exception e) {
                continue;
            }
            break;
        }
    }

    /**
     * Leaves the reader open so that a following readCurrentImage reads the same file. Returns
     * null if there is no reader or getDefaultReadParam throws.
     */
    public static ImageReadParam getImageReadParam(File file) {
        setCurrentImageReader(file);
        ImageReadParam result = null;
        try {
            result = currentImageReader.getDefaultReadParam();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A reader is kept here only if it yields non-null metadata for image 0. Every reader tried,
     * including the one that succeeds, is disposed in finally, so the returned metadata outlives
     * its reader. Returns null when no reader succeeds.
     */
    public static IIOMetadata getMetadata(File file) {
        String suffix = Extension.getFromFileName(file.getName());
        Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(suffix);
        IIOMetadata result = null;

        while (readers.hasNext()) {
            currentImageReader = readers.next();
            try {
                ImageInputStream stream = ImageIO.createImageInputStream(file);
                currentImageReader.setInput(stream);
                result = currentImageReader.getImageMetadata(0);
                if (result != null) {
                    break;
                }
            } catch (Exception e) {
            } finally {
                disposeCurrentImageReader();
            }
        }
        return result;
    }

    /**
     * Asks each writer for the suffix for default metadata matching the image's type and returns
     * the first non-null result. Writers that return null are disposed before the next one is
     * tried.
     */
    public static IIOMetadata getDefaultMetadata(String suffix, BufferedImage img) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(suffix);
        IIOMetadata result = null;

        while (writers.hasNext()) {
            ImageWriter imageWriter = writers.next();
            result = imageWriter.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
            if (result != null) {
                break;
            }
            imageWriter.dispose();
        }
        return result;
    }

    /**
     * Closes the reader's input stream, then disposes the reader. The field is not cleared and
     * still refers to the disposed reader.
     */
    public static void disposeCurrentImageReader() {
        if (currentImageReader != null) {
            if (currentImageReader.getInput() instanceof ImageInputStream) {
                try {
                    ((ImageInputStream) currentImageReader.getInput()).close();
                } catch (IOException e) {
                }
            }
            currentImageReader.dispose();
        }
    }

    /**
     * Width and height of image 0, or null on any failure; the reader is disposed either way.
     */
    public static Dimension getImageSize(File file) {
        setCurrentImageReader(file);
        Dimension result = null;
        try {
            result = new Dimension(currentImageReader.getWidth(0), currentImageReader.getHeight(0));
        } catch (Exception e) {
        } finally {
            disposeCurrentImageReader();
        }
        return result;
    }

    /**
     * Format name reported by the reader chosen for the file's extension, or null on failure.
     */
    public static final String getFormatName(File file) {
        setCurrentImageReader(file);
        String result = null;
        try {
            result = currentImageReader.getFormatName();
        } catch (Exception e) {
        } finally {
            disposeCurrentImageReader();
        }
        return result;
    }

    /**
     * Reads every subsamplingX-th column and every subsamplingY-th row, starting at the first. For
     * a 1000×800 image with 4 and 4 the result is 250×200. Returns null if no reader could be
     * prepared.
     */
    public static final Image getSubsampledImage(File file, int subsamplingX, int subsamplingY) {
        ImageReadParam param = getImageReadParam(file);
        if (param != null) {
            param.setSourceSubsampling(subsamplingX, subsamplingY, 0, 0);
            return readCurrentImage(param);
        }
        return null;
    }

    /**
     * A negative x or y is clamped to 0 in the caller's own Rectangle, and the cut-off amount
     * becomes a destination offset. For (-10, -5, 100, 50), the source region becomes (0, 0, 100,
     * 50) and the pixels land at (10, 5) in the result. Width and height are not reduced.
     */
    public static final Image getPartialImage(File file, Rectangle sourceRect) {
        ImageReadParam param = getImageReadParam(file);
        if (param != null) {
            if (sourceRect.x < 0 || sourceRect.y < 0) {
                Point offset = new Point();
                if (sourceRect.x < 0) {
                    offset.x = -sourceRect.x;
                    sourceRect.x = 0;
                }
                if (sourceRect.y < 0) {
                    offset.y = -sourceRect.y;
                    sourceRect.y = 0;
                }
                param.setDestinationOffset(offset);
            }
            param.setSourceRegion(sourceRect);
            return readCurrentImage(param);
        }
        return null;
    }

    /**
     * Reads image 0 with the reader prepared by getImageReadParam. Any exception gives null, and
     * the reader is disposed in every case, so each prepared param serves exactly one read.
     */
    private static BufferedImage readCurrentImage(ImageReadParam param) {
        try {
            return currentImageReader.read(0, param);
        } catch (Exception e) {
            return null;
        } finally {
            disposeCurrentImageReader();
        }
    }

    /**
     * Prompts with the inherited open dialog; returns null if getOpenFile returns null.
     */
    public BufferedImage readImage() {
        File file = getOpenFile("Open image...");
        if (file != null) {
            return readImage(file);
        }
        return null;
    }

    /**
     * ImageIO.read returns null when no reader recognizes the file. Exceptions are printed and
     * also give null.
     */
    public static BufferedImage readImage(File file) {
        BufferedImage img = null;
        try {
            img = ImageIO.read(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * type must be a valid position in the reader list. A -1 from an absent TYPE_ constant throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getMIME(int type) {
        return mimeReader[type];
    }

    /**
     * Clears the chooser's filters and adds every reader filter in mimeReader order, null entries
     * included.
     */
    public void setAllReadableFilters() {
        resetChoosableFileFilters();
        for (int i = 0; i < imageFilters.length; i++) {
            setFileFilter(imageFilters[i]);
        }
    }

    /**
     * Adds only the filters whose MIME type also has a writer.
     */
    public void setAllWritableFilters() {
        resetChoosableFileFilters();
        for (int i = 0; i < imageFilters.length; i++) {
            if (writableFilters[i]) {
                setFileFilter(imageFilters[i]);
            }
        }
    }

    /**
     * getSaveFile stores the chosen filter's index in fileType, and that index then selects the
     * output format.
     */
    public void writeImage(BufferedImage img) {
        File file = getSaveFile();
        writeImage(file, fileType, img);
    }

    /**
     * A negative type, such as an absent TYPE_ constant, does nothing. Otherwise the image is
     * written in format type, not in fileType from the dialog.
     */
    public void writeImage(int type, BufferedImage img) {
        if (0 <= type) {
            resetChoosableFileFilters();
            setFileFilter(imageFilters[type]);
            File file = getSaveFile();
            writeImage(file, type, img);
        }
    }

    /**
     * 画像ファイル作成.<br/>
     * 拡張子は指定した形式のものに置き換える
     */
    public static void writeImage(File file, int type, RenderedImage img) {
        // Returns silently for a type outside mimeReader. Writes with the first writer ImageIO
        // lists for the type's MIME type, and writes nothing if none exists. try-with-resources
        // closes the stream and finally disposes the writer. IOExceptions are only printed.
        if ((type < 0) || (mimeReader.length <= type)) {
            return;
        }

        if (file != null) {
            String suffix = Extension.getFromMIME(mimeReader[type]);
            String modifiedPath = Extension.replace(file.getPath(), suffix);
            file = new File(modifiedPath);

            Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeReader[type]);
            if (writers.hasNext()) {
                ImageWriter writer = writers.next();
                try (ImageOutputStream stream = ImageIO.createImageOutputStream(file)) {
                    writer.setOutput(stream);
                    writer.write(img);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    writer.dispose();
                }
            }
        }
    }

    /**
     * Picks the writer by the file's existing extension, which is left unchanged. Writes the image
     * with no thumbnails and the given metadata, which may come from getMetadata or
     * getDefaultMetadata. If no writer handles the extension, nothing is written.
     */
    public static void writeImage(File file, RenderedImage img, IIOMetadata metadata) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(Extension.getFromFileName(file.getName()));
        if (writers.hasNext()) {
            ImageWriter writer = writers.next();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(file)) {
                writer.setOutput(stream);
                writer.write(new IIOImage(img, null, metadata));
            } catch (IOException e) {
                e.printStackTrace();
            }
            writer.dispose();
        }
    }

    public int getFileType() {
        return fileType;
    }

    /**
     * The cast assumes the chooser's selected filter is an ExtensionFilter. Its index is a
     * mimeReader position because the static initializer set it that way. The index has to be read
     * before the reset, since the reset replaces the filters.
     */
    @Override
    public File getSaveFile() {
        setAllWritableFilters();
        File file = super.getSaveFile();
        // ファイル形式取得後にフィルタをリセット！
        fileType = ((ExtensionFilter) chooser.getFileFilter()).getIndex();
        resetChoosableFileFilters();
        return file;
    }

    @Override
    public File getSaveDirectory() {
        // Same filter handling as getSaveFile, applied to a directory choice.
        setAllWritableFilters();
        File file = super.getSaveDirectory();
        // ファイル形式取得後にフィルタをリセット！
        fileType = ((ExtensionFilter) chooser.getFileFilter()).getIndex();
        resetChoosableFileFilters();
        return file;
    }

    /**
     * 指定した子ノードのうち最初のインスタンスを返す
     *
     * @param node 親ノード
     * @param nodeName 子ノード名
     * @return 見つかった子ノード，存在しなければnull
     */
    private static IIOMetadataNode getNode(IIOMetadataNode node, String nodeName) {
        // Checks only direct children and returns the first with the name, or null if none.
        IIOMetadataNode child = (IIOMetadataNode) node.getFirstChild();
        while (child != null) {
            if (child.getNodeName().equals(nodeName)) {
                break;
            }
            child = (IIOMetadataNode) child.getNextSibling();
        }
        return child;
    }

    /**
     * 指定した条件に一致する子ノードを探索する
     *
     * @param node 親ノード
     * @param path 子ノードをたどるパス，prefixをつけない，"/"を区切りとして入力
     * @param attributes 属性，"名前/値"の形式
     * @return 見つかった子ノード，存在しなければnull
     */
    public static IIOMetadataNode getNode(IIOMetadataNode node, String path, String[] attributes) {
        // Every segment except the last follows only the first child of that name, so a match
        // under a later same-named sibling is not found. For path "a/b/c" with attributes
        // {"id/1"}, this returns the first c whose id attribute is "1", under the first b under
        // the first a. A null or empty attributes array matches on name alone.
        String[] name = path.split("/");
        int depth = name.length;
        IIOMetadataNode current = node;
        for (int i = 0; i < depth - 1; i++) {
            IIOMetadataNode child = getNode(current, name[i]);
            if (child == null) {
                return null;
            }
            current = child;
        }
        boolean useAttributes = false;
        String[][] attr = null;
        if (attributes != null) {
            // Each entry is split on "/". Only the text before a second "/" is used as the value,
            // and an entry with no "/" makes attr[i][1] throw.
            attr = splitAttributes(attributes);
            if (0 < attributes.length) {
                useAttributes = true;
            }
        }

        IIOMetadataNode child = (IIOMetadataNode) current.getFirstChild();
        while (child != null) {
            if (child.getNodeName().equals(name[depth - 1])) {
                if (!useAttributes) {
                    return child;
                }
                if (child.hasAttributes()) {
                    NamedNodeMap map = child.getAttributes();
                    boolean matched = true;
                    // Every "name/value" pair must name an attribute of the node with that value;
                    // the node may have more. A node with no attributes never matches when
                    // attributes are given.
                    for (int i = 0; i < attr.length; i++) {
                        Node currentAttr = map.getNamedItem(attr[i][0]);
                        if (currentAttr == null || !currentAttr.getNodeValue().equals(attr[i][1])) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        return child;
                    }
                }
            }
            child = (IIOMetadataNode) child.getNextSibling();
        }

        return null;
    }

    /**
     * 指定したパスに子ノードを追加
     *
     * @param node 親ノード
     * @param path 子ノードをたどるパス，prefixをつけない，"/"を区切りとして入力
     * @param attributes 属性，"名前/値"の形式
     * @return 追加した子ノード
     */
    public static IIOMetadataNode addNode(IIOMetadataNode node, String path, String[] attributes) {
        // Reuses the first existing child of each name and creates only the missing ones. Calling
        // it twice with "a/b" therefore returns the same b both times, and setAttribute overwrites
        // any value already set under that name.
        String[] name = path.split("/");
        IIOMetadataNode current = node;
        for (int i = 0; i < name.length; i++) {
            IIOMetadataNode child = getNode(current, name[i]);
            if (child == null) {
                child = new IIOMetadataNode(name[i]);
                current.appendChild(child);
            }
            current = child;
        }
        if (attributes != null) {
            String[][] attr = splitAttributes(attributes);
            for (int i = 0; i < attr.length; i++) {
                current.setAttribute(attr[i][0], attr[i][1]);
            }
        }
        return current;
    }

    /**
     * Splits on every "/"; callers read only the first two parts.
     */
    private static String[][] splitAttributes(String[] attributes) {
        String[][] result = new String[attributes.length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = attributes[i].split("/");
        }
        return result;
    }
}
