/*
 * Creates, only when missing, a batch file in the program folder that adds a SecureDropbox Run
 * value pointing at SecureDropbox.exe in the working directory, then executes it; constructing the
 * object already runs it once.
 */
import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JOptionPane;

public class StartUp {
	
	File startup = null;
		
	public StartUp(){
		startup  = new File(Main.DefaultFolder+"Startup.bat");
		
		if (!startup.exists()){
			if(!startup.getParentFile().exists())
				startup.getParentFile().mkdirs();
			BufferedWriter bufWriter = null;
			try {
				startup.createNewFile();
				startup.setExecutable(true);
				// create buffered writer
				bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(startup, true)));
				// write
				String path = System.getProperty("user.dir") + "\\SecureDropbox.exe";
				// /f overwrites an existing value without prompting, and the CRLF ends the reg
				// line before the final pause line.
				bufWriter.write("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"SecureDropbox\" /d \""+ path +"\" /f" + "\r\n" + "pause");
				System.out.println("已建立Startup.bat檔!");
				bufWriter.close(); // remember to close the BufferedWriter
			} catch (FileNotFoundException fnfe) {
				System.out.println("StartUp.txt does Not found!");
				startup.delete(); // 不留下空的批次檔，下次啟動時重新建立
			} catch (IOException ioe) {
				System.out.println("StartUp.txt CANNOT write in!");
				startup.delete(); // 不留下空的批次檔，下次啟動時重新建立
			}
		}
		
		runBat();
	}
	
	public void runBat(){
		try{
			Runtime rt = Runtime.getRuntime();
			// pass the path as one argument so spaces in it are kept
			rt.exec(new String[] { startup.getAbsolutePath() }).getOutputStream().close(); // 關閉輸入，批次檔最後的 pause 不再等待按鍵
		}
		catch(Exception e){
			e.printStackTrace();
			// Any failure to start the batch shows a warning asking the user to run as
			// administrator.
			JOptionPane.showMessageDialog(new Frame(), "無法設定開機時啟動，請確定您為系統管理者!(錯誤代碼:001)", "警告訊息", JOptionPane.WARNING_MESSAGE);
		}
	}

}
