/*
 * Downloads one file from a remote node by opening a socket to the node in the key, doing a
 * ping/pong greeting, and then running a background thread that resumes from the local file's
 * current length. The thread sends a get request for the next offset and writes up to 65536 bytes
 * of each returned put payload into the file. It advances the progress counters that getStatus
 * reads. Once run clears the socket field, isAlive reports false. Equality and hashing follow only
 * the key, so two tasks for the same key count as duplicates.
 */
package pp4u;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

import evdeza.Packet;
import evdeza.PacketGet;
import evdeza.PacketPing;
import evdeza.PacketPong;
import evdeza.PacketPut;

//> 受信タスク
public class TaskDownload extends TaskAbstract implements Runnable {
    private Socket socket = null;
    private ObjectInputStream in = null;
    private ObjectOutputStream out = null;
    //> アドレス情報
    private volatile InfoNode gaddr = null;
    private volatile InfoNode paddr = null;
    //> スレッド
    private volatile Thread thread = null;
    //> 重複確認
    private volatile InfoKey key = null;
    //> 進捗情報
    private volatile long current = 0;
    private volatile long length = 0;
    //> コンストラクタ
    public TaskDownload(InfoKey key) throws Exception {
        try {
            String hostname = key.getNode().getHostname();
            int port = key.getNode().getPort();
            //> ソケットを開く
            this.socket = new Socket(hostname, port);
            this.out = new ObjectOutputStream(socket.getOutputStream());
            // Flushing writes the stream header so the peer's ObjectInputStream constructor, which
            // blocks until it reads that header, can finish.
            this.out.flush();
            //> 挨拶
            PacketPing ping = new PacketPing(2);
            this.out.writeObject(ping);
            //> 挨拶
            this.in = new ObjectInputStream(socket.getInputStream());
            // The Packet filter limits which classes readObject may build from the stream.
            this.in.setObjectInputFilter(Packet.FILTER);
            PacketPong pong = (PacketPong)(this.in.readObject());
            // gaddr pairs the host seen on the socket with the port the peer reports, while paddr
            // keeps the peer's self-reported address.
            String ghost = socket.getInetAddress().getHostAddress();
            int gport = pong.getAddress().getPort();
            this.paddr = pong.getAddress();
            this.gaddr = new InfoNode(ghost, gport);
            this.key = key;
            //> 実行開始
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Exception ex) {
            // Closing releases the socket if the greeting failed, and rethrowing leaves the caller
            // without a half-built task.
            stop();
            throw ex;
        }
    }
    //> ソケットを閉じる
    public void stop() {
        try {
            if (this.socket != null)
                this.socket.close();
        } catch (IOException iex) {}
    }
    //> 受信処理
    public void run() {
        //> セットアップ
        RandomAccessFile output = null;
        try {
            File file = new File(key.getDownloadPath());
            this.length = key.getSize();
            // Starting from the existing file length lets a download resume: for a 200000-byte key
            // with 131072 bytes on disk, the first request asks for offset 131072.
            this.current = file.length();
            output = new RandomAccessFile(file, "rw");
            output.seek(this.current);
            //> 受信処理
            while ((this.length - this.current) > 0) {
                //> 必要データ転送
                PacketGet get = new PacketGet(key, this.current);
                send(get);
                //> 送られたデータ受信
                PacketPut put = (PacketPut)recv();
                // Each step writes at most 65536 bytes and never past the key size: with 200000
                // total and current 196608, loaded is 3392, and current then equals length.
                int loaded = (int)Math.min(this.length - this.current, 65536);
                output.write(put.getBytes(), 0, loaded);
                this.current += loaded;
            }
        } catch (EOFException eex) {
            AppMain.debug("# 受信タスク中断");
        } catch (Exception ex) {
            AppMain.debug("# 受信タスクエラー");
            AppMain.debug("@ " + ex);
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException iex) {
            } finally {
                // Nulling socket after closing makes isAlive false, whether the download completed
                // or failed.
                stop();
                this.socket = null;
                this.thread = null;
            }
        }
    }
    //> パケット送信
    private void send(Packet packet) throws IOException {
        this.out.writeObject(packet);
        // Resetting drops the stream's back-reference table, so each packet is serialized in full
        // and the table does not keep growing.
        this.out.reset();
    }
    //> パケット受信
    private Packet recv() throws IOException, ClassNotFoundException {
        return (Packet)(this.in.readObject());
    }
    //> タスク有効
    public boolean isAlive() {
        if (this.socket == null)
            return false;
        return true;
    }
    //> タスク種別
    public String getType() {
        return "受信タスク";
    }
    //> ファイル名
    public String getFilename() {
        if (this.key == null)
            return null;
        return this.key.getFilename();
    }
    //> ノード情報
    public InfoNode getNode() {
        if (this.key == null)
            return null;
        return this.key.getNode();
    }
    //> ステータス
    public String getStatus() {
        // The percentage is computed in floating point and then truncated, so 131072 of 200000
        // gives 65.
        int per = (int)(100.0 * this.current / this.length);
        return per + "% @ " + this.current + "/" + this.length;
    }
    //> 重複確認
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TaskDownload other =(TaskDownload)obj;
        if (!this.key.equals(other.key))
            return false;
        return true;
    }
    //> 重複確認
    public int hashCode() {
        // Consistent with equals, which compares only the key.
        return this.key.hashCode();
    }
}
