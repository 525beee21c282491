/*
 * Starts the program: it extracts and loads the native JNotify library for the running OS, builds
 * the tray, makes sure an autostart registry entry exists, then gets the watched source folder and
 * the backup folder from a dialog or from the one-line pathInfo.txt. On first start it also
 * collects encryption details and hands the file path and email to KeyEmail. It then syncs the two
 * folders in both directions and finally registers a JNotify watch on each folder, whose listener
 * targets the opposite folder. The static sourceDir and destinDir hold the chosen pair.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;

public class Main {
	/**
	 * Folder for the program's own files: the chooser's default directory plus SecDropbox and a
	 * trailing separator, so callers append file names directly, as in
	 * DefaultFolder+"pathInfo.txt".
	 */
	public static final String DefaultFolder = new JFileChooser().getFileSystemView().getDefaultDirectory().toString()+File.separator+"SecDropbox"+File.separator;
	public static String sourceDir;
	public static String destinDir;
	
	public static void main(String[] args) {
		try {
			// The native library must be loaded before the addWatch calls at the end of main; an
			// IOException here is only printed and startup continues.
			loadJNotifyApi();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// 建立SysTray；且須在最前面
		SysTray tray = new SysTray();
		try {
			tray.SysTrayCreate();
		} catch (Exception e) {
			System.out.println("Fail to Create System Tray!");
			e.printStackTrace();
		}
		
		// 查看註冊表是否有本程式開機自動執行，沒有則創建
		boolean inReg = false;
		RegKeyManager rkm = new RegKeyManager();
		try {
			// If the query throws, inReg stays false and the startup batch is run as if the value
			// were missing.
			inReg = rkm.query("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "SecureDropbox");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		
		if(inReg == false){
			StartUp su = new StartUp();
			su.runBat();
		}
		
		// 關於監測來源與備份目錄的路徑
		File pathInfo = new File(DefaultFolder+"pathInfo.txt");
		String[] dirPath = new String[2];
		
		if(!pathInfo.exists()){ // 如果路徑資料不存在
			// 檢查 <userfolder>\SecDropbox 目錄
			if(!pathInfo.getParentFile().exists())
				pathInfo.getParentFile().mkdirs();
			
			// The Window constructor blocks this thread until the user confirms valid paths, or
			// the cancel button ends the process, so returnDirPath reads already confirmed fields.
			Window w = new Window();
			dirPath = w.returnDirPath() ;
		}
		else{ // 如果路徑資料存在
			FileReader fr = null;
			BufferedReader br = null;
			try{
				fr = new FileReader(pathInfo);
				br = new BufferedReader(fr);
				// The file holds one line of the form source;destination, e.g. C:\a;D:\b splits
				// into dirPath[0]=C:\a and dirPath[1]=D:\b.
				String twoPath = br.readLine(); // 讀取一行兩個路徑
				dirPath = twoPath.split(";");
				fr.close();
				br.close();
				System.out.println("讀取路徑成功!");
			}
			catch(FileNotFoundException ex){
				System.out.println(ex.getMessage());
			}
			catch (IOException ioe) {
				System.out.println(ioe.getMessage());
			}
		}
		
		sourceDir = dirPath[0]; // 設定到 Main 爸的變數
		destinDir = dirPath[1]; // 設定到 Main 爸的變數
		
		File checkDestinExist = new File(destinDir);		
		// mkdirs also creates any missing parent folders; a failure is only reported and startup
		// continues.
		if (!checkDestinExist.exists() && !checkDestinExist.isDirectory()) {
				boolean success = checkDestinExist.mkdirs();
			    if (success) {
			      System.out.print("目錄["+destinDir+"]成功建立。\n");
			    } else {
			      System.out.print("目錄["+destinDir+"]建立失敗。\n");
			    }
		}
		else System.out.print("目錄已存在!開始進行同步處理...\n");
		tray.setDir(sourceDir, destinDir);
		
		// email 加密之編碼密碼
		File encryptInfo = new File(DefaultFolder+"encryptInfo.txt");
		
		// Runs only on first start, when encryptInfo.txt is absent; later starts skip the
		// encryption dialog and the key backup.
		if(!encryptInfo.exists()){ // 如果加密資料不存在
			// 檢查 <userfolder>\SecDropbox目錄
			if(!encryptInfo.getParentFile().exists())
				encryptInfo.getParentFile().mkdirs();
			
			// 建立需求介面
			EncryptOptionWindow eow = new EncryptOptionWindow();
			try{
				encryptInfo.createNewFile();
			}
			catch(IOException ioe){
				System.out.println(ioe.getMessage());
			}
			// 將編碼與密碼存至 encryptInfo
			eow.storeEandP(encryptInfo);
			eow.keyBackup(sourceDir + File.separator);
			
			// 將 encryptInfo 路徑與 email 交給 KeyEmail
			KeyEmail ke = new KeyEmail();
			ke.initKeyEmail(encryptInfo.getPath(), eow.returnEmail());
			
		}
		

		/*
		 * 初始同步：檔案與資料夾操作與更新
		 */
		initSync initSyncSourceDir = new initSync(sourceDir, destinDir, true);
		// Initial sync runs source-to-backup first, then the reverse with the flag false; only the
		// source-side pass calls plaintextInEncryptDir.
		initSyncSourceDir.assignTray(tray);
		initSyncSourceDir.plaintextInEncryptDir();
		initSyncSourceDir.difference(); 
		
		initSync initSyncDestinDir = new initSync(destinDir, sourceDir, false);
		initSyncDestinDir.assignTray(tray);
		initSyncDestinDir.difference();
		
		
		
		/**
		 * 掛載事件處理函式
		 * 1 : ListenerOfSourceDir 用來監聽 監控 Dir 的動作
		 * 2 : ListenerOfDestinDir 用來監聽 版本控制 Dir 的動作
		 */

		// 設定 ListenerOfSourceDir 的 destinDir 對象
		ListenerOfSourceDir listenerOfSourceDir = new ListenerOfSourceDir();
		listenerOfSourceDir.setTargetDir(destinDir);
		listenerOfSourceDir.assignTray(tray);
		
		// 設定 ListenerOfDestinDir 的 sourceDir 對象
		ListenerOfDestinDir listenerOfDestinDir = new ListenerOfDestinDir();
		listenerOfDestinDir.setTargetDir(sourceDir);
		listenerOfDestinDir.assignTray(tray);

		
		// JNotify 所需參數
		int maskS = JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED | JNotify.FILE_RENAMED;
		int maskD = JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED | JNotify.FILE_RENAMED;
		// With subtree watching on, events from nested folders reach the listeners as well.
		boolean watchSubtree = true;
		
		// add actual watch 監聽、註冊，即掛載...等等各種用詞
		try {
			// Watches are added only after both initial sync passes have run, so changes those
			// passes make happen before any listener is attached; each failure is printed and the
			// other watch is still tried.
			JNotify.addWatch(sourceDir, maskS, watchSubtree, listenerOfSourceDir);
		} catch (JNotifyException e) {
			e.printStackTrace();
		}
		try {
			JNotify.addWatch(destinDir, maskD, watchSubtree, listenerOfDestinDir);
		} catch (JNotifyException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Picks the library file name from os.name and the JVM data model, copies that resource into a
	 * new temp directory and loads it with System.load. The checks run windows, then linux, then
	 * mac, and a later match overwrites an earlier name.
	 */
	private static synchronized void loadJNotifyApi() throws IOException{
		
		String libFullName = "";
		
		// windows
		if ( System.getProperty("os.name").toLowerCase().indexOf("win") != -1 ){
			
			if (System.getProperty("sun.arch.data.model").equals("32")){
				
				libFullName = "jnotify.dll";
			}
			else{
				
				libFullName = "jnotify_64bit.dll";
			}
		}
		
		
		
		// linux
		if ( System.getProperty("os.name").toLowerCase().indexOf("lin") != -1 ){
			
			if (System.getProperty("sun.arch.data.model").equals("32")){
				
				libFullName = "libjnotify.so";
			}
			else{
				
				libFullName = "libjnotify_64.so";
			}
		}

		
				
		// mac
		if ( System.getProperty("os.name").toLowerCase().indexOf("mac") != -1 ){
			
			libFullName = "libjnotify.jnilib";			
		}

		
		File nativeTempDir = Files.createTempDirectory("jnotify").toFile();
		// deleteOnExit removes paths in reverse order of registration, so the library file
		// registered next is deleted before this directory, which can only be removed once empty.
		nativeTempDir.deleteOnExit();
		InputStream in = null;
		BufferedInputStream reader = null;
		FileOutputStream writer = null;
		File extractedLibFile = new File (nativeTempDir, libFullName);
		extractedLibFile.deleteOnExit();

		if (!extractedLibFile.exists ()){
			try{
				in = Main.class.getResourceAsStream ("JNotify_Api" + File.separator + libFullName);
				
				// Falls back to the bare file name, which for a class in the default package
				// resolves at the classpath root.
				if (in == null){
					in = Main.class.getResourceAsStream (libFullName);
				}
				
				reader = new BufferedInputStream (in);
				writer = new FileOutputStream (extractedLibFile);
			
				byte[] buffer = new byte [1024];
				int read;
			
				// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
				// loop.
				while ((read = reader.read (buffer)) > 0){				
					writer.write (buffer, 0, read);			
				}
			
			}catch (IOException e){
				e.printStackTrace ();
			}finally{
				if (in != null)
					in.close ();
				if (writer != null)
					writer.close ();
			}
		}
		
		System.out.println (extractedLibFile.toString ());
		System.load (extractedLibFile.toString ());
	}

}
