/*
 * Mirrors changes in a watched folder into a target folder as JNotify reports them, keeping plain
 * files there only as ".fes" files. Plain files that are created or modified are passed to
 * AESencryption, with the target path as the output. A ".fes" file dropped into the watched folder
 * is copied to the target, decrypted beside itself without the suffix, and then removed. Renames
 * and deletions are repeated on the matching target entries, and names under ".dropbox.cache" are
 * ignored. The static lastHandled pair, checked together with ListenerOfSourceDir's pair, lets
 * handlers skip events caused by writes already handled.
 */
import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.contentobjects.jnotify.JNotifyListener;

/**
 * setTargetDir and assignTray must both run before JNotify delivers events, since every handler
 * builds paths from targetDir and success paths call tray.
 */
public class ListenerOfDestinDir
  implements JNotifyListener
{
  /**
   * Stored by setTargetDir with a trailing separator, so event names are appended to it directly.
   */
  String targetDir;
  /**
   * Null until assignTray runs; any event that reaches a tray notice before then throws a
   * NullPointerException.
   */
  SysTray tray;
  // Name and modification time of the last file handled here, used to skip events caused by our own writes
  public static String[] lastHandled = { "", "" };

  public void assignTray(SysTray mainTray) {
    this.tray = mainTray;
  }

  public void setTargetDir(String destinPath) {
    // For example, "D:\box" becomes "D:\box\", and a later event name "a.txt" then resolves to
    // "D:\box\a.txt".
    this.targetDir = (destinPath + File.separator);
  }

  @Override
  public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
    System.out.println("DestinDir Remamed: " + oldName + "->" + newName);
    // The rename has already happened in the watched folder, so the new name is checked there to
    // decide whether the target entry is a folder (same name) or a file (name plus ".fes").
    File renamedFile = new File(rootPath + File.separator + newName);
    if (renamedFile.isDirectory()) {
      File oldNameFile = new File(this.targetDir + oldName);
      if (!oldNameFile.exists()) {
        System.out.println(oldNameFile.getAbsolutePath() + " 資料夾不存在，更名失敗");
        return;
      }
      File newNameFile = new File(this.targetDir + newName);

      // renameTo reports failure by returning false rather than throwing, so a failed rename is
      // only logged and no tray notice appears.
      if (!oldNameFile.renameTo(newNameFile)) {
        System.out.println(oldNameFile.getAbsolutePath() + " 資料夾更名失敗");
        return;
      }

      System.out.println(oldNameFile.getAbsolutePath() + " 資料夾更名成 " + newNameFile.getAbsolutePath());
      this.tray.displayMsgInfo("同步偵測: 資料夾 \"" + oldName + "\" 更名成 \"" + newName + "\"");
    } else {
      // For example, renaming "a.txt" to "b.txt" renames "a.txt.fes" to "b.txt.fes" in the target
      // folder.
      File oldNameFile = new File(this.targetDir + NameFromPtoE(oldName));
      if (!oldNameFile.exists()) {
        System.out.println(oldNameFile.getAbsolutePath() + " 檔案不存在，更名失敗");
        return;
      }
      File newNameFile = new File(this.targetDir + NameFromPtoE(newName));

      if (!oldNameFile.renameTo(newNameFile)) {
        System.out.println(oldNameFile.getAbsolutePath() + " 檔案更名失敗");
        return;
      }

      System.out.println(oldNameFile.getAbsolutePath() + " 檔案更名成 " + newNameFile.getAbsolutePath());
      this.tray.displayMsgInfo("同步偵測: 檔案 \"" + oldName + "\" 更名成 \"" + newName + "\"");
    }
  }

  @Override
  public void fileModified(int wd, String rootPath, String name)
  {
    System.out.println("DestinDir Modified: " + name);
    // Cache entries are ignored here and in every other event handler.
    if (dropboxCacheCheck(name)) {
      return;
    }
    File sourceFile = new File(rootPath + File.separator + name);
    if (sourceFile.isDirectory()) {
      return;
    }
    // When this encrypted counterpart is missing, all the skip checks below are bypassed and the
    // file is always processed.
    File destinFile = new File(this.targetDir + NameFromPtoE(name));
    Date sourceTime = new Date(sourceFile.lastModified());
    if (destinFile.exists())
    {
      // Skip changes that were just produced by either listener
      if ((ListenerOfSourceDir.lastHandled[0].equals(NameFromPtoE(name))) && 
        (ListenerOfSourceDir.lastHandled[1].equals(String.valueOf(sourceTime.getTime()))))
      {
        // A match needs the other listener to have stored the encrypted name and this same time,
        // for example "a.txt.fes" and "5000" for a.txt last modified at 5000 ms.
        return;
      }if ((lastHandled[0].equals(name)) && 
        (lastHandled[1].equals(String.valueOf(sourceTime.getTime()))))
      {
        // The same name and time as the last event handled here means the file has not changed
        // since then.
        return;
      }if (new Date().getTime() - sourceTime.getTime() >= 1000) // 一秒內的修改才算目前時間
      {
        // Example: a file last modified 3000 ms before now is skipped if named "a.txt" but still
        // handled if named "a.fes"; one modified 400 ms ago is handled whatever its name.
        System.out.println("No current time!");
        // A name of four characters or fewer cannot end in ".fes" and is treated as plain.
        if ((name.length() <= 4) || ((name.length() > 4) && (!name.substring(name.length() - 4).equals(".fes"))))
        {
          System.out.println("And " + name + " is plaintext file");

          return;
        }

      }

    }

    // Recorded before justifyFile runs, so later events carrying the same name and time are
    // skipped by the check above.
    lastHandled[0] = name;
    lastHandled[1] = String.valueOf(sourceTime.getTime());

    justifyFile(name, sourceFile, rootPath);
  }

  @Override
  public void fileDeleted(int wd, String rootPath, String name)
  {
    System.out.println("DestinDir Deleted: " + name);
    if (dropboxCacheCheck(name)) {
      return;
    }
    // targetDir already ends in a separator; java.io.File collapses the doubled separator when it
    // builds the path.
    File checkForDir = new File(this.targetDir + File.separator + name);
    File checkForFile = new File(this.targetDir + File.separator + NameFromPtoE(name));
    // The ".fes" file is tried first; the folder of the plain name is checked only when no such
    // file exists.
    if ((checkForFile.exists()) && (checkForFile.isFile())) {
      checkForFile.delete();
      System.out.println(checkForFile.getAbsolutePath() + " 檔案已刪除!");
      this.tray.displayMsgInfo("同步偵測: 檔案 \"" + checkForFile.getAbsolutePath() + "\" 刪除成功!");
      return;
    }
    if ((checkForDir.exists()) && (checkForDir.isDirectory())) {
      deleteAllFloder(checkForDir);
      System.out.println(checkForDir.getAbsolutePath() + " 資料夾已刪除!");
      this.tray.displayMsgInfo("同步偵測: 資料夾 \"" + checkForDir.getAbsolutePath() + "\" 刪除成功!");
    }
  }

  @Override
  public void fileCreated(int wd, String rootPath, String name)
  {
    System.out.println("DestinDir Created: " + name);
    if (dropboxCacheCheck(name)) {
      return;
    }
    File createdFile = new File(rootPath + File.separator + name);
    if (createdFile.isDirectory()) {
      // Folders keep their name in the target folder; mkdirs also creates any missing parents.
      File needCreateDir = new File(this.targetDir + name);
      if (!needCreateDir.exists()) {
        needCreateDir.mkdirs();
      }
      return;
    }if (createdFile.isFile()) {
      // An existing counterpart means the file was produced by the decryption branch below, which
      // copies the ".fes" first; returning here keeps it from being encrypted back.
      File needCreateFile = new File(this.targetDir + NameFromPtoE(name));
      if (needCreateFile.exists())
        return;
    }
    // A path that is neither a folder nor a file also reaches this point, and lastModified then
    // gives 0.
    lastHandled[0] = name;
    lastHandled[1] = String.valueOf(createdFile.lastModified());
      // Everything from here down repeats the steps in justifyFile.
      if ((name.length() <= 4) || (!name.substring(name.length() - 4, name.length()).equals(".fes"))) { // 名稱不長於 ".fes" 的檔案也不是加密檔
        File needEncryptFile = new File(this.targetDir + NameFromPtoE(name));
        AESencryption aes = new AESencryption();
        aes.assignFile(createdFile.getAbsolutePath(), needEncryptFile.getAbsolutePath());
        boolean checkForAccessDeny = false;
        // Each attempt waits one second, then tries to encrypt. Only an exception leads to another
        // attempt, up to MAX_TRIES in total. A normal return with no output file is reported once
        // and not retried.
        for (int tries = 0; !checkForAccessDeny && tries < ListenerOfSourceDir.MAX_TRIES; tries++) {
          try {
            Thread.sleep(1000L);
          } catch (InterruptedException ie) {
            System.out.println("無法暫停1秒: ");
            ie.printStackTrace();
          }
          try {
            aes.encryptFile();
            System.out.println(needEncryptFile.getName() + " 是否存在: " + needEncryptFile.exists());
            if (needEncryptFile.exists()) {
              // Gives the encrypted file the same modification time as the plain source.
              needEncryptFile.setLastModified(createdFile.lastModified());
              System.out.println("偵測新增，" + needEncryptFile.getAbsolutePath() + "已加密新增!");
              this.tray.displayMsgInfo("同步偵測: 檔案 \"" + needEncryptFile.getAbsolutePath() + "\" 新增加密完成!");
            } else {
              System.out.println("偵測新增，" + needEncryptFile.getAbsolutePath() + "但加密新增失敗!!下次系統啟動時自動同步。");
              this.tray.displayMsgInfo("同步偵測: 檔案 \"" + needEncryptFile.getAbsolutePath() + "\" 新增加密失敗!!可能是作業系統拒絕存取檔案，下次系統啟動時自動同步。");
            }
            checkForAccessDeny = true;
          } catch (Exception e) {
            System.out.println("Cannot encrypt file from " + createdFile.getAbsolutePath() + " to " + needEncryptFile.getAbsolutePath());
            e.printStackTrace();
          }
        }
      } else {
        // A ".fes" file keeps its exact name in the target folder and is only copied, not
        // encrypted again.
        File needCopyFile = new File(this.targetDir + name);
        FileCopy fc = new FileCopy();
        boolean checkForAccessDenyOnCopy = false;
        // Each copy attempt waits two seconds first, and only an IOException leads to another
        // attempt. The decryption below runs even if every copy attempt failed.
        for (int tries = 0; !checkForAccessDenyOnCopy && tries < ListenerOfSourceDir.MAX_TRIES; tries++) {
          try {
            Thread.sleep(2000L);
          } catch (InterruptedException ie) {
            System.out.println("無法暫停2秒: ");
            ie.printStackTrace();
          }
          try {
            fc.copyFile(createdFile.getAbsolutePath(), needCopyFile.getAbsolutePath());
            checkForAccessDenyOnCopy = true;
          } catch (IOException ioe) {
            System.out.println("Cannot copy file from " + createdFile.getAbsolutePath() + " to " + needCopyFile.getAbsolutePath());
            ioe.printStackTrace();
          }
        }
        // Strips the suffix, so "doc.txt.fes" decrypts to "doc.txt" in the watched folder itself.
        File needDecryptFile = new File(rootPath + File.separator + NameFromEtoP(name));
        AESencryption aes = new AESencryption();
        aes.assignFile(createdFile.getAbsolutePath(), needDecryptFile.getAbsolutePath());
        boolean checkForAccessDenyOnDecrypt = false;
        // These attempts have no pause. After a successful decryption the ".fes" file is deleted
        // from the watched folder, so only the plain copy stays there.
        for (int tries = 0; !checkForAccessDenyOnDecrypt && tries < ListenerOfSourceDir.MAX_TRIES; tries++) {
          try {
            aes.decryptFile();
            if (needDecryptFile.exists()) {
              needDecryptFile.setLastModified(createdFile.lastModified());
            }
            System.out.println("偵測新增，" + createdFile.getAbsolutePath() + "已解密新增!");
            this.tray.displayMsgInfo("同步偵測: 檔案 \"" + needDecryptFile.getAbsolutePath() + "\" 新增解密完成!");

            checkForAccessDenyOnDecrypt = true;
            createdFile.delete();
          } catch (Exception e) {
            System.out.println("Cannot encrypt file from " + createdFile.getAbsolutePath() + " to " + needDecryptFile.getAbsolutePath());
            e.printStackTrace();
          }
        }
      }
  }

  /**
   * Called by fileModified with the changed file in the watched folder. It encrypts a plain file
   * into targetDir, or it copies a ".fes" file to targetDir, decrypts it beside itself and deletes
   * it.
   */
  private void justifyFile(String name, File createdFile, String rootPath) {
      if ((name.length() <= 4) || (!name.substring(name.length() - 4, name.length()).equals(".fes"))) { // 名稱不長於 ".fes" 的檔案也不是加密檔
        File needEncryptFile = new File(this.targetDir + NameFromPtoE(name));
        AESencryption aes = new AESencryption();
        aes.assignFile(createdFile.getAbsolutePath(), needEncryptFile.getAbsolutePath());
        boolean checkForAccessDeny = false;
        for (int tries = 0; !checkForAccessDeny && tries < ListenerOfSourceDir.MAX_TRIES; tries++) {
          try {
            Thread.sleep(1000L);
          } catch (InterruptedException ie) {
            System.out.println("無法暫停1秒: ");
            ie.printStackTrace();
          }
          try {
            aes.encryptFile();
            System.out.println(needEncryptFile.getName() + " 是否存在: " + needEncryptFile.exists());
            if (needEncryptFile.exists()) {
              needEncryptFile.setLastModified(createdFile.lastModified());
              System.out.println("偵測新增，" + needEncryptFile.getAbsolutePath() + "已加密新增!");
              this.tray.displayMsgInfo("同步偵測: 檔案 \"" + needEncryptFile.getAbsolutePath() + "\" 新增加密完成!");
            } else {
              System.out.println("偵測新增，" + needEncryptFile.getAbsolutePath() + "但加密新增失敗!!下次系統啟動時自動同步。");
              this.tray.displayMsgInfo("同步偵測: 檔案 \"" + needEncryptFile.getAbsolutePath() + "\" 新增加密失敗!!可能是作業系統拒絕存取檔案，下次系統啟動時自動同步。");
            }
            checkForAccessDeny = true;
          } catch (Exception e) {
            System.out.println("Cannot encrypt file from " + createdFile.getAbsolutePath() + " to " + needEncryptFile.getAbsolutePath());
            e.printStackTrace();
          }
        }
      } else {
        File needCopyFile = new File(this.targetDir + name);
        FileCopy fc = new FileCopy();
        boolean checkForAccessDenyOnCopy = false;
        for (int tries = 0; !checkForAccessDenyOnCopy && tries < ListenerOfSourceDir.MAX_TRIES; tries++) {
          try {
            Thread.sleep(2000L);
          } catch (InterruptedException ie) {
            System.out.println("無法暫停2秒: ");
            ie.printStackTrace();
          }
          try {
            fc.copyFile(createdFile.getAbsolutePath(), needCopyFile.getAbsolutePath());
            checkForAccessDenyOnCopy = true;
          } catch (IOException ioe) {
            System.out.println("Cannot copy file from " + createdFile.getAbsolutePath() + " to " + needCopyFile.getAbsolutePath());
            ioe.printStackTrace();
          }
        }
        File needDecryptFile = new File(rootPath + File.separator + NameFromEtoP(name));
        AESencryption aes = new AESencryption();
        aes.assignFile(createdFile.getAbsolutePath(), needDecryptFile.getAbsolutePath());
        boolean checkForAccessDenyOnDecrypt = false;
        for (int tries = 0; !checkForAccessDenyOnDecrypt && tries < ListenerOfSourceDir.MAX_TRIES; tries++) {
          try {
            aes.decryptFile();
            if (needDecryptFile.exists()) {
              needDecryptFile.setLastModified(createdFile.lastModified());
            }
            System.out.println("偵測新增，" + createdFile.getAbsolutePath() + "已解密新增!");
            this.tray.displayMsgInfo("同步偵測: 檔案 \"" + needDecryptFile.getAbsolutePath() + "\" 新增解密完成!");

            checkForAccessDenyOnDecrypt = true;
            createdFile.delete();
          } catch (Exception e) {
            System.out.println("Cannot encrypt file from " + createdFile.getAbsolutePath() + " to " + needDecryptFile.getAbsolutePath());
            e.printStackTrace();
          }
        }
      }
  }

  /**
   * Deletes depth-first, removing each file and recursing into each subfolder before deleting the
   * folder itself. A path that is not a folder is simply deleted.
   */
  public void deleteAllFloder(File targetFile)
  {
    if (targetFile.isDirectory()) {
      File[] dirs = targetFile.listFiles();
      for (int i = 0; i < dirs.length; i++)
        if (dirs[i].isFile()) {
          dirs[i].delete();
          System.out.println(dirs[i].getPath() + " 檔案刪除!");
        } else {
          deleteAllFloder(dirs[i]);
        }
    }
    // This runs last because File.delete removes a folder only once it is empty.
    targetFile.delete();
    System.out.println(targetFile.getPath() + " 檔案刪除!");
  }

  public boolean dropboxCacheCheck(String name) {
    // Only names longer than 14 characters that start with ".dropbox.cache" match, such as
    // ".dropbox.cache\x"; the bare 14-character name itself returns false.
    if ((name.length() > 14) && (name.substring(0, 14).equals(".dropbox.cache"))) {
      return true;
    }
    return false;
  }

  public String NameFromPtoE(String filename) {
    // Plain-to-encrypted naming: "a.txt" becomes "a.txt.fes".
    return filename + ".fes";
  }

  public String NameFromEtoP(String filename) {
    // Drops the last four characters, so "doc.txt.fes" becomes "doc.txt". The callers pass only
    // names longer than four characters that end in ".fes".
    return filename.substring(0, filename.length() - 4);
  }
}
