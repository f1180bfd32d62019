/*
 * Holds a host and port pair that is written and read as host:port text, with equality on both
 * parts so it can serve as a set or map key.
 */
package pp4u;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import velroza.ManageConfigure;

//> ノード情報
public class InfoNode implements Serializable {
    private String hostname = null;
    private int port = 0;
    //> コンストラクタ
    public InfoNode(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }
    //> コンストラクタ（host:port の行）
    public InfoNode(String line) {
        // For localhost:50000 this gives host localhost and port 50000; a line without a colon
        // throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException.
        String[] array = line.trim().split(":");
        this.hostname = array[0];
        this.port = Integer.parseInt(array[1]);
    }
    //> 自ノード：DDNS名があればそれを、無ければこの機械のアドレス
    public static InfoNode getLocalhost() {
        ManageConfigure configure = ManageConfigure.getInstance();
        String hostname = configure.getDynamic();
        // A configured DDNS name wins; otherwise this machine's address is used, falling back to
        // the loopback address if that cannot be found.
        if (hostname == null || hostname.isEmpty()) {
            try {
                hostname = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException uex) {
                hostname = InetAddress.getLoopbackAddress().getHostAddress();
            }
        }
        return new InfoNode(hostname, configure.getPort());
    }
    //> getter
    public String getHostname() {
        return this.hostname;
    }
    public int getPort() {
        return this.port;
    }
    //> 保存形式
    public String toString() {
        // This is the inverse of the line constructor.
        return this.hostname + ":" + this.port;
    }
    //> 重複確認
    public boolean equals(Object obj) {
        if (!(obj instanceof InfoNode))
            return false;
        InfoNode other = (InfoNode)obj;
        return this.hostname.equals(other.hostname) && this.port == other.port;
    }
    //> 重複確認
    public int hashCode() {
        return this.hostname.hashCode() * 31 + this.port;
    }
}
