/*
 * Builds the single main window and turns its controls into calls on AppMain. Button presses and
 * Enter in the search field all reach one private handler. That handler opens the two settings
 * dialogs directly on the event thread and runs every other command on a fresh SwingWorker. The
 * online and scan flags can be set from any thread, but they only reach the screen when applyState
 * queues a refresh of the buttons and title, so callers set the flags first and then call
 * applyState. The three tables show the shared models of ManageSearch, ManageTasks and
 * ManageNodes, so those managers refresh the view by firing table events.
 */
package pp4u;

import javax.swing.SwingWorker;

import velroza.ManageNodes;
import velroza.ManageSearch;
import velroza.ManageTasks;

/**
 * Main window: the controls of every job, the results, task and node tables and the message area.
 * There is one instance, made on the first getInstance from any thread.
 */
public class BoxMain extends javax.swing.JFrame {
    /**
     * Created lazily by getInstance; because the getter is synchronized, concurrent first calls
     * share one frame.
     */
    private static BoxMain instance = null;

    /**
     * Both flags are volatile because worker threads write them while the runnable queued by
     * applyState reads them on the event thread.
     */
    private volatile boolean online = false;
    private volatile boolean scan = false;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnClose;
    private javax.swing.JButton btnConfigure;
    private javax.swing.JButton btnConnect;
    private javax.swing.JButton btnDownload;
    private javax.swing.JButton btnExit;
    private javax.swing.JButton btnNode;
    private javax.swing.JButton btnScan;
    private javax.swing.JButton btnSearch;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTextArea taMessage;
    private javax.swing.JTable tblNode;
    private javax.swing.JTable tblResult;
    private javax.swing.JTable tblTask;
    private javax.swing.JTextField txtSearch;

    /**
     * applyState must run after initComponents because its queued runnable uses the buttons; with
     * both flags false, connect is the only one of the three state buttons enabled at start.
     */
    private BoxMain() {
        initComponents();
        applyState();
    }
    public static synchronized BoxMain getInstance() {
        if (instance == null) {
            instance = new BoxMain();
        }
        return instance;
    }
    /**
     * Shows the window, then loads the settings, nodes, keys and tasks and connects.
     */
    public static void showBox() {
        // The window is put on screen first, so it is visible while AppMain.load runs.
        getInstance().setVisible(true);
        AppMain.load();
    }
    /**
     * Appends one line to the message area; callable from any thread.
     */
    public void putMessage(final String msg) {
        // The text area is changed only on the event thread; invokeLater keeps lines in the order
        // putMessage was called, though they appear after the caller has moved on.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                taMessage.append(msg + "\n");
            }
        });
    }
    /**
     * This only stores the flag; nothing on screen changes until applyState is called.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }
    public void setScan(boolean scan) {
        this.scan = scan;
    }
    /**
     * Enables each control only where it can act, and shows the state in the title.
     */
    public void applyState() {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Example: with online true and scan true, connect and scan are disabled and close
                // is enabled.
                btnConnect.setEnabled(!online);
                btnClose.setEnabled(online);
                btnScan.setEnabled(online && !scan);
                setTitle(online ? "ファイル共有 - 接続中" : "ファイル共有 - 切断中");
            }
        });
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new javax.swing.JPanel();
        btnConnect = new javax.swing.JButton();
        btnClose = new javax.swing.JButton();
        btnScan = new javax.swing.JButton();
        btnDownload = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();
        btnConfigure = new javax.swing.JButton();
        btnNode = new javax.swing.JButton();
        btnExit = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        txtSearch = new javax.swing.JTextField();
        btnSearch = new javax.swing.JButton();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        tblResult = new javax.swing.JTable();
        jScrollPane2 = new javax.swing.JScrollPane();
        // The task table is refreshed every second; the chosen row stays chosen across it.
        tblTask = new javax.swing.JTable() {
            // The selected row is read before super.tableChanged because a full data change resets
            // the selection; it is restored only if that row still exists, so when the table
            // shrinks below it nothing stays selected.
            public void tableChanged(javax.swing.event.TableModelEvent evt) {
                int row = getSelectedRow();
                super.tableChanged(evt);
                if (row >= 0 && row < getRowCount())
                    setRowSelectionInterval(row, row);
            }
        };
        jScrollPane3 = new javax.swing.JScrollPane();
        tblNode = new javax.swing.JTable();
        jScrollPane4 = new javax.swing.JScrollPane();
        taMessage = new javax.swing.JTextArea();

        // Closing the window does nothing by itself; the listener routes it to AppMain.exit, the
        // same call the exit button makes.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                AppMain.exit();
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jPanel1.setLayout(new java.awt.GridBagLayout());

        // Every button goes to the one handler, which tells them apart by their text.
        javax.swing.JButton[] buttons = {btnConnect, btnClose, btnScan, btnDownload, btnCancel, btnConfigure, btnNode, btnExit};
        String[] labels = {"接続(O)", "切断(D)", "スキャン(S)", "ダウンロード(L)", "キャンセル(C)", "設定(P)", "ノード設定(N)", "終了(X)"};
        for (int i = 0; i < buttons.length; i++) {
            // The mnemonic is the letter before the closing parenthesis: 接続(O) is five characters
            // long, so index 3 gives O. Each label must therefore end with a letter and a closing
            // parenthesis.
            buttons[i].setMnemonic(labels[i].charAt(labels[i].length() - 2));
            // The text doubles as the action command that actionPerformed compares, so a label
            // changed here must also be changed there.
            buttons[i].setText(labels[i]);
            buttons[i].addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    BoxMain.this.actionPerformed(evt);
                }
            });

            java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
            gridBagConstraints1.insets = new java.awt.Insets(5, 0, 5, 5);
            jPanel1.add(buttons[i], gridBagConstraints1);
        }

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        // Row 0 holds the button strip, aligned to the left.
        gridBagConstraints2.insets = new java.awt.Insets(0, 5, 0, 0);
        getContentPane().add(jPanel1, gridBagConstraints2);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("検索"));
        jPanel2.setLayout(new java.awt.GridBagLayout());

        // The field's font is two points larger than the default.
        txtSearch.setFont(txtSearch.getFont().deriveFont(txtSearch.getFont().getSize()+2f));
        // Enter in the field sends the search button's text as its command, so it runs the same
        // search.
        txtSearch.setActionCommand("検索(F)");
        txtSearch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BoxMain.this.actionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.weightx = 0.5;
        gridBagConstraints3.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(txtSearch, gridBagConstraints3);

        btnSearch.setMnemonic('F');
        btnSearch.setText("検索(F)");
        btnSearch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                BoxMain.this.actionPerformed(evt);
            }
        });

        gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.insets = new java.awt.Insets(5, 0, 5, 5);
        jPanel2.add(btnSearch, gridBagConstraints3);

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.weightx = 0.5;
        gridBagConstraints4.insets = new java.awt.Insets(0, 5, 5, 5);
        getContentPane().add(jPanel2, gridBagConstraints4);

        // Each table shares its manager's singleton model, so rows appear when that manager fires
        // its change events.
        tblResult.setModel(ManageSearch.getInstance());
        jScrollPane1.setViewportView(tblResult);
        jTabbedPane1.addTab("検索結果", jScrollPane1);

        tblTask.setModel(ManageTasks.getInstance());
        jScrollPane2.setViewportView(tblTask);
        jTabbedPane1.addTab("タスク", jScrollPane2);

        tblNode.setModel(ManageNodes.getInstance());
        jScrollPane3.setViewportView(tblNode);
        jTabbedPane1.addTab("管理", jScrollPane3);

        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints5.weightx = 0.5;
        // Extra height is split between the tabs and the message area at 0.7 to 0.3.
        gridBagConstraints5.weighty = 0.7;
        gridBagConstraints5.insets = new java.awt.Insets(0, 5, 5, 5);
        getContentPane().add(jTabbedPane1, gridBagConstraints5);

        taMessage.setEditable(false);
        taMessage.setRows(8);
        jScrollPane4.setBorder(javax.swing.BorderFactory.createTitledBorder("メッセージ"));
        jScrollPane4.setViewportView(taMessage);

        gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 3;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints5.weightx = 0.5;
        gridBagConstraints5.weighty = 0.3;
        gridBagConstraints5.insets = new java.awt.Insets(0, 5, 5, 5);
        getContentPane().add(jScrollPane4, gridBagConstraints5);

        // Centres the 960×640 window.
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // On a 1920×1080 screen this gives x 480 and y 220.
        setBounds((screenSize.width-960)/2, (screenSize.height-640)/2, 960, 640);
    }//GEN-END:initComponents

    /**
     * The action command is the button text. The dialogs are modal and open on the event thread;
     * the rest runs on a SwingWorker so that sockets do not block it. With no row selected the
     * index is -1, which download and cancel report as a failure in the message area.
     */
    private void actionPerformed(java.awt.event.ActionEvent evt) {
        // The text and both selected rows are read here on the event thread and captured as
        // finals, so the worker never touches Swing components.
        final String action = evt.getActionCommand();
        final String word = txtSearch.getText();
        final int result = tblResult.getSelectedRow();
        final int task = tblTask.getSelectedRow();

        // The settings dialogs are modal and must open on the event thread; returning here keeps
        // them off the worker.
        if (action.equals("設定(P)")) {
            BoxConfigure.showBox();
            return;
        } else if (action.equals("ノード設定(N)")) {
            BoxNode.showBox();
            return;
        }
        // Each press gets its own worker, so a second command can start before the first one
        // finishes; an unknown command does nothing and returns null.
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() {
                if (action.equals("接続(O)")) {
                    AppMain.connect();
                } else if (action.equals("切断(D)")) {
                    AppMain.close();
                } else if (action.equals("スキャン(S)")) {
                    AppMain.scan();
                } else if (action.equals("検索(F)")) {
                    AppMain.search(word);
                } else if (action.equals("ダウンロード(L)")) {
                    AppMain.download(result);
                } else if (action.equals("キャンセル(C)")) {
                    AppMain.cancel(task);
                } else if (action.equals("終了(X)")) {
                    AppMain.exit();
                }
                return null;
            }
        };

        worker.execute();
    }
}
