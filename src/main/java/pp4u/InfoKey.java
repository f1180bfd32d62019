/*
 * Describes one shared file by its name, size, modification time and owning node, plus a flag that
 * is true until set otherwise and marks local keys. Equality and hashing use the first four
 * fields.
 */
package pp4u;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

import velroza.ManageConfigure;

//> キー情報
public class InfoKey implements Serializable {
    private String filename = null;
    private long size = 0;
    private long modified = 0;
    private InfoNode node = null;
    private boolean local = true;
    //> コンストラクタ（送信フォルダのファイル）
    public InfoKey(File file) {
        this.filename = file.getName();
        this.size = file.length();
        this.modified = file.lastModified();
        // The node is taken from AppMain.getLocalhost at the moment the key is made.
        this.node = AppMain.getLocalhost();
    }
    //> 送信フォルダ内のパス
    public String getUploadPath() {
        return new File(ManageConfigure.getInstance().getUpload(), new File(this.filename).getName()).getPath();
    }
    //> 受信フォルダ内のパス
    public String getDownloadPath() {
        return new File(ManageConfigure.getInstance().getDownload(), new File(this.filename).getName()).getPath();
    }
    //> 検索条件
    public boolean matches(String word) {
        // This is a plain, case-sensitive substring test on the filename.
        return this.filename.contains(word);
    }
    //> getter/setter
    public String getFilename() {
        return this.filename;
    }
    public long getSize() {
        return this.size;
    }
    public long getModified() {
        return this.modified;
    }
    public InfoNode getNode() {
        return this.node;
    }
    public void setNode(InfoNode node) {
        this.node = node;
    }
    public boolean isLocalKey() {
        return this.local;
    }
    public void setLocalKey(boolean local) {
        this.local = local;
    }
    //> 重複確認
    public boolean equals(Object obj) {
        // The local flag is left out, so a remote copy of the same file from the same node counts
        // as equal; hashCode uses the same four fields.
        if (!(obj instanceof InfoKey))
            return false;
        InfoKey other = (InfoKey)obj;
        return this.filename.equals(other.filename) && this.size == other.size
            && this.modified == other.modified && Objects.equals(this.node, other.node);
    }
    //> 重複確認
    public int hashCode() {
        return Objects.hash(this.filename, this.size, this.modified, this.node);
    }
}
