/*
 * Static control point for the application: main only shows the BoxMain window, and the other
 * methods are called to drive the session. load reads state through the four Manage singletons and
 * then calls connect. connect picks a fresh address and node ID, starts keys, nodes and the
 * listener, and marks BoxMain online. close stops those three in reverse order and marks it
 * offline, while exit closes, disposes the managers and ends the JVM. debug routes messages and
 * stack traces to the BoxMain message area.
 */
package pp4u;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import velroza.ManageConfigure;
import velroza.ManageKeys;
import velroza.ManageListener;
import velroza.ManageNodes;
import velroza.ManageSearch;
import velroza.ManageTasks;
import velroza.ThreadNodes;

public class AppMain {
    /**
     * Both are null until initialize runs, which happens on every connect call.
     */
    private static InfoNode localhost = null;
    private static String nodeID = null;
    
    public static void main(String[] args) {
        BoxMain.showBox();
    }
    public static void initialize() {
        localhost   = InfoNode.getLocalhost();
        // A new random UUID is made on each connect, so reconnecting gives this node a different
        // ID.
        nodeID      = UUID.randomUUID().toString();
        
        debug("O アドレス取得 <" + localhost + ">");
        debug("O ノードID取得 <" + nodeID + ">");
    }
    public static void load() {
        ManageConfigure.getInstance().load();
        ManageNodes.getInstance().load();
        ManageKeys.getInstance().load();
        ManageTasks.getInstance().load();
        
        connect();
    }
    public static void exit() {
        close();
        ManageConfigure.getInstance().dispose();
        ManageTasks.getInstance().dispose();
        ManageKeys.getInstance().dispose();
        ManageNodes.getInstance().dispose();
        
        System.exit(0);
    }
    public static void connect() {
        try {
            initialize();
            ManageKeys.getInstance().start();
            ManageNodes.getInstance().start();
            ManageListener.getInstance().start();
            
            BoxMain.getInstance().setOnline(true);
            BoxMain.getInstance().applyState();
        } catch (Exception ex) {
            // Any failure while starting falls back to close, which calls stop on all three
            // services, including any that had not been started yet, and shows the offline state.
            close();
        }
    }
    public static void close() {
        ManageListener.getInstance().stop();
        ManageNodes.getInstance().stop();
        ManageKeys.getInstance().stop();
        
        BoxMain.getInstance().setOnline(false);
        BoxMain.getInstance().applyState();
    }
    public static void scan() {
        ManageKeys.getInstance().start();
    }
    public static void search(String word) {
        ManageSearch.getInstance().search(word);
    }
    public static void download(int index) {
        try {
            InfoKey key = null;
            
            // The index refers to ManageSearch's current results; any exception from the lookup or
            // from building the task is caught and only logged.
            key = ManageSearch.getInstance().getKey(index);
            
            TaskDownload task = new TaskDownload(key);
            ManageTasks.getInstance().add(task);
        } catch (Exception ex) {
            debug("X ダウンロード失敗");
            debug("@ " + ex);
        }
    }
    public static void cancel(int index) {
        try {
            TaskAbstract task = null;
            
            task = ManageTasks.getInstance().getTask(index);
            ManageTasks.getInstance().remove(task);
        } catch (Exception ex) {
            debug("X キャンセル失敗");
            debug("@ " + ex);
        }
    }
    public static void addNodes(String nodes) {
        try {
            // One node per line. An exception on any line ends the loop and is dropped without a
            // message, so lines before it stay added and later ones are skipped.
            String array[] = nodes.split("\n");
            
            for(String str : array) {
                InfoNode node = new InfoNode(str);
                
                ThreadNodes.getInstance().add(node);
            }
        } catch (Exception ex) {
        }
    }
    public static void removeNodes(String nodes) {
        try {
            String array[] = nodes.split("\n");
            
            for(String str : array) {
                InfoNode node = new InfoNode(str);
                
                ThreadNodes.getInstance().remove(node);
            }
        } catch (Exception ex) {
        }
    }
    public static InfoNode getLocalhost() {
        return localhost;
    }
    public static String getNodeID() {
        return nodeID;
    }
    public static void debug(String msg) {
        BoxMain.getInstance().putMessage(msg);
    }
    /**
     * Prints the full stack trace into a string so it appears in the BoxMain message area instead
     * of on standard error.
     */
    public static void debug(Exception ex) {
        StringWriter sw         = null;
        PrintWriter pw          = null;
        
        sw = new StringWriter();
        pw = new PrintWriter(sw);
        
        ex.printStackTrace(pw);

        BoxMain.getInstance().putMessage(sw.toString());
    }
}
