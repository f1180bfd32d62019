/*
 * Keeps one search link to a neighbouring node, opened either outward to a given node or from an
 * accepted socket whose ping was already read. Both constructors finish the ping/pong greeting,
 * record the peer's reported and observed addresses and IDs, start a reader thread, and then set
 * priority to 0. run resets priority to -1 when the link ends. The reader thread handles three
 * commands: queries are answered from local keys and rebroadcast with this node added to their
 * path, and found packets are passed along that path until it is empty. send is synchronized
 * because other links' threads also forward packets through it.
 */
package pp4u;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

import velroza.ManageKeys;
import velroza.ThreadLinks;
import velroza.ThreadNodes;

import evdeza.Packet;
import evdeza.PacketFound;
import evdeza.PacketPing;
import evdeza.PacketPong;
import evdeza.PacketQuery;
import evdeza.PacketQuit;

//> リンクタスク
public class TaskLink implements Runnable {
    private Socket socket = null;
    private ObjectInputStream in = null;
    private ObjectOutputStream out = null;
    //> 優先順
    private volatile int priority = -1;
    //> スレッド
    private volatile Thread thread = null;
    //> 位置情報
    private volatile boolean behind = false;
    private volatile InfoNode gaddr = null;
    private volatile InfoNode paddr = null;
    //> 重複確認
    private volatile String nodeID = null;
    private volatile String linkID = null;
    //> コンストラクタ
    public TaskLink(InfoNode node) throws Exception {
        try {
            //> ソケットを開く
            this.socket = new Socket(node.getHostname(), node.getPort());
            this.out = new ObjectOutputStream(socket.getOutputStream());
            // The header is flushed before the ping so the peer can open its input stream.
            this.out.flush();
            //> 挨拶
            PacketPing ping = new PacketPing(1);
            send(ping);
            //> 挨拶
            this.in = new ObjectInputStream(socket.getInputStream());
            this.in.setObjectInputFilter(Packet.FILTER);
            PacketPong pong = (PacketPong)recv();
            ThreadNodes manager = ThreadNodes.getInstance();
            // A refusing peer still sends its neighbours, and they are handed to the node manager
            // as alternatives before the constructor fails.
            if (pong.getType() != PacketPong.OK) {
                //> 代替ノードを確保
                InfoNode[] arrayNodes = pong.getNodes();
                for (InfoNode alternative : arrayNodes)
                    manager.add(alternative);
                throw new Exception("検索リンク数の限界");
            }
            //> アドレス情報
            String ghost = this.socket.getInetAddress().getHostAddress();
            // gaddr combines the host observed on this socket with the peer's reported port, and a
            // host that differs from paddr's marks the peer as behind.
            int gport = pong.getAddress().getPort();
            this.paddr = pong.getAddress();
            this.gaddr = new InfoNode(ghost, gport);
            //> ファイアウォール検査
            if (!this.paddr.getHostname().equals(this.gaddr.getHostname()))
                this.behind = true;
            this.nodeID = pong.getNodeID();
            // The link ID comes from the ping this side built.
            this.linkID = ping.getLinkID();
            //> 実行開始
            this.thread = new Thread(this);
            // The thread starts before priority leaves -1, so a link whose handshake threw never
            // shows priority 0.
            this.thread.start();
            //> 有効化
            this.priority = 0;
        } catch (Exception ex) {
            stop();
            throw ex;
        }
    }
    //> コンストラクタ
    public TaskLink(Socket socket, ObjectInputStream in, PacketPing ping) throws Exception {
        try {
            this.socket = socket;
            this.in = in;
            // The caller has already read the ping and built the input stream, so only the output
            // side is opened here.
            this.out = new ObjectOutputStream(socket.getOutputStream());
            this.out.flush();
            //> 最大数制限
            ThreadLinks manager = ThreadLinks.getInstance();
            // At five or more existing links the connection is refused with an NG pong listing the
            // current links' global addresses for the peer to try. The thrown exception then
            // closes this socket through stop.
            if (manager.getSize() >= 5) {
                //> 既存ノードを収容
                TaskLink[] arrayLinks = manager.getArray();
                InfoNode[] arrayNodes = new InfoNode[arrayLinks.length];
                for (int i = 0; i < arrayLinks.length; i++)
                    arrayNodes[i] = arrayLinks[i].getGlobalAddr();
                PacketPong pong = new PacketPong(PacketPong.NG, arrayNodes);
                this.out.writeObject(pong);
                throw new Exception("検索リンク数の限界");
            } else {
                PacketPong pong = new PacketPong(PacketPong.OK);
                this.out.writeObject(pong);
            }
            //> アドレス情報
            String ghost = socket.getInetAddress().getHostAddress();
            int gport = ping.getAddress().getPort();
            this.paddr = ping.getAddress();
            this.gaddr = new InfoNode(ghost, gport);
            //> ファイアウォール検査
            if (!this.paddr.getHostname().equals(this.gaddr.getHostname()))
                this.behind = true;
            this.nodeID = ping.getNodeID();
            // Unlike the outgoing constructor, both IDs come from the received ping.
            this.linkID = ping.getLinkID();
            //> 実行開始
            this.thread = new Thread(this);
            this.thread.start();
            //> 有効化
            this.priority = 0;
        } catch (Exception ex) {
            stop();
            throw ex;
        }
    }
    //> ソケットを閉じる
    public void stop() {
        if (this.socket != null) {
            try {
                // A quit packet is attempted before closing so the peer's reader sees command 3
                // rather than only a read error.
                send(new PacketQuit());
            } catch (IOException iex) {}
            try {
                this.socket.close();
            } catch (IOException iex) {}
        }
    }
    //> リンク処理
    public void run() {
        try {
            // isConnected stays true after a socket is closed, so the loop actually ends when recv
            // throws; that exception is swallowed and finally cleans up.
            while (this.socket.isConnected()) {
                Packet packet = recv();
                //> パケットの種類ごとの処理
                switch (packet.getCommand()) {
                // Command 3 closes the link, 4 and 5 are cast to query and found packets, and any
                // other command is read and ignored.
                case 3: stop(); break;
                case 4:
                    //> 検索パケットの検索
                    PacketQuery query = (PacketQuery)packet;
                    callQuery(query);
                    break;
                case 5:
                    //> 検出パケットの転送
                    PacketFound found = (PacketFound)packet;
                    callFound(found);
                    break;
                }
            }
        } catch (Exception ex) {
        } finally {
            // Priority -1 and a null socket mark the link as dead for anything polling it.
            stop();
            this.thread = null;
            this.socket = null;
            this.priority = -1;
        }
    }
    //> 検索パケットの転送
    private void callQuery(PacketQuery query) {
        ThreadLinks linkManager = ThreadLinks.getInstance();
        ManageKeys keyManager = ManageKeys.getInstance();
        // A query whose path already holds more than five entries is dropped, for example one with
        // six IDs. So is a query that already passed through this node, which stops loops.
        String localID = AppMain.getNodeID();
        //> 転送段数制限
        if (query.getPath().size() > 5)
            return;
        //> 重複確認
        if (query.getPath().contains(localID))
            return;
        //> 転送元に返送
        List<InfoKey> matchedList = keyManager.searchLocal(query.getWord());
        if (!matchedList.isEmpty()) {
            PacketFound found = new PacketFound(matchedList, query.getPath());
            try {
                found.pop();
                send(found);
            } catch (IOException iex) {}
        }
        //> 自分を追加
        try {
            // Pushing this node's ID before broadcasting lets later hops reject a repeat visit and
            // gives found packets a route back.
            query.push(localID);
            //> 検索ブロードキャスト
            linkManager.broadcast(query, this);
        } catch (IOException iex) {}
    }
    //> 検出パケットの転送
    private void callFound(PacketFound found) {
        ThreadLinks linkManager = ThreadLinks.getInstance();
        ManageKeys keyManager = ManageKeys.getInstance();
        //> 自分が目的なら
        if (found.getPath().size() == 0) {
            for (InfoKey key : found.getKeys()) {
                key.setLocalKey(false);
                keyManager.add(key);
            }
        } else {
            //> 次のノードを検索
            String nextID = found.pop();
            TaskLink link = linkManager.search(nextID);
            //> 途中のノードが無ければ破棄
            if (link == null)
                return;
            //> 転送
            try {
                link.send(found);
            } catch (IOException iex) {}
        }
    }
    //> パケット送信
    public synchronized void send(Packet packet) throws IOException {
        this.out.writeObject(packet);
        this.out.reset();
    }
    //> パケット受信
    public Packet recv() throws IOException, ClassNotFoundException {
        return (Packet)(this.in.readObject());
    }
    //> getter
    public int getPriority() {
        return this.priority;
    }
    public InfoNode getGlobalAddr() {
        return this.gaddr;
    }
    public InfoNode getPrivateAddr() {
        return this.paddr;
    }
    public String getNodeID() {
        return this.nodeID;
    }
    public String getLinkID() {
        return this.linkID;
    }
    public boolean isBehind() {
        return this.behind;
    }
}
