/*
 * Saves a source and destination folder pair as one semicolon-joined line in pathInfo.txt under
 * Main.DefaultFolder, then reads them back. readSourceDir must run before readDestinDir, which
 * only indexes the dirPath array that readSourceDir fills.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

/*儲存存取位置*/
public class DirPathStore {
	String[] dirPath;	//存取位置陣列
	
	/** 產生路徑存取資訊檔 */
	public void createTxt(String sourceDir, String destinDir) { // sourceDir：指定資料夾  destinDir：目的地資料夾
		File pathInfo = new File(Main.DefaultFolder + "pathInfo.txt");
		// The stream below opens in append mode, so deleting first leaves only the latest pair in
		// the file.
		if(pathInfo.exists()){
			pathInfo.delete();
		}
		try {
			pathInfo.createNewFile();
			BufferedWriter bufWriter = null;
			bufWriter = new BufferedWriter(
		                new OutputStreamWriter(new FileOutputStream
		                (pathInfo, true)));
			bufWriter.write(sourceDir + ";" + destinDir);
			System.out.println("路徑資訊存入pathInfo.txt檔");
			bufWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** 讀出來源路徑資料 */
	public String readSourceDir(){
		// If reading throws, this fresh array of two nulls stays, so both read methods return
		// null.
		dirPath = new String[2];
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(Main.DefaultFolder + "pathInfo.txt");
			br = new BufferedReader(fr);
			// For example, "C:\a;D:\b" splits into "C:\a" and "D:\b".
			dirPath = br.readLine().split(";"); //分割兩個存取路徑
			fr.close();
			br.close();
		}catch (IOException ex) {
			System.out.println(ex.getMessage());
		}
		return dirPath[0];
	}
	
	/** 讀出目的地存取路徑資料 */
	public String readDestinDir(){
		return dirPath[1];
	}
}
