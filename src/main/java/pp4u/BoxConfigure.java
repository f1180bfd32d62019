/*
 * Modal settings dialog that edits the listen port, DDNS name and the send and receive folders
 * held by ManageConfigure. One instance is created lazily with BoxMain as parent and then reused,
 * and each showBox call copies the current settings into the fields before showing it. Apply
 * copies the fields back through save and closes, while Cancel closes without writing. The two
 * browse buttons share one directory-only file chooser, and the chosen folder goes into the field
 * picked by the button's action command.
 */
package pp4u;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import velroza.ManageConfigure;

public class BoxConfigure extends JDialog {
    /**
     * Kept after dispose, so later showBox calls reuse the same dialog and its components rather
     * than building new ones.
     */
    private static BoxConfigure instance = null;

    /**
     * Created on the first browse and then reused, so the chooser keeps its state between browses.
     */
    private JFileChooser chooser = null;
    private javax.swing.JButton btCancel;
    private javax.swing.JButton btnApply;
    private javax.swing.JButton btnDowndir;
    private javax.swing.JButton btnUpdir;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JTextField txtDownload;
    private javax.swing.JTextField txtDynamic;
    private javax.swing.JTextField txtPort;
    private javax.swing.JTextField txtUpload;

    /**
     * Private so instances come only from showBox.
     */
    private BoxConfigure(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }
    public static void showBox() {
        if (instance == null) {
            BoxMain  parent = BoxMain.getInstance();
            instance = new BoxConfigure(parent, true);
        }
        
        // load must come before setVisible: for a modal dialog setVisible(true) blocks until the
        // dialog is closed, so anything after it would run too late to fill the fields.
        instance.load();
        instance.setVisible(true);
    }
    private void load() {
        ManageConfigure configure = ManageConfigure.getInstance();
        int port = configure.getPort();
        String dynamic = configure.getDynamic();
        File upload = configure.getUpload();
        File download = configure.getDownload();
        // 設定からUIへ反映
            txtPort.setText( Integer.toString(port) );
        if (dynamic != null) {
            txtDynamic.setText(dynamic);
        }
        if (upload != null) {
            txtUpload.setText(upload.getPath());
        }
        if (download != null) {
            txtDownload.setText(download.getPath());
        }
        
        btnApply.requestFocus();
    }
    private void save() {
        ManageConfigure configure = ManageConfigure.getInstance();
        // parseInt throws NumberFormatException on empty or non-numeric text such as "80a"; since
        // it runs before any setter, nothing is written, and the exception leaves buttonActions
        // before dispose so the dialog stays open.
        int port = Integer.parseInt(txtPort.getText());
        String dynamic = txtDynamic.getText();
        // The text is wrapped as it stands; whether the folder exists is not checked here.
        File upload = new File(txtUpload.getText());
        File download = new File(txtDownload.getText());
        // UIから設定へ反映
        configure.setPort(port);
        configure.setDynamic(dynamic);
        configure.setUpload(upload);
        configure.setDownload(download);
        
        btnApply.requestFocus();
    }

    /**
     * Builds three stacked panels in the content pane: network settings first, folders in row 1
     * and the Cancel and Apply buttons in row 2, each placed by its own GridBagConstraints.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        txtPort = new javax.swing.JTextField();
        txtDynamic = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        txtUpload = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        txtDownload = new javax.swing.JTextField();
        btnDowndir = new javax.swing.JButton();
        btnUpdir = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        btCancel = new javax.swing.JButton();
        btnApply = new javax.swing.JButton();

        setTitle("設定");
        setResizable(false);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("ネットワーク設定"));
        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel3.setText("待受ポート");
        jLabel3.setAlignmentX(0.500000F);
        // The network panel is a two-column grid: labels in column 0 anchored left, fields in
        // column 1 stretched horizontally; row 0 holds the port, row 1 the DDNS name.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weighty = 0.5;
        gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jLabel3, gridBagConstraints1);

        // Text fields use the default font enlarged by two points; the browse buttons below are
        // enlarged by one point.
        txtPort.setFont(txtPort.getFont().deriveFont(txtPort.getFont().getSize()+2f));
        txtPort.setMinimumSize(new java.awt.Dimension(50, 27));
        // Every text field gets the same focus handler, which selects its whole contents so typing
        // replaces the old value.
        txtPort.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                selectTextAction(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 0.5;
        gridBagConstraints2.weighty = 0.5;
        gridBagConstraints2.insets = new java.awt.Insets(5, 0, 5, 5);
        jPanel1.add(txtPort, gridBagConstraints2);

        txtDynamic.setFont(txtDynamic.getFont().deriveFont(txtDynamic.getFont().getSize()+2f));
        txtDynamic.setMinimumSize(new java.awt.Dimension(50, 27));
        txtDynamic.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                selectTextAction(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints3.weightx = 0.5;
        gridBagConstraints3.weighty = 0.5;
        gridBagConstraints3.insets = new java.awt.Insets(0, 0, 5, 5);
        jPanel1.add(txtDynamic, gridBagConstraints3);

        jLabel6.setText("DDNS名");
        jLabel6.setAlignmentX(0.500000F);
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints4.weighty = 0.5;
        gridBagConstraints4.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(jLabel6, gridBagConstraints4);

        // No gridx or gridy is set, so GridBagLayout places the panel relative to earlier adds;
        // being the first child it takes the top cell.
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.weightx = 0.5;
        gridBagConstraints5.weighty = 0.5;
        gridBagConstraints5.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(jPanel1, gridBagConstraints5);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("フォルダ設定"));
        jPanel2.setLayout(new java.awt.GridBagLayout());

        jLabel4.setText("送信フォルダ");
        // Like the upload field and its browse button, this label sets no grid position and is
        // placed relatively, so the order of the add calls decides where these three land.
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints6.weighty = 0.5;
        gridBagConstraints6.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jLabel4, gridBagConstraints6);

        txtUpload.setFont(txtUpload.getFont().deriveFont(txtUpload.getFont().getSize()+2f));
        txtUpload.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                selectTextAction(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints7.weightx = 0.5;
        gridBagConstraints7.weighty = 0.5;
        gridBagConstraints7.insets = new java.awt.Insets(0, 0, 5, 5);
        jPanel2.add(txtUpload, gridBagConstraints7);

        jLabel5.setText("受信フォルダ");
        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 1;
        gridBagConstraints8.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints8.weighty = 0.5;
        gridBagConstraints8.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel2.add(jLabel5, gridBagConstraints8);

        txtDownload.setFont(txtDownload.getFont().deriveFont(txtDownload.getFont().getSize()+2f));
        txtDownload.setMinimumSize(new java.awt.Dimension(6, 20));
        txtDownload.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                selectTextAction(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 1;
        gridBagConstraints9.gridy = 1;
        gridBagConstraints9.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints9.weightx = 0.5;
        gridBagConstraints9.weighty = 0.5;
        gridBagConstraints9.insets = new java.awt.Insets(0, 0, 5, 5);
        jPanel2.add(txtDownload, gridBagConstraints9);

        btnUpdir.setFont(btnUpdir.getFont().deriveFont(btnUpdir.getFont().getSize()+1f));
        btnUpdir.setText("参照");
        // buttonSelect picks the target field from this action command.
        btnUpdir.setActionCommand("送信参照");
        btnUpdir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonSelect(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.weighty = 0.5;
        gridBagConstraints10.insets = new java.awt.Insets(5, 0, 5, 5);
        jPanel2.add(btnUpdir, gridBagConstraints10);

        btnDowndir.setFont(btnDowndir.getFont().deriveFont(btnDowndir.getFont().getSize()+1f));
        btnDowndir.setText("参照");
        // Must equal the string buttonSelect compares against, or the chosen folder is discarded
        // without a message.
        btnDowndir.setActionCommand("受信参照");
        btnDowndir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonSelect(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 2;
        gridBagConstraints11.gridy = 1;
        gridBagConstraints11.weighty = 0.5;
        gridBagConstraints11.insets = new java.awt.Insets(0, 0, 5, 5);
        jPanel2.add(btnDowndir, gridBagConstraints11);

        // A new constraints object is made for each panel instead of editing the old one;
        // GridBagLayout keeps its own copy on add, so either way the earlier panel is unaffected.
        gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.weightx = 0.5;
        gridBagConstraints5.weighty = 0.5;
        gridBagConstraints5.insets = new java.awt.Insets(0, 5, 5, 5);
        getContentPane().add(jPanel2, gridBagConstraints5);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        btCancel.setFont(btCancel.getFont());
        // No action command is set, so it defaults to this button's text; buttonActions treats
        // anything other than the Apply text as close without saving.
        btCancel.setMnemonic('C');
        btCancel.setText("キャンセル(C)");
        btCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonActions(evt);
            }
        });

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints2.weightx = 0.5;
        gridBagConstraints2.weighty = 0.5;
        gridBagConstraints2.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel3.add(btCancel, gridBagConstraints2);

        btnApply.setFont(btnApply.getFont());
        btnApply.setMnemonic('A');
        // The action command defaults to this text, and buttonActions compares it with this exact
        // string, so the two must change together or Apply stops saving.
        btnApply.setText("適用(A)");
        btnApply.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonActions(evt);
            }
        });

        gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints3.weightx = 0.5;
        gridBagConstraints3.weighty = 0.5;
        gridBagConstraints3.insets = new java.awt.Insets(0, 0, 5, 5);
        jPanel3.add(btnApply, gridBagConstraints3);

        gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints5.weightx = 0.5;
        gridBagConstraints5.weighty = 0.5;
        gridBagConstraints5.insets = new java.awt.Insets(0, 5, 5, 5);
        getContentPane().add(jPanel3, gridBagConstraints5);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the fixed 358 by 257 dialog on the screen; on a 1920 by 1080 screen it sits at x
        // 781, y 411, with the odd pixel dropped by integer division.
        setBounds((screenSize.width-358)/2, (screenSize.height-257)/2, 358, 257);
    }//GEN-END:initComponents

    /**
     * Called by both bottom buttons; only the Apply text saves, and any other command simply
     * closes.
     */
    private void buttonActions(java.awt.event.ActionEvent evt) {
        String action = evt.getActionCommand();
        
        if(action.equals("適用(A)")) {
            save();
        }
        // dispose hides the dialog and ends the blocking setVisible in showBox; the instance
        // itself is kept for reuse.
        dispose();
    }
    /**
     * Shared focus handler; the event source is always one of the four text fields, since only
     * they register it.
     */
    private void selectTextAction(java.awt.event.FocusEvent evt) {
        JTextField textBox = (JTextField) evt.getSource();
        textBox.selectAll();
    }
    private void buttonSelect(java.awt.event.ActionEvent evt) {
        if(chooser == null) {
            chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        
        // Blocks until the user approves or cancels; this dialog is the parent so the chooser
        // appears over it.
        int ret = chooser.showOpenDialog(this);
        File selected = chooser.getSelectedFile();
        String action = evt.getActionCommand();
        
        // Cancel or error leaves both fields unchanged; selected is only used after approval, so
        // its value from an earlier browse does not matter.
        if (ret != JFileChooser.APPROVE_OPTION ) {
            return;
        }
        // The two commands set in initComponents choose which field receives the path; any other
        // command changes nothing.
        if(action.equals("送信参照")) {
            txtUpload.setText(selected.getPath());
        } else
        if(action.equals("受信参照")) {
            txtDownload.setText(selected.getPath());
        }
    }
}
