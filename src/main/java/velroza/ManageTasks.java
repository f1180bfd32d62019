/*
 * Holds the running transfer tasks and serves them as a four-column table. load starts a thread
 * that once a second drops tasks whose isAlive is false and tells the table to redraw. dispose
 * interrupts that thread and stops and removes every task. ManageListener adds upload tasks when
 * such a connection arrives.
 */
package velroza;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import pp4u.AppMain;
import pp4u.TaskAbstract;

/**
 * タスクの一覧を保持するクラス（Singletonパターン）
 */
public class ManageTasks extends AbstractTableModel implements Runnable {
	
	static ManageTasks instance = null;
	private ArrayList<TaskAbstract> tasks = null;
	private volatile Thread thread = null;
	
	private ManageTasks(){
		tasks = new ArrayList<TaskAbstract>();
	}
	
	public static synchronized ManageTasks getInstance(){
		if(instance == null){
			instance = new ManageTasks();
		}
		return instance;
	}
	
	public synchronized void load(){
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public synchronized void dispose(){
		if(thread != null){
			thread.interrupt();
			TaskAbstract[] arrayTasks = getArray();
			for(TaskAbstract task : arrayTasks){
				remove(task);
			}
		}
	}
	
	public void run(){
		try{
			// An interrupt during sleep throws and exits the loop, and the finally block clears
			// thread so load can start it again.
			while(!thread.isInterrupted()){
				callbacks();
				fireTableDataChanged();
				Thread.sleep(1000);
			}
		}catch(Exception ex){
		}finally{
			thread = null;
		}
	}
	
	private void callbacks(){
		// Tasks are checked on a snapshot, so removing one does not disturb the loop.
		TaskAbstract[] arrayTasks = getArray();
		for(TaskAbstract task : arrayTasks){
			//終了しているタスクは管理リストから削除
			if(!task.isAlive()){
				remove(task);
			}
		}
	}
	
	public TaskAbstract getTask(int index){
		synchronized(tasks){
			return tasks.get(index);
		}
	}
	
	public TaskAbstract[] getArray(){
		synchronized(tasks){
			return tasks.toArray(new TaskAbstract[0]);
		}
	}
	
	public void add(TaskAbstract task){
		synchronized(tasks){
			if(tasks.contains(task)){
				return;
			}
			tasks.add(task);
		}
		AppMain.debug("O タスク追加");
	}
	
	public void remove(TaskAbstract task){
		// The task is stopped before it leaves the list, so removal also ends its work.
		task.stop();
		synchronized(tasks){
			tasks.remove(task);
		}
		AppMain.debug("X タスク削除");
	}

	public int getColumnCount() {
		return 4;
	}

	public String getColumnName(int column) {
		String ret = null;
		switch(column){
		case 0: ret = "種別"; break;
		case 1: ret = "ファイル名"; break;
		case 2: ret = "接続先"; break;
		case 3: ret = "ステータス"; break;
		}
		return ret;
	}

	public int getRowCount() {
		synchronized(tasks){
			return tasks.size();
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Object obj = null;
		TaskAbstract task = null;
		synchronized(tasks){
			// The size check and the read run under one lock, so a row past the end yields null
			// rather than an exception; getTask takes the same lock again, which Java allows for
			// the holding thread.
			if(rowIndex >= tasks.size()) return null;
			task = getTask(rowIndex);
		}
		switch(columnIndex){
		case 0: obj = task.getType(); break;
		case 1: obj = task.getFilename(); break;
		case 2: obj = task.getNode(); break;
		case 3: obj = task.getStatus(); break;
		}
		return obj;
	}

}
