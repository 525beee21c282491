/*
 * Mirrors a watched source folder into targetDir as JNotify reports changes: .fes files are
 * decrypted into targetDir under their name without the suffix, while other files are copied to
 * targetDir, encrypted beside themselves as name.fes, and then deleted from the source. Renames
 * and new directories are repeated in targetDir, and deletions remove a target directory or the
 * plaintext of a deleted .fes. fileModified and fileCreated record each handled file in the static
 * lastHandled pair and check it, together with ListenerOfDestinDir.lastHandled, to skip repeated
 * and echoed events. setTargetDir and assignTray must run before events arrive, since target paths
 * are built from targetDir and success messages go through tray.
 */
import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.contentobjects.jnotify.JNotifyListener;

public class ListenerOfSourceDir implements JNotifyListener {
	/**
	 * Ends with File.separator once setTargetDir has run, so target paths are formed by appending
	 * a relative name directly.
	 */
	String targetDir;
	SysTray tray;
	/**
	 * Holds the name and the lastModified millis (as a decimal string) of the last source file
	 * this listener acted on. Being static and public, it is shared by every instance and readable
	 * from other classes.
	 */
	public static String[] lastHandled = { "", "" };
	/**
	 * A file that keeps failing costs at most five attempts per loop; with the 2-second sleep
	 * before each copy attempt, a failing copy takes about 10 seconds before the loop gives up
	 * silently.
	 */
	public static final int MAX_TRIES = 5; // 存取拒絕時最多重試的次數，之後留待下次系統啟動時同步

	/**
	 * Success paths call tray.displayMsgInfo without a null check, so this must be set first.
	 */
	public void assignTray(SysTray mainTray) {
		this.tray = mainTray;
	}

	/**
	 * For example, destinPath /plain and event name a/b.txt later give /plain/a/b.txt.
	 */
	public void setTargetDir(String destinPath) {
		targetDir = destinPath + File.separator;
	}

	/**
	 * Repeats a source rename inside targetDir. Directory names map one to one, while file names
	 * pass through NameFromEtoP, so renaming x.fes to y.fes renames target x to y. When the old
	 * target is missing or renameTo fails, it logs and returns, and the tray is notified only on
	 * success.
	 */
	public void fileRenamed(int wd, String rootPath, String oldName,
			String newName) {
		System.out.println("SourceDir Remamed: " + oldName + "->" + newName);
		File renamedFile = new File(rootPath + File.separator + newName);
		// Decided from the new name, because the old path no longer exists after the rename.
		if (renamedFile.isDirectory()) {
			File oldNameFile = new File(targetDir + oldName);
			if (!oldNameFile.exists()) {
				System.out.println(oldNameFile.getAbsolutePath()+" 資料夾不存在，更名失敗");
				return;
			}
			File newNameFile = new File(targetDir + newName);
			if (!oldNameFile.renameTo(newNameFile)) {
				System.out.println(oldNameFile.getAbsolutePath()+" 資料夾更名失敗");
				return;
			}
			System.out.println(oldNameFile.getAbsolutePath() + " 資料夾更名成 "
					+ newNameFile.getAbsolutePath());
			tray.displayMsgInfo("同步偵測: 資料夾 \"" + oldName + "\" 更名成 \""
					+ newName + "\"");
		} else {
			File oldNameFile = new File(targetDir + NameFromEtoP(oldName));
			if (!oldNameFile.exists()) {
				System.out.println(oldNameFile.getAbsolutePath()+" 檔案不存在，更名失敗");
				return;
			}
			File newNameFile = new File(targetDir + NameFromEtoP(newName));
			if (!oldNameFile.renameTo(newNameFile)) {
				System.out.println(oldNameFile.getAbsolutePath()+" 檔案更名失敗");
				return;
			}
			System.out.println(oldNameFile.getAbsolutePath() + " 檔案更名成 "
					+ newNameFile.getAbsolutePath());
			tray.displayMsgInfo("同步偵測: 檔案 \"" + oldName + "\" 更名成 \""
					+ newName + "\"");
		}
	}

	/**
	 * Filters out noise and repeats, then hands the file to justifyFile, which decrypts or copies
	 * and encrypts it.
	 */
	public void fileModified(int wd, String rootPath, String name) {
		System.out.println("SourceDir Modified: " + name);
		if (dropboxCacheCheck(name)) {
			System.out.println("dropbox.cache: " + name);
			return;
		}
		File sourceFile = new File(rootPath + File.separator + name);
		// Also catches the plain source that justifyFile has already deleted, since a later modify
		// event then finds no file.
		if (!sourceFile.isFile()) { // 資料夾，或已被處理刪除的檔案
			return;
		}
		Date sourceTime = new Date(sourceFile.lastModified());
		
		// If ListenerOfDestinDir last handled this file's plaintext name with this exact
		// timestamp, the change is treated as one copied over from the target side, as the log
		// says, and is not mirrored back.
		if(ListenerOfDestinDir.lastHandled[0].equals(NameFromEtoP(name)) && ListenerOfDestinDir.lastHandled[1].equals(String.valueOf(sourceTime.getTime()))){
			System.out.println(name+" 檔案是由 "+targetDir+" 資料夾複製過來的!");
			return;
		}
		// One save can raise several modify events, and the same name with the same timestamp is
		// processed only once.
		if (lastHandled[0].equals(name) && lastHandled[1].equals(String.valueOf(sourceTime.getTime()))) {
			System.out.println("重複讀取!");
			return;
		}

		// A .fes whose timestamp is a second or more old is ignored. The .fes written by
		// justifyFile is given its plaintext's older timestamp, and the copy step alone sleeps
		// 2000 ms first, so now minus that time is at least 2000 and its own modify event stops
		// here.
		if (new Date().getTime() - sourceTime.getTime() >= 1000) { // 一秒內的修改才算目前時間
			System.out.println("No current time!");
			if (name.length() > 4
					&& name.substring(name.length() - 4).equals(".fes")) {// 判斷是否為加密檔
				System.out.println("And " + name + " is a ciphertext file");
				return;
			}
		}
		// Recorded before the slow work in justifyFile, so a later event for the same name and
		// timestamp is dropped by the check above.
		lastHandled[0] = name; lastHandled[1] = String.valueOf(sourceTime.getTime());
		justifyFile(name, sourceFile, rootPath);
	}

	public void fileDeleted(int wd, String rootPath, String name) {
		System.out.println("SourceDir Deleted: " + name);
		if (dropboxCacheCheck(name)) {
			return;
		}
		// The name is tried unchanged as a directory and, in its plaintext form, as a file.
		File checkForDir = new File(targetDir + File.separator + name);
		File checkForFile = new File(targetDir + File.separator + NameFromEtoP(name));
		if (checkForDir.exists() && checkForDir.isDirectory()) { // 刪除資料夾
			deleteAllFloder(checkForDir);
			tray.displayMsgInfo("同步偵測: 資料夾 \""
					+ checkForDir.getAbsolutePath() + "\" 刪除成功!");
		}
		// Only deletions of .fes files reach the target. Deleting a plain source file, which the
		// encrypt step does itself, leaves the target copy in place.
		if (name.endsWith(".fes") && checkForFile.exists() && checkForFile.isFile()) { // 刪除加密檔的明文檔
			checkForFile.delete();
			tray.displayMsgInfo("同步偵測: 檔案 \""
					+ checkForFile.getAbsolutePath() + "\" 刪除成功!");
		}
	}

	/**
	 * Creates matching directories in targetDir. For files, it runs the same decrypt or
	 * copy-and-encrypt steps as justifyFile, preceded by its own skip rule.
	 */
	public void fileCreated(int wd, String rootPath, String name) {
		System.out.println("SourceDir Created: " + name);
		if (dropboxCacheCheck(name)) {
			return;
		}
		File createdFile = new File(rootPath + File.separator + name);
		if (createdFile.isDirectory()) {
			File needCreateDir = new File(targetDir + name);
			if (!needCreateDir.exists()) {
				needCreateDir.mkdirs();
			}
			return;
		}
		// This skip stops a loop. When encryption writes name.fes into the source, the plaintext
		// copied earlier already sits in targetDir, so the new .fes returns here instead of being
		// decrypted again.
		if (createdFile.isFile()) {
			File needCreateFile = new File(targetDir+NameFromEtoP(name));
			if(needCreateFile.exists())
				return;
		}
		// No check reads this before it is set here. It only primes the duplicate check for modify
		// events that follow the creation.
		lastHandled[0] = name; lastHandled[1] = String.valueOf(createdFile.lastModified());
		
		// Names of four characters or fewer cannot be taken as .fes and go to the copy-and-encrypt
		// path after this block. The name ".fes" itself also lands there.
		if (name.length() > 4) {
			if (name.substring(name.length() - 4, name.length()).equals(".fes")) {// 核對副檔名是否為.fes
				File needDecryptFile = new File(targetDir + NameFromEtoP(name)); // 加密檔轉解密檔
				AESencryption aes = new AESencryption();
				aes.assignFile(createdFile.getAbsolutePath(),
						needDecryptFile.getAbsolutePath());
				boolean checkForAccessDeny = false;
				// Each attempt first waits 1 second so the writer can release the file. The flag
				// is set only after decryptFile returns without throwing.
				for (int tries = 0; !checkForAccessDeny && tries < MAX_TRIES; tries++) {// 若是存取拒絕則重新執行動作
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						System.out.println("無法暫停1秒: ");
						ie.printStackTrace();
					}

					try {
						aes.decryptFile();
						if (needDecryptFile.exists()) {
							// Copying the .fes timestamp onto the plaintext keeps both files on
							// one time value, which the name-and-time comparisons depend on.
							needDecryptFile.setLastModified(createdFile
									.lastModified());
						}
						System.out.println("偵測修改，"
								+ createdFile.getAbsolutePath() + "已更新!");
						tray.displayMsgInfo("同步偵測: 檔案 \""
								+ needDecryptFile.getAbsolutePath()
								+ "\" 修改更新完成!");

						checkForAccessDeny = true;
					} catch (Exception e) {
						System.out.println("Cannot descrypt file from "
								+ createdFile.getAbsolutePath() + " to "
								+ needDecryptFile.getAbsolutePath());
						e.printStackTrace();
					}
				}
			} else { // 非加密檔路過到這裡
				// The plain file is mirrored to targetDir under the same name before encryption,
				// so the target copy exists by the time name.fes appears.
				File needCopyFile = new File(targetDir + name);
				FileCopy fc = new FileCopy();
				boolean checkForAccessDenyOnCopy = false;// 若是存取拒絕則重新執行動作
				for (int tries = 0; !checkForAccessDenyOnCopy && tries < MAX_TRIES; tries++) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						System.out.println("無法暫停2秒: ");
						ie.printStackTrace();
					}
					try {
						fc.copyFile(createdFile.getAbsolutePath(),
								needCopyFile.getAbsolutePath());

						checkForAccessDenyOnCopy = true;
					} catch (IOException ioe) {
						System.out.println("Cannot copy file from "
								+ createdFile.getAbsolutePath() + " to "
								+ needCopyFile.getAbsolutePath());
						ioe.printStackTrace();
					}
				}
				// The ciphertext goes into the source folder next to the plain file: notes.txt
				// becomes notes.txt.fes.
				File needEncryptFile = new File(rootPath + File.separator
						+ NameFromPtoE(name));
				AESencryption aes = new AESencryption();
				aes.assignFile(createdFile.getAbsolutePath(),
						needEncryptFile.getAbsolutePath());

				boolean checkForAccessDenyOnEncrypt = false;
				// There is no sleep here because the copy loop has already waited. The plain
				// source is deleted only inside the success branch, after encryptFile and the
				// timestamp copy.
				for (int tries = 0; !checkForAccessDenyOnEncrypt && tries < MAX_TRIES; tries++) {// 若是存取拒絕則重新執行動作
					try {
						aes.encryptFile();
						if (needEncryptFile.exists()) {
							needEncryptFile.setLastModified(createdFile
									.lastModified());
						}
						System.out.println("偵測修改，"
								+ createdFile.getAbsolutePath() + "已更新!");
						tray.displayMsgInfo("同步偵測: 檔案 \""
								+ needEncryptFile.getAbsolutePath()
								+ "\" 修改更新完成!");

						checkForAccessDenyOnEncrypt = true;
						createdFile.delete();
					} catch (Exception e) {
						System.out.println("Cannot encrypt file from "
								+ createdFile.getAbsolutePath() + " to "
								+ needEncryptFile.getAbsolutePath());
						e.printStackTrace();
					}
				}
			}
			return;
		}
		// Reached only for names of four characters or fewer, with the same copy-then-encrypt
		// sequence as the branch above.
		File needCopyFile = new File(targetDir + name);
		FileCopy fc = new FileCopy();
		boolean checkForAccessDenyOnCopy = false;// 若是存取拒絕則重新執行動作
		for (int tries = 0; !checkForAccessDenyOnCopy && tries < MAX_TRIES; tries++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				System.out.println("無法暫停2秒: ");
				ie.printStackTrace();
			}
			try {
				fc.copyFile(createdFile.getAbsolutePath(),
						needCopyFile.getAbsolutePath());

				checkForAccessDenyOnCopy = true;
			} catch (IOException ioe) {
				System.out.println("Cannot copy file from "
						+ createdFile.getAbsolutePath() + " to "
						+ needCopyFile.getAbsolutePath());
				ioe.printStackTrace();
			}
		}
		File needEncryptFile = new File(rootPath + File.separator + NameFromPtoE(name));
		AESencryption aes = new AESencryption();
		aes.assignFile(createdFile.getAbsolutePath(),
				needEncryptFile.getAbsolutePath());

		boolean checkForAccessDenyOnEncrypt = false;
		for (int tries = 0; !checkForAccessDenyOnEncrypt && tries < MAX_TRIES; tries++) {// 若是存取拒絕則重新執行動作
			try {
				aes.encryptFile();
				if (needEncryptFile.exists()) {
					needEncryptFile.setLastModified(createdFile.lastModified());
				}
				System.out.println("偵測修改，" + createdFile.getAbsolutePath()
						+ "已更新!");
				tray.displayMsgInfo("同步偵測: 檔案 \""
						+ needEncryptFile.getAbsolutePath() + "\" 修改更新完成!");

				checkForAccessDenyOnEncrypt = true;
				createdFile.delete();
			} catch (Exception e) {
				System.out.println("Cannot encrypt file from "
						+ createdFile.getAbsolutePath() + " to "
						+ needEncryptFile.getAbsolutePath());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does the per-file work for fileModified, with the same steps, retries and delays as the file
	 * branch of fileCreated, so the two must be kept in step.
	 */
	private void justifyFile(String fileName, File sourceFile, String rootPath) {

		// For example, a.fes (length 5) is checked for the suffix, while abc (length 3) skips
		// straight to copy and encrypt.
		if (fileName.length() > 4) {
			if (fileName.substring(fileName.length() - 4, fileName.length())
					.equals(".fes")) {// 核對副檔名是否為.fes
				File needDecryptFile = new File(targetDir + NameFromEtoP(fileName)); // 加密檔轉解密檔
				AESencryption aes = new AESencryption();
				aes.assignFile(sourceFile.getAbsolutePath(),
						needDecryptFile.getAbsolutePath());
				boolean checkForAccessDeny = false;
				for (int tries = 0; !checkForAccessDeny && tries < MAX_TRIES; tries++) {// 若是存取拒絕則重新執行動作
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						System.out.println("無法暫停1秒: ");
						ie.printStackTrace();
					}

					try {
						aes.decryptFile();
						if (needDecryptFile.exists()) {
							needDecryptFile.setLastModified(sourceFile
									.lastModified());
						}
						System.out.println("偵測修改，"
								+ sourceFile.getAbsolutePath() + "已更新!");
						tray.displayMsgInfo("同步偵測: 檔案 \""
								+ needDecryptFile.getAbsolutePath()
								+ "\" 修改更新完成!");

						checkForAccessDeny = true;
					} catch (Exception e) {
						System.out.println("Cannot descrypt file from "
								+ sourceFile.getAbsolutePath() + " to "
								+ needDecryptFile.getAbsolutePath());
						e.printStackTrace();
					}
				}
			} else { // 非加密檔路過到這裡
				File needCopyFile = new File(targetDir + fileName);
				FileCopy fc = new FileCopy();
				boolean checkForAccessDenyOnCopy = false;// 若是存取拒絕則重新執行動作
				for (int tries = 0; !checkForAccessDenyOnCopy && tries < MAX_TRIES; tries++) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						System.out.println("無法暫停2秒: ");
						ie.printStackTrace();
					}
					try {
						fc.copyFile(sourceFile.getAbsolutePath(),
								needCopyFile.getAbsolutePath());

						checkForAccessDenyOnCopy = true;
					} catch (IOException ioe) {
						System.out.println("Cannot copy file from "
								+ sourceFile.getAbsolutePath() + " to "
								+ needCopyFile.getAbsolutePath());
						ioe.printStackTrace();
					}
				}
				// Written into rootPath, the source folder, rather than targetDir.
				File needEncryptFile = new File(rootPath + File.separator
						+ NameFromPtoE(fileName));
				AESencryption aes = new AESencryption();
				aes.assignFile(sourceFile.getAbsolutePath(),
						needEncryptFile.getAbsolutePath());

				boolean checkForAccessDenyOnEncrypt = false;
				for (int tries = 0; !checkForAccessDenyOnEncrypt && tries < MAX_TRIES; tries++) {// 若是存取拒絕則重新執行動作
					try {
						aes.encryptFile();
						if (needEncryptFile.exists()) {
							needEncryptFile.setLastModified(sourceFile
									.lastModified());
						}
						System.out.println("偵測修改，"
								+ sourceFile.getAbsolutePath() + "已更新!");
						tray.displayMsgInfo("同步偵測: 檔案 \""
								+ needEncryptFile.getAbsolutePath()
								+ "\" 修改更新完成!");
						checkForAccessDenyOnEncrypt = true;
						// If the watcher reports this deletion, the name has no .fes suffix, so
						// fileDeleted leaves the target copy untouched.
						sourceFile.delete();
					} catch (Exception e) {
						System.out.println("Cannot encrypt file from "
								+ sourceFile.getAbsolutePath() + " to "
								+ needEncryptFile.getAbsolutePath());
						e.printStackTrace();
					}
				}
			}
			return;
		}
		// Short names end here: copy to targetDir, then encrypt in place and delete the plain
		// source.
		File needCopyFile = new File(targetDir + fileName);
		FileCopy fc = new FileCopy();
		boolean checkForAccessDenyOnCopy = false;// 若是存取拒絕則重新執行動作
		for (int tries = 0; !checkForAccessDenyOnCopy && tries < MAX_TRIES; tries++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				System.out.println("無法暫停2秒: ");
				ie.printStackTrace();
			}
			try {
				fc.copyFile(sourceFile.getAbsolutePath(),
						needCopyFile.getAbsolutePath());

				checkForAccessDenyOnCopy = true;
			} catch (IOException ioe) {
				System.out.println("Cannot copy file from "
						+ sourceFile.getAbsolutePath() + " to "
						+ needCopyFile.getAbsolutePath());
				ioe.printStackTrace();
			}
		}
		File needEncryptFile = new File(rootPath + File.separator + NameFromPtoE(fileName));
		AESencryption aes = new AESencryption();
		aes.assignFile(sourceFile.getAbsolutePath(),
				needEncryptFile.getAbsolutePath());

		boolean checkForAccessDenyOnEncrypt = false;
		for (int tries = 0; !checkForAccessDenyOnEncrypt && tries < MAX_TRIES; tries++) {// 若是存取拒絕則重新執行動作
			try {
				aes.encryptFile();
				if (needEncryptFile.exists()) {
					needEncryptFile.setLastModified(sourceFile.lastModified());
				}
				System.out.println("偵測修改，" + sourceFile.getAbsolutePath()
						+ "已更新!");
				tray.displayMsgInfo("同步偵測: 檔案 \""
						+ needEncryptFile.getAbsolutePath() + "\" 修改更新完成!");

				checkForAccessDenyOnEncrypt = true;
				sourceFile.delete();
			} catch (Exception e) {
				System.out.println("Cannot encrypt file from "
						+ sourceFile.getAbsolutePath() + " to "
						+ needEncryptFile.getAbsolutePath());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes a directory tree depth first: files directly, subdirectories by recursion, then the
	 * now-empty directory itself. Given a plain file, it skips the loop and deletes just that
	 * file.
	 */
	public void deleteAllFloder(File targetFile) {
		if (targetFile.isDirectory()) {
			File[] dirs = targetFile.listFiles();
			for (int i = 0; i < dirs.length; i++) {
				if (dirs[i].isFile()) {
					dirs[i].delete(); // 删除子文件
					System.out.println(dirs[i].getPath() + " 檔案刪除!");
				} else {
					deleteAllFloder(dirs[i]); // 递规的方式删除文件夹
				}
			}
		}
		// Runs after the loop because a directory that still has entries cannot be deleted.
		targetFile.delete(); // 删除完里面所有内容
		System.out.println(targetFile.getPath() + " 檔案刪除!");
	}

	/**
	 * Returns true for names longer than the 14-character prefix that start with it, such as
	 * .dropbox.cache/x. The bare name .dropbox.cache returns false.
	 */
	public boolean dropboxCacheCheck(String name) {
		if (name.length() > 14
				&& name.substring(0, 14).equals(".dropbox.cache")) {
			return true;
		}
		return false;
	}

	/**
	 * Names without the suffix come back unchanged, which lets callers pass directory and plain
	 * names through it.
	 */
	public String NameFromEtoP(String filename) {// from encrypted file to plain
													// name, e.g. test.txt.fes
													// to test.txt
		return filename.endsWith(".fes") ? filename.substring(0, filename.length() - 4) : filename;
	}

	/**
	 * Appends the suffix unconditionally, so a.fes would give a.fes.fes.
	 */
	public String NameFromPtoE(String filename) {// from plain name to encrypted
													// file, e.g. test.txt to
													// test.txt.fes
		return filename + ".fes";
	}
}
