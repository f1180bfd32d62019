/*
 * Keeps up to 100 node addresses waiting to be connected, saved as one line per address in a text
 * file. Every ten seconds a background thread walks the list in order and tries to turn each
 * address into a TaskLink until ThreadLinks holds five links; an address leaves this list only
 * once its link is built and handed to ThreadLinks. Addresses come back when ThreadLinks retires a
 * link, so entries move between the two lists. Each change calls publish on ManageNodes so the
 * node table redraws.
 */
package velroza;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import pp4u.AppMain;
import pp4u.InfoNode;
import pp4u.TaskLink;

/**
 * 検索するノードアドレスを保持するクラス（Singletonパターン）
 */
public class ThreadNodes implements Runnable{
	
	private static ThreadNodes instance = null;
	/**
	 * Index 0 is the oldest address and is evicted first when add reaches the cap.
	 */
	private ArrayList<InfoNode> nodes = null;
	private volatile Thread thread = null;
	
	private ThreadNodes(){
		nodes = new ArrayList<InfoNode>();
	}
	
	public synchronized static ThreadNodes getInstance(){
		if(instance == null){
			instance = new ThreadNodes();
		}
		return instance;
	}
	
	public synchronized void load(){
		FileReader fst = null;
		BufferedReader ist = null;
		
		try{
			fst = new FileReader("pp4unode.txt");
			ist = new BufferedReader(fst);
			
			String line = null;
			// Each line is parsed into an InfoNode; add skips addresses already held.
			while((line = ist.readLine()) != null){
				InfoNode info = new InfoNode(line);
				add(info);
			}
		}catch(IOException iex){
			AppMain.debug("X ノードリスト読込失敗");
			AppMain.debug("@ " + iex);
		}finally{
			try{
				// Closing the BufferedReader also closes the FileReader beneath it.
				if(ist != null){
					ist.close();
				}
			}catch(IOException iex){}
		}
	}
	
	public synchronized void dispose(){
		FileWriter fst = null;
		PrintWriter ost = null;
		
		try{
			fst = new FileWriter("pp4unode.txt");
			ost = new PrintWriter(fst);
			
			InfoNode[] arrayNodes = getArray();
			for(InfoNode node : arrayNodes){
				// The toString form is what load later parses back through the InfoNode string
				// constructor.
				String line = node.toString();
				ost.println(line);
			}
		}catch(Exception ex){
			AppMain.debug("X ノードリスト書込失敗");
			AppMain.debug("@ " + ex);
		}finally{
			if(ost != null){
				ost.flush();
				ost.close();
			}
		}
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
			// stop interrupts this thread; an interrupt during the ten-second sleep throws and
			// ends the loop.
			while(!thread.isInterrupted()){
				callbacks();
				Thread.sleep(10000);
			}
		}catch(Exception ex){
		}finally{
			thread = null;
		}
	}
	
	/**
	 * リンクが5本に達するまで、ノードアドレスからリンクを作成する
	 */
	private void callbacks(){
		ThreadLinks manager = ThreadLinks.getInstance();
		InfoNode[] arrayNodes = getArray();
		for(InfoNode node : arrayNodes){
			// The link count is checked before each attempt. Example: with 3 links held, attempts
			// go on until the count reaches 5 or the addresses run out; a failed attempt leaves
			// the count unchanged and the next address is tried.
			if(manager.getSize() >= 5) break;
			move(node);
		}
	}
	
	/**
	 * リストを配列にして返す
	 * @return リストの配列
	 */
	public InfoNode[] getArray(){
		InfoNode[] nodes;
		synchronized(this.nodes){
			nodes = this.nodes.toArray(new InfoNode[0]);
		}
		return nodes;
	}
	
	/**
	 * リストの数を返す
	 * @return リストの数
	 */
	public int getSize(){
		int size;
		synchronized(nodes){
			size = nodes.size();
		}
		return size;
	}
	
	/**
	 * ノードアドレスからリンクを作成する。
	 * 成功した場合はリストから削除する。
	 * @param node ノードアドレス
	 */
	public void move(InfoNode node){
		ThreadLinks manager = ThreadLinks.getInstance();
		try{
			// If building the link throws, the exception is swallowed and the address stays for
			// the next round. A link that ThreadLinks.add rejects as a duplicate still counts as
			// success here, so its address is removed.
			TaskLink link = new TaskLink(node);
			manager.add(link);
			remove(node);
		}catch(Exception ex){}
	}
	
	/**
	 * リストにノードアドレスを追加する。
	 * テーブルモデルに更新を指示する。
	 * @param node ノードアドレス
	 */
	public void add(InfoNode node){
		//既に存在するノードアドレスは追加しない
		synchronized(nodes){
			if(nodes.contains(node)){
				return;
			}
		}
		//ノード追加できるように古いものから削除
		while(getSize() >= 100){
			InfoNode tmp;
			synchronized(nodes){
				tmp = nodes.get(0);
			}
			remove(tmp);
		}
		synchronized(nodes){
			nodes.add(node);
		}
		ManageNodes.getInstance().publish();
		AppMain.debug("+ ノード追加 <" + node + ">");
	}
	
	/**
	 * リストからノードアドレスを削除する。
	 * テーブルモデルに更新を指示する。
	 * @param node ノードアドレス
	 */
	public void remove(InfoNode node){
		synchronized(nodes){
			// Removing an address not in the list leaves it unchanged, but a redraw and log line
			// still follow.
			nodes.remove(node);
		}
		ManageNodes.getInstance().publish();
		AppMain.debug("- ノード削除 <" + node + ">");
	}
}
