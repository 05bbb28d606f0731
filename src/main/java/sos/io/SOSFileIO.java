/*
 * Wraps one JFileChooser that keeps its folder, filters and selection mode between calls, and asks
 * it for a file to open or save or for a folder to save into. Each dialog has no parent and
 * returns null unless approved. Static helpers read a text file into lines and write strings as
 * lines, printing I/O errors instead of throwing them. Filters added with setFileFilter stay until
 * resetChoosableFileFilters is called.
 */
package sos.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser plus static helpers that read and write text files. Errors are printed, not
 * thrown.
 */
public class SOSFileIO {

    /**
     * パスの区切り文字
     */
    public static final String separator = File.separator;
    /**
     * Shared by every dialog call, so the last folder visited and the selected filter carry over
     * to the next dialog.
     */
    protected JFileChooser chooser = new JFileChooser();

    public void setCurrentDirectory(File dir) {
        chooser.setCurrentDirectory(dir);
    }

    /**
     * フィルタを追加して選択する.<br/>
     * Once a filter is set, the chooser offers only the filters set, not "All Files".
     */
    public void setFileFilter(FileFilter filter) {
        // Turning off the accept-all filter removes "All Files" from the list, leaving only added
        // filters; each call adds one more filter and selects it.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
    }

    /**
     * フィルタを消去して"All Files"だけに戻す
     */
    public void resetChoosableFileFilters() {
        chooser.setAcceptAllFileFilterUsed(true);
        chooser.resetChoosableFileFilters();
    }

    public File getOpenFile() {
        return getOpenFile(null);
    }

    /**
     * @param title ダイアログのタイトル
     * @return 選択されたファイル，キャンセルならnull
     */
    public File getOpenFile(String title) {
        chooser.setDialogTitle(title);
        // Set on each call because the chooser is shared, so only files, not folders, can be
        // approved here.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * @return 選択されたファイル，キャンセルならnull
     */
    public File getSaveFile() {
        chooser.setDialogTitle(null);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * @return 選択されたフォルダ，キャンセルならnull
     */
    public File getSaveDirectory() {
        chooser.setDialogTitle(null);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        File result = null;
        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            result = chooser.getSelectedFile();
        }
        // Restores file mode whether or not the dialog was approved, so later open and save calls
        // on the shared chooser pick files again.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        return result;
    }

    /**
     * テキストファイルを行ごとに読み込む
     *
     * @param file 読み込むファイル
     * @return 各行，読めなければそこまでの行
     */
    public static ArrayList<String> readStrings(File file) {
        ArrayList<String> result = new ArrayList<String>();
        // try-with-resources closes the reader even when reading fails; lines read before an error
        // stay in the returned list, and a file that can't be opened yields an empty list.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 文字列をそれぞれ1行としてファイルに書き込む．元の内容は置き換えられる
     *
     * @param file 書き込むファイル
     * @param strings 書き込む文字列
     */
    public static void writeStrings(File file, String[] strings) {
        // FileWriter truncates an existing file; a string holding a line break is written as is,
        // so it reads back as several lines.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (int i = 0; i < strings.length; i++) {
                writer.write(strings[i]);
                writer.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
