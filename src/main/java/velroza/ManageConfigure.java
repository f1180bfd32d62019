/*
 * Keeps the port, DDNS name and upload and download folders in one shared instance, stored as Java
 * properties in pp4uconf.txt in the working folder. load and dispose are synchronized against each
 * other. The getters and setters act on the fields directly.
 */
package velroza;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import pp4u.AppMain;

/**
 * 待受ポート・DDNS名・送受信フォルダの設定を保持するクラス（Singletonパターン）
 */
public class ManageConfigure {
	
	private static ManageConfigure instance = null;
	private int port = 50000;
	private String dynamic = null;
	private File upload = null;
	private File download = null;
	
	private ManageConfigure(){}
	
	public synchronized static ManageConfigure getInstance(){
		if(instance == null){
			instance = new ManageConfigure();
		}
		return instance;
	}
	
	/**
	 * pp4uconf.txtファイルから設定を復元する
	 */
	public synchronized void load(){
		FileInputStream fst = null;
		
		try{
			fst = new FileInputStream("pp4uconf.txt");
			Properties prop = new Properties();
			prop.load(fst);
			
			// A missing port key keeps the current value, which is 50000 unless it was set;
			// dynamic and both folders are replaced, with null when their keys are absent.
			port = Integer.parseInt(prop.getProperty("port", Integer.toString(port)));
			dynamic = prop.getProperty("dynamic");
			String path = prop.getProperty("upload");
			upload = (path == null) ? null : new File(path);
			path = prop.getProperty("download");
			download = (path == null) ? null : new File(path);
		}catch(Exception ex){
			AppMain.debug("X 設定読込失敗");
			AppMain.debug("@ " + ex);
		}finally{
			try{
				if(fst != null){
					fst.close();
				}
			}catch(IOException iex){}
		}
	}
	
	/**
	 * pp4uconf.txtファイルへ設定を書き出す
	 */
	public synchronized void dispose(){
		FileOutputStream fst = null;
		
		try{
			fst = new FileOutputStream("pp4uconf.txt");
			Properties prop = new Properties();
			prop.setProperty("port", Integer.toString(port));
			// Null values are left out of the file, so a later load reads them back as null.
			if(dynamic != null){
				prop.setProperty("dynamic", dynamic);
			}
			if(upload != null){
				prop.setProperty("upload", upload.getPath());
			}
			if(download != null){
				prop.setProperty("download", download.getPath());
			}
			prop.store(fst, null);
		}catch(Exception ex){
			AppMain.debug("X 設定書込失敗");
			AppMain.debug("@ " + ex);
		}finally{
			try{
				if(fst != null){
					fst.close();
				}
			}catch(IOException iex){}
		}
	}
	
	public int getPort(){
		return port;
	}
	
	public void setPort(int port){
		this.port = port;
	}
	
	public String getDynamic(){
		return dynamic;
	}
	
	public void setDynamic(String dynamic){
		this.dynamic = dynamic;
	}
	
	public File getUpload(){
		return upload;
	}
	
	public void setUpload(File upload){
		this.upload = upload;
	}
	
	public File getDownload(){
		return download;
	}
	
	public void setDownload(File download){
		this.download = download;
	}
}
