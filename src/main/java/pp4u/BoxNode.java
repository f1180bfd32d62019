/*
 * Modal dialog for adding and removing nodes typed one per line into a text area. A single
 * instance is created lazily with BoxMain as parent. All three buttons go to actionPerformed,
 * which hands the text to AppMain.addNodes or removeNodes on a SwingWorker background thread. When
 * that finishes, done clears the text area and, for Close, disposes the dialog.
 */
package pp4u;

import javax.swing.SwingWorker;

public class BoxNode extends javax.swing.JDialog {
    private static BoxNode instance = null;

    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnClose;
    private javax.swing.JButton btnRemove;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea taInput;

    /**
     * Public, unlike BoxConfigure's constructor, but showBox is the path that shares one dialog.
     */
    public BoxNode(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }
    public static void showBox() {
        if (instance == null) {
            BoxMain  parent = BoxMain.getInstance();
            instance = new BoxNode(parent, true);
        }
        
        // Blocks until dispose because the dialog is modal; the text area is cleared only after a
        // button's work completes.
        instance.setVisible(true);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        taInput = new javax.swing.JTextArea();
        jPanel2 = new javax.swing.JPanel();
        btnAdd = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        btnClose = new javax.swing.JButton();

        setTitle("ノード設定");
        setResizable(false);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("ノード設定"));
        jPanel1.setLayout(new java.awt.GridBagLayout());

        // Twenty columns by five rows sets the text area's preferred size inside the scroll pane.
        taInput.setColumns(20);
        taInput.setFont(taInput.getFont());
        taInput.setRows(5);
        jScrollPane1.setViewportView(taInput);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 0.5;
        gridBagConstraints1.weighty = 0.5;
        gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jScrollPane1, gridBagConstraints1);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        // No action commands are set, so each defaults to its button text, and actionPerformed
        // matches these exact strings.
        btnAdd.setMnemonic('A');
        btnAdd.setText("追加(A)");
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BoxNode.this.actionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints2.weightx = 0.5;
        gridBagConstraints2.weighty = 0.5;
        gridBagConstraints2.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(btnAdd, gridBagConstraints2);

        btnRemove.setText("削除(R)");
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BoxNode.this.actionPerformed(evt);
            }
        });

        // No grid position is set, so Remove and Close are placed relatively after Add and the add
        // order fixes their order in the row.
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.insets = new java.awt.Insets(5, 0, 5, 5);
        jPanel2.add(btnRemove, gridBagConstraints2);

        btnClose.setMnemonic('C');
        btnClose.setText("閉じる(C)");
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BoxNode.this.actionPerformed(evt);
            }
        });

        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.insets = new java.awt.Insets(5, 0, 5, 5);
        jPanel2.add(btnClose, gridBagConstraints2);

        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.EAST;
        jPanel1.add(jPanel2, gridBagConstraints3);

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints4.weightx = 0.5;
        gridBagConstraints4.weighty = 0.5;
        gridBagConstraints4.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(jPanel1, gridBagConstraints4);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the fixed 347 by 287 dialog; on a 1920 by 1080 screen that is x 786, y 396.
        setBounds((screenSize.width-347)/2, (screenSize.height-287)/2, 347, 287);
    }//GEN-END:initComponents

    private void actionPerformed(java.awt.event.ActionEvent evt) {
        // Copied to a final local so the anonymous worker can read it after this handler returns.
        final String action = evt.getActionCommand();
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() {
                // Runs on a worker thread, so node changes do not block the event thread; Close
                // matches neither branch and does nothing here.
                if (action.equals("追加(A)")) {
                    AppMain.addNodes(taInput.getText());
                } else if (action.equals("削除(R)")) {
                    AppMain.removeNodes(taInput.getText());
                }
                return null;
            }
            @Override
            protected void done() {
                // done runs on the event thread after doInBackground finishes, so the text is
                // cleared for every button, including Close.
                taInput.setText("");

                if (action.equals("閉じる(C)")) {
                    dispose();
                }
            }
        };

        // execute returns at once; the dialog stays open while the work runs unless the action was
        // Close.
        worker.execute();
    }
}
