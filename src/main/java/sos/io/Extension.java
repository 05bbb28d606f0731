package sos.io;

import java.io.File;

/**
 * Static helpers on file-name extensions.
 */
public class Extension {

    /**
     * MIME type and its extension, one pair a row
     */
    private static final String[][] mimeExtensions = {
        {"image/png", "png"},
        {"image/x-png", "png"},
        {"image/jpeg", "jpg"},
        {"image/gif", "gif"},
        {"image/bmp", "bmp"},
        {"image/vnd.wap.wbmp", "wbmp"},
        {"image/tiff", "tiff"},
    };

    /**
     * @param mime 画像のMIME type
     * @return 拡張子，知らない形式ならnull
     */
    public static String getFromMIME(String mime) {
        for (int i = 0; i < mimeExtensions.length; i++) {
            if (mimeExtensions[i][0].equals(mime)) {
                return mimeExtensions[i][1];
            }
        }
        return null;
    }

    /**
     * @param name ファイル名
     * @return 最後の"."より後ろ，大文字小文字はそのまま．なければ空文字列
     */
    public static String getFromFileName(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /**
     * ファイル名の拡張子を置き換える．拡張子がなければ追加する
     *
     * @param path ファイルのパス
     * @param suffix 新しい拡張子，"."をつけない
     * @return 置き換えたパス
     */
    public static String replace(String path, String suffix) {
        // Only the file name is searched, so a dot in a folder's name is not an extension.
        int nameStart = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1;
        int dot = path.lastIndexOf('.');
        if (dot < nameStart) {
            return path + "." + suffix;
        }
        return path.substring(0, dot + 1) + suffix;
    }
}
