/*
 * Table model for the node panel, listing waiting node addresses from ThreadNodes followed by
 * active links from ThreadLinks in one four-column table. It also forwards load, dispose, start
 * and stop to those two singletons. ThreadNodes and ThreadLinks call publish after each change so
 * the table redraws.
 */
package velroza;

import javax.swing.table.AbstractTableModel;

import pp4u.InfoNode;
import pp4u.TaskLink;

/**
 * 管理タブに表示する外部ノードアドレスの一覧を表示するクラス
 */
public class ManageNodes extends AbstractTableModel {
	
	private static ManageNodes instance = null;
	private ThreadNodes threadNodes = null;
	private ThreadLinks threadLinks = null;
	
	private ManageNodes(){
		threadNodes = ThreadNodes.getInstance();
		threadLinks = ThreadLinks.getInstance();
	}
	
	public static synchronized ManageNodes getInstance(){
		if(instance == null){
			instance = new ManageNodes();
		}
		return instance;
	}
	
	public synchronized void load(){
		threadNodes.load();
	}
	
	public synchronized void dispose(){
		threadNodes.dispose();
	}
	
	public synchronized void start(){
		threadNodes.start();
		threadLinks.start();
	}
	
	/**
	 * Links are stopped first; when the link thread ends it moves each remaining link's address
	 * back into ThreadNodes.
	 */
	public synchronized void stop(){
		threadLinks.stop();
		threadNodes.stop();
	}
	
	/**
	 * 外部ノードアドレス一覧パネルの更新
	 */
	public void publish(){
		fireTableDataChanged();
	}
	
	public int getRowCount(){
		int numNodes = threadNodes.getSize();
		int numLinks = threadLinks.getSize();
		return numNodes + numLinks;
	}
	
	public int getColumnCount(){
		return 4;
	}
	
	/**
	 * Rows below numNodes come from ThreadNodes and the rest from ThreadLinks; for example, with 3
	 * nodes and 2 links, row 4 maps to link index 1. Sizes and arrays are read separately, so a
	 * list can shrink in between, and the length checks then return null instead of throwing.
	 */
	public Object getValueAt(int rowIndex, int columnIndex){
		Object obj = null;
		int numNodes = threadNodes.getSize();
		int numLinks = threadLinks.getSize();
		if(rowIndex < numNodes){
			InfoNode[] array = threadNodes.getArray();
			if(rowIndex >= array.length) return obj;
			InfoNode node = array[rowIndex];
			switch(columnIndex){
			// Node rows show fixed text in every column except the address.
			case 0: obj = "待機(´・ω・｀)"; break;
			case 1: obj = "未接続"; break;
			case 2: obj = node; break;
			case 3: obj = "未接続"; break;
			}
		}else{
			TaskLink[] array = threadLinks.getArray();
			if(rowIndex - numNodes >= array.length) return obj;
			TaskLink link = array[rowIndex - numNodes];
			switch(columnIndex){
			case 0: obj = "検索リンク(ﾟ∀ﾟ)"; break;
			case 1: 
				if(link.isBehind()){
					obj = "NAT";
				}else{
					obj = "Raw";
				}
				break;
			case 2: obj = link.getGlobalAddr(); break;
			case 3: obj = link.getPriority(); break;
			}
		}
		return obj;
	}
	
	public String getColumnName(int column){
		String str = null;
		switch(column){
		case 0: str = "状態"; break;
		case 1: str = "種別"; break;
		case 2: str = "接続先"; break;
		case 3: str = "優先度"; break;
		}
		return str;
	}
}
