/*
 * Accepts incoming TCP connections on the local node's port and gives each one its own thread,
 * which reads a first PacketPing to decide what the connection is for. Type 1 becomes a TaskLink
 * handed to ThreadLinks, type 2 becomes a TaskUpload handed to ManageTasks, and anything else is
 * closed. start binds and launches the accept loop; stop closes the socket, which ends that loop.
 */
package velroza;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import pp4u.AppMain;
import pp4u.InfoNode;
import pp4u.TaskLink;
import pp4u.TaskUpload;

import evdeza.Packet;
import evdeza.PacketPing;

/**
 * 待ち受けした通信がどんな通信か把握し、各タスクを生成するクラス（Singletonパターン）
 */
public class ManageListener implements Runnable {
	
	private static ManageListener instance = null;
	private volatile ServerSocket listener = null;
	private volatile Thread thread = null;
	
	private ManageListener(){}
	
	public synchronized static ManageListener getInstance(){
		if(instance == null){
			instance = new ManageListener();
		}
		return instance;
	}
	
	/**
	 * On a bind failure the partly built socket is closed through stop and the exception is
	 * rethrown to the caller.
	 */
	public synchronized void start() throws Exception {
		InfoNode localhost = AppMain.getLocalhost();
		try{
			listener = new ServerSocket();
			listener.bind(new InetSocketAddress(localhost.getPort()));
			thread = new Thread(this);
			thread.start();
			AppMain.debug("O 待ち受け開始 <" + localhost.getPort() + ">");
		}catch(Exception ex){
			AppMain.debug("X 待ち受け失敗 <" + localhost.getPort() + ">");
			AppMain.debug("@ " + ex);
			stop();
			throw ex;
		}
	}
	
	public synchronized void stop(){
		try{
			if(listener != null){
				listener.close();
			}
		}catch(Exception ex){}
	}
	
	public void run(){
		try{
			// accept blocks until a connection arrives; closing the socket from stop makes it
			// throw, which ends the loop.
			while(!listener.isClosed()){
				Socket socket = listener.accept();
				new Thread(() -> callbacks(socket)).start();
			}
		}catch(Exception ex){}
		finally{
			thread = null;
			listener = null;
			AppMain.debug("O 待ち受け停止");
		}
	}
	
	private void callbacks(Socket socket){
		try{
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// The filter is set before the first readObject, so it applies to everything this
			// stream deserializes, including what the task later reads.
			in.setObjectInputFilter(Packet.FILTER);
			PacketPing ping = (PacketPing)in.readObject();
			if(ping.getType() == 1){
				ThreadLinks manager = ThreadLinks.getInstance();
				// The open stream goes along with the ping, because a second ObjectInputStream on
				// the same socket would expect a fresh stream header.
				TaskLink link = new TaskLink(socket, in, ping);
				manager.add(link);
			}else if(ping.getType() == 2){
				ManageTasks manager = ManageTasks.getInstance();
				TaskUpload task = new TaskUpload(socket, in, ping);
				manager.add(task);
			}else{
				socket.close();
			}
		}catch(Exception ex){
			try{
				socket.close();
			}catch(IOException iex){
			}finally{
				socket = null;
			}
		}
	}
}
