/*
 * Shows a modal dialog for editing a three-line launch settings file: a working directory, the
 * path of the Java executable, and a JVM option string holding -Xms and -Xmx sizes in megabytes.
 * The constructor reads the file, fills the path field and two spinners, and then shows itself,
 * which blocks the caller until the dialog is disposed. OK calls saveChanges, which splices the
 * spinner values back into the stored option string using the offsets found while parsing and then
 * rewrites the file. CANCEL or closing the window disposes the dialog without writing anything.
 */
package sos.gui;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;

import sos.io.SOSFileIO;

public class MarnerSetting extends javax.swing.JDialog {

    /**
     * Settings file read in the constructor and overwritten by saveChanges.
     */
    private File file;
    /**
     * First line of the file; saveChanges writes it back unchanged.
     */
    private String userDir;
    /**
     * Second line of the file. It is replaced only by a javaw file picked with the change button,
     * and it is also handed to the picker as its current directory.
     */
    private String pathJVM;
    /**
     * Third line as read. saveChanges copies every part of it except the two numbers, so the
     * offsets below must refer to this exact string.
     */
    private String optionJVM;
    /**
     * Offset of "-Xms" in optionJVM. Together with indexEndMin it brackets the digits, which begin
     * 4 characters after it.
     */
    private int indexStartMin;
    /**
     * Offset of the 'm' that ends the -Xms value, found as the first "m " after indexStartMin. The
     * value must therefore be followed by a space, so it cannot end the option string.
     */
    private int indexEndMin;
    /**
     * Same pair of offsets for -Xmx. saveChanges needs indexStartMax to lie after indexEndMin.
     */
    private int indexStartMax;
    private int indexEndMax;

    /**
     * Expects at least three lines in the file, because data.get throws on fewer. Worked parse of
     * "-Xms256m -Xmx1024m -jar a.jar": indexStartMin is 0 and indexEndMin is 7, so substring(4, 7)
     * gives "256"; indexStartMax is 9 and indexEndMax is 17, so substring(13, 17) gives "1024". If
     * no "m " follows a flag, or the text between is not an integer, substring or parseInt throws
     * and the dialog is never shown.
     */
    public MarnerSetting(Frame parent, String cfgFile) {
        super(parent, true);
        initComponents();
        // The settings file's name is shown in the title.
        file = new File(cfgFile);

        // 読み込み
        ArrayList<String> data = SOSFileIO.readStrings(file);

        // 設定
        setTitle(file.getName() + " settings");
        userDir = data.get(0);
        pathJVM = data.get(1);
        jTextPath.setText(pathJVM);

        optionJVM = data.get(2);
        indexStartMin = optionJVM.indexOf("-Xms");
        indexEndMin = optionJVM.indexOf("m ", indexStartMin);
        int xms = Integer.parseInt(optionJVM.substring(indexStartMin + 4, indexEndMin));
        jSpinnerXms.setValue(xms);

        indexStartMax = optionJVM.indexOf("-Xmx");
        indexEndMax = optionJVM.indexOf("m ", indexStartMax);
        int xmx = Integer.parseInt(optionJVM.substring(indexStartMax + 4, indexEndMax));
        jSpinnerXmx.setValue(xmx);
        // The dialog is modal, so this call returns only after OK, CANCEL or the close box
        // disposes it. The constructor therefore finishes only when editing is over.
        setVisible(true);
    }

    /**
     * Called only from OK. The output is three lines joined by "\n": userDir, the path field's
     * current text, and the rebuilt options. Because the field is read directly, a typed path is
     * saved even though pathJVM is not updated. Any lines after the third that were read in the
     * constructor are not part of this text.
     */
    private void saveChanges() {
        try {
            // commitEdit moves spinner text that was typed but not yet committed into the value.
            // If that text is invalid, the exception is printed and the spinner's previous value
            // is the one saved.
            jSpinnerXms.commitEdit();
            jSpinnerXmx.commitEdit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // カレントディレクトリ
        StringBuffer text = new StringBuffer(userDir);
        // Java実行ファイルのパス
        text.append("\n");
        text.append(jTextPath.getText());
        // オプション
        StringBuffer newOption = new StringBuffer();
        // The options are spliced in five parts: the text before -Xms, the new -Xms, the span from
        // the space after the old 'm' up to -Xmx, the new -Xmx, then everything from the space
        // after the old 'm'. With "-Xms256m -Xmx1024m -jar a.jar" and spinner values 512 and 2048,
        // the result is "-Xms512m -Xmx2048m -jar a.jar". If -Xmx came before -Xms, the middle
        // substring's start would exceed its end and substring would throw.
        newOption.append(optionJVM.substring(0, indexStartMin));
        newOption.append("-Xms" + jSpinnerXms.getValue() + "m");
        newOption.append(optionJVM.substring(indexEndMin + 1, indexStartMax));
        newOption.append("-Xmx" + jSpinnerXmx.getValue() + "m");
        newOption.append(optionJVM.substring(indexEndMax + 1));
        text.append("\n");
        text.append(newOption);
        // ファイル出力
        SOSFileIO.writeStrings(file, new String[]{text.toString()});
    }

    /**
     * Lays out one inner panel with GridBagLayout. Row 0 holds the path field and the change
     * button, rows 1 and 2 the Xms and Xmx spinners with their MB labels, rows 3 and 4 a note that
     * changes apply at the next launch, and row 5 CANCEL and OK. The spinners use JSpinner's
     * default number model, which sets no bounds, so no memory range is enforced here.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jTextPath = new javax.swing.JTextField();
        jButtonChangePath = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jSpinnerXms = new javax.swing.JSpinner();
        jLabel3 = new javax.swing.JLabel();
        jSpinnerXmx = new javax.swing.JSpinner();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Closing the window disposes the dialog without calling saveChanges, the same as CANCEL.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel1.setText("JVM(javaw): ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel1, gridBagConstraints);

        jTextPath.setPreferredSize(new java.awt.Dimension(150, 22));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel1.add(jTextPath, gridBagConstraints);

        jButtonChangePath.setText("change");
        jButtonChangePath.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonChangePathActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel1.add(jButtonChangePath, gridBagConstraints);

        jLabel2.setText("Minimum Memory (Xms): ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel2, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel1.add(jSpinnerXms, gridBagConstraints);

        jLabel3.setText("Maximum Memory (Xmx): ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel3, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel1.add(jSpinnerXmx, gridBagConstraints);

        jLabel4.setForeground(new java.awt.Color(255, 0, 0));
        jLabel4.setText("CAUTION: ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel4, gridBagConstraints);

        jLabel5.setFont(new java.awt.Font("MS UI Gothic", java.awt.Font.ITALIC, 15));
        jLabel5.setForeground(new java.awt.Color(102, 102, 102));
        jLabel5.setText("The changes will be applyed in the next time");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        jPanel1.add(jLabel5, gridBagConstraints);

        jLabel6.setFont(new java.awt.Font("MS UI Gothic", java.awt.Font.ITALIC, 15));
        jLabel6.setForeground(new java.awt.Color(102, 102, 102));
        jLabel6.setText("this application is launched.");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        jPanel1.add(jLabel6, gridBagConstraints);

        jButtonOK.setFont(new java.awt.Font("MS UI Gothic", java.awt.Font.BOLD, 15));
        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel1.add(jButtonOK, gridBagConstraints);

        jButtonCancel.setFont(new java.awt.Font("MS UI Gothic", java.awt.Font.BOLD, 15));
        jButtonCancel.setText("CANCEL");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel1.add(jButtonCancel, gridBagConstraints);

        // Empty label 150 pixels wide and 0 high. Its only job is to widen column 1 so that the
        // buttons sit at the right.
        jLabel7.setPreferredSize(new java.awt.Dimension(150, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        jPanel1.add(jLabel7, gridBagConstraints);

        jLabel8.setText("MB");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 0);
        jPanel1.add(jLabel8, gridBagConstraints);

        jLabel9.setText("MB");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 0);
        jPanel1.add(jLabel9, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(jPanel1, gridBagConstraints);

        // pack sizes the dialog to the preferred sizes of the components, so it must come after
        // all the add calls.
        pack();
    }//GEN-END:initComponents

    /**
     * Opens a file picker starting from the current JVM path. Only pathJVM and the text field can
     * change here; nothing is written until OK.
     */
    private void jButtonChangePathActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonChangePathActionPerformed
        SOSFileIO fileIO = new SOSFileIO();
        fileIO.setCurrentDirectory(new File(pathJVM));
        File newJVM = fileIO.getOpenFile();
        // Only a file whose name contains "javaw" is accepted. A cancelled dialog or any other
        // file leaves pathJVM and the text field unchanged.
        if (newJVM != null && newJVM.getName().contains("javaw")) {
            pathJVM = newJVM.getPath();
            jTextPath.setText(pathJVM);
        }
    }//GEN-LAST:event_jButtonChangePathActionPerformed

    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        dispose();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    /**
     * Saves before disposing. If saveChanges throws, dispose is not reached and the dialog stays
     * open.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        saveChanges();
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonChangePath;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    /**
     * Filled by the constructor, read by saveChanges.
     */
    private javax.swing.JSpinner jSpinnerXms;
    private javax.swing.JSpinner jSpinnerXmx;
    private javax.swing.JTextField jTextPath;
    // End of variables declaration//GEN-END:variables
}
