/*
 * Serves file chunks to a downloading peer over an accepted socket whose ping was already read.
 * The constructor answers with an OK pong and starts a thread. The first get request fixes the
 * key, total size and starting offset and opens the key's upload file there. Each request is then
 * answered with a put packet holding up to 65536 bytes. The loop ends when the offset reaches the
 * size or the peer closes. isAlive follows the thread field, which run clears when it finishes.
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

//> 送信タスク
public class TaskUpload extends TaskAbstract implements Runnable {
    private Socket socket = null;
    private ObjectInputStream in = null;
    private ObjectOutputStream out = null;
    //> アドレス情報
    private InfoNode gaddr = null;
    private InfoNode paddr = null;
    //> スレッド
    private volatile Thread thread = null;
    //> 進捗情報
    private InfoKey key = null;
    private long current = 0;
    private long length = 0;
    //> コンストラクタ
    public TaskUpload(Socket socket, ObjectInputStream in, PacketPing ping) throws Exception {
        try {
            this.socket = socket;
            this.in = in;
            this.out = new ObjectOutputStream(socket.getOutputStream());
            this.out.flush();
            //> 挨拶
            PacketPong pong = new PacketPong(PacketPong.OK);
            this.out.writeObject(pong);
            //> アドレス情報
            String ghost = socket.getInetAddress().getHostAddress();
            int gport = ping.getAddress().getPort();
            this.paddr = ping.getAddress();
            this.gaddr = new InfoNode(ghost, gport);
            //> 実行開始
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Exception ex) {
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
    //> 送信処理
    public void run() {
        //> セットアップ
        RandomAccessFile input = null;
        // One buffer is reused for every chunk, sized to the 65536-byte maximum the downloader
        // writes per packet.
        byte[] buffer = new byte[65536];
        //> 送信処理
        try {
            while (this.socket.isConnected()) {
                //> 必要データ受信
                PacketGet get = (PacketGet)recv();
                //> 送出データ選択
                if (this.key == null) {
                    this.key = get.getKey();
                    this.length = this.key.getSize();
                    this.current = get.getIndex();
                    File file = new File(this.key.getUploadPath());
                    input = new RandomAccessFile(file, "r");
                    input.seek(this.current);
                }
                // The last chunk is shorter: for size 100000 the second request reads 100000 -
                // 65536 = 34464 bytes. readFully throws EOFException if the file runs out first,
                // and that ends the loop without logging.
                int loaded = (int)Math.min(this.length - this.current, 65536);
                input.readFully(buffer, 0, loaded);
                //> データ送信
                PacketPut put = new PacketPut(this.key, this.current, buffer);
                send(put);
                // Breaking once current reaches length ends the task after the last chunk instead
                // of waiting for another request.
                this.current += loaded;
                //> 送信終了選択
                if ((this.length - this.current) <= 0)
                    break;
            }
        } catch (EOFException eex) {
        } catch (Exception ex) {
            AppMain.debug("# 送信タスクエラー");
            AppMain.debug("@ " + ex);
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException iex) {
            } finally {
                // Nulling thread makes isAlive false.
                stop();
                this.socket = null;
                this.thread = null;
            }
        }
    }
    //> パケット送信
    private void send(Packet packet) throws IOException {
        this.out.writeObject(packet);
        this.out.reset();
    }
    //> パケット受信
    private Packet recv() throws IOException, ClassNotFoundException {
        return (Packet)(this.in.readObject());
    }
    //> タスク有効
    public boolean isAlive() {
        if (this.thread == null)
            return false;
        return true;
    }
    //> タスク種別
    public String getType() {
        return "送信タスク";
    }
    //> ファイル名
    public String getFilename() {
        if (this.key == null)
            return null;
        return this.key.getFilename();
    }
    //> ノード情報
    public InfoNode getNode() {
        if (this.gaddr == null)
            return null;
        return this.gaddr;
    }
    //> ステータス
    public String getStatus() {
        // Before the first request both counters are 0, so the division gives NaN, and the int
        // cast turns that into 0.
        int per = (int)(100.0 * this.current / this.length);
        return per + "% @ " + this.current + "/" + this.length;
    }
}
