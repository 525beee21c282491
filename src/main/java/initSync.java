/*
 * Brings a destination folder up to date with a source folder, matching files by path relative to
 * each root. difference lists both trees with allFileinDir, adjusts destination names for the .fes
 * suffix, then decrypts or encrypts each unmatched source file into the destination.
 * plaintextInEncryptDir moves non-.fes files out of the source by copying, then deleting.
 * assignTray is needed before difference finds unmatched files, since the tray message uses it.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class initSync {
	File sourceDir;															//監視資料夾
	File destinDir;															//監視資料夾
	
	boolean sourceDirIsEncrypted;													//來源資料夾存放加密檔案 (.fes)
	
	SysTray tray;
	
	public initSync (String sd, String dd, boolean sourceIsEncrypted) {													//使用者設定sourceDir, destinDir
		sourceDir = new File(sd);
		destinDir = new File(dd);
		sourceDirIsEncrypted = sourceIsEncrypted;
	}
	public void assignTray(SysTray mainTray) {
		this.tray = mainTray;
	}
	public void plaintextInEncryptDir() {		
		List<String> sourceList = new ArrayList<String>(); 
		
		sourceList = allFileinDir(sourceDir, sourceList, sourceDir.getPath());						
		for(int i=0; i<sourceList.size(); i++) {
			// Any name not ending in .fes counts as plaintext; the source file is deleted only if
			// the copy returns without an exception.
			if(! sourceList.get(i).endsWith(".fes")) {
				FileCopy fc = new FileCopy();
				
				try {
					fc.copyFile(sourceDir.getPath() + File.separator + sourceList.get(i), destinDir.getPath() + File.separator + sourceList.get(i));
					
					File df = new File(sourceDir.getPath() + File.separator + sourceList.get(i));
					df.delete();
				}catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void difference() {
		List<String> sourceList = new ArrayList<String>();												//來源資料夾檔案清單
		
		sourceList = allFileinDir(sourceDir, sourceList, sourceDir.getPath());						//搜尋來源資料
		List<String> destinList = new ArrayList<String>();												//目的資料夾檔案清單
		

		destinList = allFileinDir(destinDir, destinList, destinDir.getPath());						//搜尋目的資料夾檔案
		
		
		//比對來源加密後或解密後的檔案名稱
		if(sourceDirIsEncrypted == true) {
			// Appending .fes lets destination "a/x.txt" match source "a/x.txt.fes".
			for(int i=0; i<destinList.size(); i++) {
				destinList.set(i, destinList.get(i) + ".fes");
			}
		}else {
			for(int i=0; i<destinList.size(); i++) {
				// Drops the last four characters, e.g. "a/x.txt.fes" becomes "a/x.txt", so each
				// destination name is expected to end in .fes.
				destinList.set(i, destinList.get(i).substring(0,destinList.get(i).length()-4));
			}
		}

		List<String> difference = new ArrayList<String>();												//比較來源和目的檔案差異
		
		difference.addAll(sourceList);
		// What remains are source files with no counterpart in the destination.
		difference.removeAll(destinList);														
		
		// Nothing is missing, so no tray message is shown.
		if(difference.size() == 0) {
			return;
		}
		
		
		AESencryption aes = new AESencryption();
		
		
		if(sourceDirIsEncrypted == true) {
			tray.displayMsgInfo("比對偵測: 資料夾 " + sourceDir + " 有" + difference.size() + "個未備份檔案! 開始備份中...");
			
			for(int i=0; i<difference.size(); i++) {
				// The output path drops .fes: "a/x.txt.fes" is written as "a/x.txt".
				aes.assignFile( sourceDir.getPath() + File.separator + difference.get(i), destinDir.getPath() + File.separator + difference.get(i).substring(0,difference.get(i).length()-4));
				
				try {
					aes.decryptFile();
				}catch(Exception e) {
					e.printStackTrace();
				}				
			}
		}else {
			tray.displayMsgInfo("比對偵測: 資料夾 " + sourceDir + " 有" + difference.size() + "個未加密檔案! 開始加密中...");
			
			for(int i=0; i<difference.size(); i++) {
				aes.assignFile( sourceDir.getPath() + File.separator + difference.get(i), destinDir.getPath() + File.separator + difference.get(i) + ".fes");
				
				try {
					aes.encryptFile();
				}catch(Exception e) {
					e.printStackTrace();
				}				
			}

		}
	}
	
	/**
	 * Recursion shares one fileList, and initPath stays the top root, so names keep their
	 * subfolder part.
	 */
	public List<String> allFileinDir(File targetDir, List<String> fileList, String initPath) {		//遞迴

		File[] fileCollection = targetDir.listFiles();									//獲取該層的清單資料
		if(fileCollection == null) {													//資料夾不存在或無法讀取
			return fileList;
		}
		
		for(int i=0; i<fileCollection.length; i++) {										//目標層的所有檔案
			if(fileCollection[i].isDirectory()) {											//若存在子資料夾，繼續深入該子資料夾
				allFileinDir(fileCollection[i], fileList, initPath);
			}else {
				// With root "C:\src", "C:\src\a\b.txt" becomes "a\b.txt".
				String result = fileCollection[i].getPath().substring(initPath.length()+1);
				fileList.add(result);
			}
		}
		
		return fileList;
	}
	
}
