/*
 * Decides which files a Swing file chooser lists by comparing a file name's last extension,
 * ignoring case, with a fixed list, and lets folders pass in every case. The description names the
 * filter in the chooser. The index is set by the caller and is only stored here, so the caller can
 * read it back after a choice.
 */
package sos.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 拡張子で選ぶファイルフィルタ.<br/>
 * Folders are always accepted so that a chooser can still walk them.
 */
public class ExtensionFilter extends FileFilter {

    private String[] extensions;
    private String description;
    // 呼び出し側が決める形式の番号
    private int index;

    /**
     * @param extensions 受け付ける拡張子，"."をつけない
     * @param description フィルタの説明
     */
    public ExtensionFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String ext = Extension.getFromFileName(file.getName());
        for (int i = 0; i < extensions.length; i++) {
            // So "photo.PNG" passes a filter built with "png".
            if (extensions[i].equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
