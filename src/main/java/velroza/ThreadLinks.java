/*
 * Keeps the active search links, at most one per node ID, and hands retired links back to
 * ThreadNodes as addresses. A background thread checks once a second and moves every link whose
 * priority is -1; when that thread ends, all remaining links are moved the same way. add settles
 * duplicates by link ID, and every change asks the ManageNodes table to redraw.
 */
package velroza;

import java.io.IOException;
import java.util.ArrayList;

import pp4u.AppMain;
import pp4u.TaskLink;

import evdeza.Packet;

/**
 * 動作中のTaskLinkを保持し、同一ノードへのリンクを１つに集約するクラス（Singletonパターン）
 */
public class ThreadLinks implements Runnable {
	
	private static ThreadLinks instance = null;
	private ArrayList<TaskLink> links = null;
	private volatile Thread thread = null;
	
	private ThreadLinks(){
		links = new ArrayList<TaskLink>();
	}
	
	public synchronized static ThreadLinks getInstance(){
		if(instance == null){
			instance = new ThreadLinks();
		}
		return instance;
	}
	
	public synchronized void start(){
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public synchronized void stop(){
		if(thread != null){
			thread.interrupt();
		}
	}
	
	public void run(){
		try{
			while(!thread.isInterrupted()){
				callbacks();
				Thread.sleep(1000);
			}
		}catch(Exception ex){}
		finally{
			thread = null;
			// On shutdown every link is stopped and its address returned to ThreadNodes.
			TaskLink[] arrayLinks = getArray();
			for(TaskLink link : arrayLinks){
				move(link);
			}
		}
	}
	
	/**
	 * リンクが切れたリンクをThreadNodesへ移動
	 */
	private void callbacks(){
		TaskLink[] arrayLinks = getArray();
		for(TaskLink link : arrayLinks){
			if(link.getPriority() == -1){
				move(link);
			}
		}
	}
	
	/**
	 * NodeIDを指定して対応するリンクを割り出す。
	 * @param nodeID 接続先NodeID
	 * @return 対応するリンク
	 */
	public TaskLink search(String nodeID){
		// Returns the first link with that node ID, or null when none matches.
		TaskLink[] arrayLinks = getArray();
		for(TaskLink link : arrayLinks){
			if(link.getNodeID().equals(nodeID)){
				return link;
			}
		}
		return null;
	}
	
	/**
	 * 1つのリンクを除いたすべてのリンクにパケットを転送する。
	 * @param packet 転送するパケット
	 * @param except 転送しないリンク
	 * @throws IOException
	 */
	public void broadcast(Packet packet, TaskLink except) throws IOException{
		TaskLink[] arrayLinks = getArray();
		for(TaskLink link : arrayLinks){
			// An IOException from one link stops the loop and reaches the caller, so links later
			// in the snapshot are not sent the packet.
			if(!link.equals(except)){
				link.send(packet);
			}
		}
	}
	
	/**
	 * リストを配列にして返す
	 * @return リストの配列
	 */
	public TaskLink[] getArray(){
		TaskLink[] links;
		synchronized(this.links){
			links = this.links.toArray(new TaskLink[0]);
		}
		return links;
	}
	
	/**
	 * リストの数を返す
	 * @return リストの数
	 */
	public int getSize(){
		int size;
		synchronized(links){
			size = links.size();
		}
		return size;
	}
	
	/**
	 * リンクをThreadNodesへ移動する
	 * @param link
	 */
	public void move(TaskLink link){
		ThreadNodes manager = ThreadNodes.getInstance();
		// remove stops the link before its address is added; ThreadNodes.add ignores an address it
		// already holds.
		remove(link);
		manager.add(link.getGlobalAddr());
	}
	
	/**
	 * リストにリンクを追加する。
	 * 集約処理を行い、同一ノードへのリンク数は１本になる。
	 * @param link
	 */
	public void add(TaskLink link){
		TaskLink matched = search(link.getNodeID());
		if(matched != null){
			// When the new link's ID compares equal to or smaller than the held one, the new link
			// is stopped and dropped; only a strictly greater ID replaces the held link, which is
			// stopped first.
			if(link.getLinkID().compareTo(matched.getLinkID()) <= 0){
				link.stop();
				return;
			}
			remove(matched);
		}
		synchronized(links){
			links.add(link);
		}
		ManageNodes.getInstance().publish();
		AppMain.debug("+ 検索リンク追加 <" + link.getGlobalAddr() + ">");
	}
	
	/**
	 * リストからリンクを削除する。
	 * @param link
	 */
	public void remove(TaskLink link){
		// The link is stopped before it leaves the list.
		link.stop();
		synchronized(links){
			links.remove(link);
		}
		ManageNodes.getInstance().publish();
		AppMain.debug("- 検索リンク削除 <" + link.getGlobalAddr() + ">");
	}
}
