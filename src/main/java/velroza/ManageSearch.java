/*
 * Table model of the search results. It remembers the last word, rebuilds its rows from
 * ManageKeys.searchAll on every publish, and sends the word to linked nodes. Each publish replaces
 * the whole list.
 */
package velroza;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import pp4u.AppMain;
import pp4u.InfoKey;

import evdeza.PacketQuery;

/**
 * 検索結果の一覧を表示するクラス（Singletonパターン）
 * 他ノードから届いたキーも、条件に一致すれば届いた時点で表示する
 */
public class ManageSearch extends AbstractTableModel {
	
	private static ManageSearch instance = null;
	private volatile String word = null;
	private volatile List<InfoKey> results = new ArrayList<InfoKey>();
	
	private ManageSearch(){}
	
	public static synchronized ManageSearch getInstance(){
		if(instance == null){
			instance = new ManageSearch();
		}
		return instance;
	}
	
	/**
	 * 保持しているキーを表示し、全リンクへ検索パケットを送る
	 * @param word 検索条件
	 */
	public void search(String word){
		this.word = word;
		// Local results are shown before the query goes out, so they appear even if sending fails.
		publish();
		try{
			PacketQuery query = new PacketQuery(word);
			// The path starts with this node's ID, since a PacketFound is sent back along the
			// query's path.
			query.push(AppMain.getNodeID());
			ThreadLinks.getInstance().broadcast(query, null);
		}catch(IOException iex){
			AppMain.debug("X 検索送信失敗");
			AppMain.debug("@ " + iex);
		}
	}
	
	/**
	 * 検索結果パネルの更新
	 */
	public void publish(){
		// Before any search the word is null, so the rows stay as they are but a refresh is still
		// fired.
		if(word != null){
			results = ManageKeys.getInstance().searchAll(word);
		}
		fireTableDataChanged();
	}
	
	public InfoKey getKey(int index){
		return results.get(index);
	}
	
	public int getRowCount(){
		return results.size();
	}
	
	public int getColumnCount(){
		return 3;
	}
	
	public Object getValueAt(int rowIndex, int columnIndex){
		Object obj = null;
		// The list is read once into a local because publish may replace it; a row past its end
		// yields null rather than an exception.
		List<InfoKey> list = results;
		if(rowIndex >= list.size()) return obj;
		InfoKey key = list.get(rowIndex);
		switch(columnIndex){
		case 0: obj = key.getFilename(); break;
		case 1: obj = key.getSize(); break;
		case 2: obj = key.getNode(); break;
		}
		return obj;
	}
	
	public String getColumnName(int column){
		String str = null;
		switch(column){
		case 0: str = "ファイル名"; break;
		case 1: str = "サイズ"; break;
		case 2: str = "接続先"; break;
		}
		return str;
	}
}
