package pp4u;

//> タスク
public abstract class TaskAbstract {
    //> ソケットを閉じる
    public abstract void stop();
    //> タスク有効
    public abstract boolean isAlive();
    //> タスク種別
    public abstract String getType();
    //> ファイル名
    public abstract String getFilename();
    //> ノード情報
    public abstract InfoNode getNode();
    //> ステータス
    public abstract String getStatus();
}
