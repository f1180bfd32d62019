/*
 * Keeps one shared list of file keys, both keys for the local upload folder and keys learned from
 * other nodes, capped at 1000 entries with the oldest dropped first. load and dispose move local
 * keys to and from a serialized file. start runs a one-off background scan that reconciles local
 * keys with the upload folder in three passes: add, remove, then refresh. Every change goes
 * through add or remove, which lock the list and then ask the search view to redraw, while readers
 * loop over a snapshot array from getArray instead of holding the lock.
 */
package velroza;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import pp4u.AppMain;
import pp4u.BoxMain;
import pp4u.InfoKey;
import pp4u.InfoNode;

/**
 * 他ノード経由のキーを保持するクラス
 * ローカルノード経由のキーも保持する（Singletonパターン）
 */
public class ManageKeys implements Runnable{
	
	private static ManageKeys instance = null;
	/**
	 * Insertion order matters: index 0 is the oldest key and is evicted first when add reaches the
	 * cap. Access is guarded by synchronizing on this list object.
	 */
	private ArrayList<InfoKey> keys;
	/**
	 * Non-null while a scan runs; run clears it in its finally block so a later start can launch a
	 * new scan.
	 */
	private volatile Thread thread = null;
	
	private ManageKeys(){
		keys = new ArrayList<InfoKey>();
	}
	
	public synchronized static ManageKeys getInstance(){
		if(instance == null){
			instance = new ManageKeys();
		}
		return instance;
	}
	
	/**
	 * pp4ukey.dbファイルからキーを復元する
	 */
	public synchronized void load(){
		FileInputStream fst = null;
		ObjectInputStream ist = null;
		
		try{
			fst = new FileInputStream("pp4ukey.db");
			ist = new ObjectInputStream(fst);
			
			Object obj = null;
			// Objects are read until the stream ends, and the EOFException that follows is the
			// normal exit, swallowed below. add skips keys already held, so loading twice adds no
			// duplicates.
			while((obj = ist.readObject()) != null){
				add((InfoKey)obj);
			}
		}catch(EOFException eex){}
		catch(Exception ex){
			AppMain.debug("X キーリスト読込失敗");
			AppMain.debug("@ " + ex);
		}finally{
			try{
				// Closing the object stream also closes the file stream beneath it, so the file
				// stream is closed directly only when wrapping it failed.
				if(ist != null){
					ist.close();
				}else if(fst != null){
					fst.close();
				}
			}catch(IOException iex){}
		}
	}
	
	/**
	 * pp4ukey.dbファイルへキーを書き出す
	 */
	public synchronized void dispose(){
		FileOutputStream fst = null;
		ObjectOutputStream ost = null;
		
		try{
			fst = new FileOutputStream("pp4ukey.db");
			ost = new ObjectOutputStream(fst);
			
			InfoKey[] arrayKeys = getArray();
			for(InfoKey key : arrayKeys){
				// Only local keys are written, so keys learned from other nodes are not persisted.
				if(key.isLocalKey()){
					ost.writeObject(key);
				}
			}
		}catch(Exception ex){
			AppMain.debug("X キーリスト書込失敗");
			AppMain.debug("@ " + ex);
		}finally{
			try{
				if(ost != null){
					ost.flush();
					ost.close();
				}
			}catch(IOException iex){}
		}
	}
	
	/**
	 * A scan is launched only if none is running; calling start during a scan does nothing.
	 */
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
		// Keys from other nodes are dropped here, leaving only the local keys, which are the ones
		// dispose writes.
		InfoKey[] arrayKeys = getArray();
		for(InfoKey key: arrayKeys){
			if(!key.isLocalKey()){
				remove(key);
			}
		}
	}
	
	/**
	 * アップロードフォルダを走査し、ローカルノード経由のキーを追加・削除・更新する
	 */
	public void run(){
		// The scan flag is raised in BoxMain before the folder is read, and the finally block
		// lowers it whether the scan succeeds or fails.
		BoxMain.getInstance().setScan(true);
		BoxMain.getInstance().applyState();
		List<InfoKey> listKeys = null;
		try{
			//ファイル一覧取得
			File directory = ManageConfigure.getInstance().getUpload();
			// Only regular files are listed; subfolders are skipped.
			File[] arrayFiles = directory.listFiles(new FilenameFilter(){
 				public boolean accept(File path, String name){
					return new File(path + File.separator + name).isFile();
				}
			});
			
			//キーを追加
			listKeys = searchLocal("");
			for(File file : arrayFiles){
				boolean flag = true;
				for(InfoKey key : listKeys){
					if(key.getFilename().equals(file.getName())){
						flag = false;
					}
				}
				if(flag){
					add(new InfoKey(file));
				}
			}
			
			//キーを削除
			listKeys = searchLocal("");
			for(InfoKey key : listKeys){
				boolean flag = true;
				for(File file : arrayFiles){
					if(file.getName().equals(key.getFilename())){
						flag = false;
					}
				}
				// A local key whose filename is no longer in the folder is removed.
				if(flag){
					remove(key);
				}
			}
			
			//キーを更新
			listKeys = searchLocal("");
			InfoNode localhost = AppMain.getLocalhost();
			for(InfoKey key : listKeys){
				File file = new File(key.getUploadPath());
				// A changed modification time replaces the key at the same index, keeping its
				// place in the eviction order; this bypasses add and remove, so no redraw is
				// requested. An unchanged file whose key names another node is pointed back at the
				// local node.
				if(key.getModified() != file.lastModified()){
					synchronized(keys){
						int index = keys.indexOf(key);
						if(index >= 0){
							keys.set(index, new InfoKey(file));
						}
					}
				}else if(!key.getNode().equals(localhost)){
					key.setNode(localhost);
				}
			}
			AppMain.debug("O スキャン成功");
		}catch(Exception ex){
			AppMain.debug("X スキャン失敗");
			AppMain.debug("@ " + ex);
		}finally{
			// Clearing the reference lets start launch another scan.
			thread = null;
			BoxMain.getInstance().setScan(false);
			BoxMain.getInstance().applyState();
		}
	}
	
	/**
	 * ローカルノード経由のキーから条件に該当するものを検索する
	 * @param word 検索条件
	 * @return 条件に一致したキーのリスト
	 */
	public List<InfoKey> searchLocal(String word){
		InfoKey[] arrayKeys = getArray();
		ArrayList<InfoKey> list = new ArrayList<InfoKey>();
		for(InfoKey key : arrayKeys){
			if(key.isLocalKey() && key.matches(word)){
				list.add(key);
			}
		}
		return list;
	}
	
	/**
	 * 全キーから条件に該当するものを検索する
	 * @param word 検索条件
	 * @return 条件に一致したキーのリスト
	 */
	public List<InfoKey> searchAll(String word){
		InfoKey[] arrayKeys = getArray();
		ArrayList<InfoKey> list = new ArrayList<InfoKey>();
		for(InfoKey key : arrayKeys){
			if(key.matches(word)){
				list.add(key);
			}
		}
		return list;
	}
	
	/**
	 * キーを配列にして返す
	 * @return キーの配列
	 */
	private InfoKey[] getArray(){
		InfoKey[] keys;
		synchronized(this.keys){
			// Copying under the lock gives callers an array they can loop over while other threads
			// add or remove keys.
			keys = this.keys.toArray(new InfoKey[0]);
		}
		return keys;
	}
	
	/**
	 * キーの数を返す
	 * @return キーの数
	 */
	public int getSize(){
		int size;
		synchronized(keys){
			size = keys.size();
		}
		return size;
	}
	
	public void add(InfoKey key){
		//既に存在するキーは追加しない
		synchronized(keys){
			// Duplicates are detected with InfoKey.equals through contains.
			if(keys.contains(key)){
				return;
			}
		}
		//キー追加できるように古いものから削除
		while(getSize() >= 1000){
			InfoKey tmp;
			synchronized(keys){
				tmp = keys.get(0);
			}
			remove(tmp);
		}
		synchronized(keys){
			keys.add(key);
		}
		// Each added key triggers a redraw of the search view.
		ManageSearch.getInstance().publish();
		AppMain.debug("+ キー追加 <" + key.getFilename() + ">");
	}
	
	public void remove(InfoKey key){
		synchronized(keys){
			keys.remove(key);
		}
		ManageSearch.getInstance().publish();
		AppMain.debug("- キー削除 <" + key.getFilename() + ">");
	}
}
