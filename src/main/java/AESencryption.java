/*
 * Encrypts and decrypts whole files with AES, reading the key as Base64 from the first line of
 * encryptInfo.txt, and also writes and reads an encrypted password backup. Callers set the source
 * and destination with assignFile before encryptFile or decryptFile, since both read those two
 * fields. Each file operation rereads the key through getKey, wraps it with toKey, and streams the
 * data through a Cipher in 1024-byte chunks. keyBackup encrypts a password under a key the caller
 * supplies and appends it to KeyBackup.fes. rescueKey decrypts the first line of such a file under
 * an MD5-derived key and hands the plaintext to KeyEmail.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/*金鑰取出、AES加密與解密*/
public class AESencryption {
	public static final String KEY_ALGORITHM = "AES";
	/**
	 * PKCS5 padding rounds the output up to the next multiple of 16 bytes and always adds at least
	 * one byte, so a 1000-byte file encrypts to 1008 bytes and a 1024-byte file to 1040.
	 */
	public static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding"; // 加密法、模式、填充方式
	private static final int CACHE_SIZE = 1024; // 快取空間大小
	/**
	 * Both fields must be set by assignFile before encryptFile or decryptFile runs.
	 */
	File sourceFile;	//來源檔案
	File destinFile;	//目的地檔案
	
	/** 獲取金鑰 */
	public byte[] getKey(){
		// Only the first line is read and Base64-decoded; a 24-character line decodes to 16 bytes,
		// an AES-128 key. If the file is missing, the message is printed and null is returned.
		byte[] key = null;
		FileReader fr = null;
		BufferedReader br = null;
		String fileContent;
		try {
			fr = new FileReader(Main.DefaultFolder + "encryptInfo.txt");
			br = new BufferedReader(fr);
			fileContent = br.readLine();
			key = Base64.decodeBase64(fileContent);	//after encode 資料會變大
			fr.close();
			br.close();
		}catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return key;
	}
	
	/**
	 * Only builds File objects; nothing is checked or created until a file method runs.
	 */
	public void assignFile(String sourcePath, String destinPath){
		sourceFile = new File(sourcePath);
		destinFile = new File(destinPath);
	}
	
	/** 金鑰轉成AES可接受之格式 */
	public static Key toKey(byte[] key){
        // The bytes are wrapped as they are; Cipher.init accepts them only if there are 16, 24 or
        // 32 of them.
        return new SecretKeySpec(key, KEY_ALGORITHM);	// 生成密鑰
	}
	
	/** 加密檔案 */
	public void encryptFile(){
		//檢查檔案是否存在
		if (sourceFile.exists() && sourceFile.isFile()){
			//檢查檔案路徑是否存在
			if (!destinFile.getParentFile().exists()) {
				destinFile.getParentFile().mkdirs();
			}
			
			/** Java IO 資料流*/
			InputStream in = null;	//用來接收來源檔案的讀取
			OutputStream out = null;//用來輸出目的地檔案的寫入資料
			/** Java IO 資料流*/
			
			//in與out
			try {
				in = new FileInputStream(this.sourceFile);
				out = new FileOutputStream(this.destinFile);
			} catch (FileNotFoundException fnfe) {
				System.out.println("FileNotFound");
				// The input may already be open when opening the output fails, so it is closed
				// before returning without writing anything.
				try { if (in != null) in.close(); } catch (IOException ioe) {}
				return;
			}
			
			/** 讀取金鑰 */
			byte[] key = getKey();
			
			/** 產生金鑰 */
			Key k = toKey(key);
			
	        /** 因CipherInputStream具有Cipher類別的功能，所以將in(FileInputStream)傳入 */ 
			CipherInputStream cin = null; //用來輸入加密後的資料流
			// Reading from cin pulls plaintext from in and returns ciphertext, so encryption
			// happens on the read side of the copy.
			try {
				Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		        cipher.init(Cipher.ENCRYPT_MODE, k); 
				//進行密碼編譯
				cin = new CipherInputStream(in, cipher);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
			/** 設定快取 */
	        byte[] cache = new byte[CACHE_SIZE];
	        int nRead = 0;
	        
	        /** 用來寫入目的地檔案 */
	        try{
	            //從加密後的資料流讀取到快取
				while((nRead = cin.read(cache)) != -1){
					out.write(cache, 0, nRead);
					out.flush();
				}
				//釋放資源 
				out.close();
				cin.close();
	            in.close();
			}catch (IOException ioe){
				ioe.printStackTrace();
				return;
			}
			System.out.println(sourceFile.getName() + "以AES加密法成功加密!");
		}else if(!sourceFile.exists()){
			// Reached only when the path is absent; a path that exists but is a directory prints
			// nothing.
			System.out.println(sourceFile.getAbsolutePath() + " doesn't exist");
		}
	}
	
	
	/** 解密檔案 */
	public void decryptFile() throws Exception{
		// Unlike encryptFile, failures here propagate to the caller as exceptions.
		if (sourceFile.exists() && sourceFile.isFile()){
			//檢查檔案路徑是否存在
			if (!destinFile.getParentFile().exists()) {
				destinFile.getParentFile().mkdirs();
			}
			// FileOutputStream below would also create the file, and it truncates any existing
			// content.
			destinFile.createNewFile();
			/** Java IO 資料流*/
			FileInputStream in = new FileInputStream(sourceFile);	//用來接收來源檔案的讀取
			FileOutputStream out = new FileOutputStream(destinFile);//用來輸出目的地檔案的寫入資料
			/** Java IO 資料流*/
			
			/** 讀取金鑰 */
			byte[] key = getKey();
			
			/** 產生金鑰 */
			Key k = toKey(key);
			
			/** 因CipherOutputStream具有Cipher類別的功能，所以將out(FileOutputStream)傳入 */
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
	        cipher.init(Cipher.DECRYPT_MODE, k);
	        // Decryption happens on the write side: ciphertext read from in is pushed into cout,
	        // which writes plaintext to out.
	        CipherOutputStream cout = new CipherOutputStream(out, cipher);
	        
	        /** 設定快取 */
	        byte[] cache = new byte[CACHE_SIZE];
	        int nRead = 0;
	        
	        /** 用來寫入目的地檔案 */
	        while((nRead = in.read(cache)) != -1){
	        	cout.write(cache, 0, nRead);
	        	cout.flush();
	        }
	        //釋放資源 
			cout.close();
			out.close();
	        in.close();
	        System.out.println(sourceFile.getName() + "以AES解密法成功解密!");
		}
	}
	
	
	
	/** 產生128位元金鑰 */
	public byte[] initKey() throws Exception {
        // Produces a random 128-bit key as 16 raw bytes that toKey can wrap.
        KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM);
        kg.init(128);
        SecretKey secretKey = kg.generateKey();
        return secretKey.getEncoded();
    }
	
	
	/** 建立金鑰備份檔 */
	public void keyBackup(byte[] kbu, String pwd, String sourceDir) throws Exception {
		// kbu is the key and pwd is the plaintext, so the stored result is the encrypted password.
		Key k = toKey(kbu);
		Cipher cipher;
		cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, k);
		// Built by string concatenation, so sourceDir needs a trailing separator for the file to
		// land inside that folder.
		File keyBackup = new File(sourceDir + "KeyBackup.fes");
		if(!keyBackup.exists()){
			keyBackup.createNewFile();
			System.out.println("產生KeyBackup檔");
		}
		// Append mode keeps existing content, and the new text follows it with no line break.
		BufferedWriter bufWriter = new BufferedWriter
				(new OutputStreamWriter(new FileOutputStream
		                (keyBackup, true)));
		// getBytes uses the platform charset; a 5-character ASCII password gives 5 bytes, pads to
		// one 16-byte block, and encodes to 24 Base64 characters.
		bufWriter.write(Base64.encodeBase64String(cipher.doFinal(pwd.getBytes())));
		System.out.println("已產生金鑰備份並寫入KeyBackup檔"); 
		bufWriter.close();
		System.out.println("KeyBackup檔關閉!");
	}
	
	/** 檢驗金鑰與密碼為是否要進行救援金鑰程序 */
	public void rescueKey(String keyFilePath, String email) throws Exception{
		// Reverses keyBackup: the first line of the file is decoded and then decrypted with the
		// MD5 digest of the same constant that EncryptOptionWindow.keyBackup hashes, so both sides
		// derive the same 16-byte key.
		File keyFile = new File(keyFilePath);
		System.out.println(keyFilePath);
		byte[] fileKey = null;
		FileReader fr = null;
		BufferedReader br = null;
		String fileContent;
		try {
			fr = new FileReader(keyFile);
			br = new BufferedReader(fr);
			fileContent = br.readLine();
			fileKey = Base64.decodeBase64(fileContent);
		}catch (FileNotFoundException ex) {
			// A missing file only prints the message and leaves fileKey null for the decryption
			// step.
			System.out.println(ex.getMessage());
		} finally {
			if (fr != null) fr.close();
			if (br != null) br.close();
		}
		
		/** 產生密碼 */
		String sk = "SecureDropBox";
		byte[] kbu = null;
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			// MD5 always yields 16 bytes, which is a valid AES-128 key length.
			kbu = md.digest(sk.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		/** 將密碼轉為AES型式的KEY */
		Key k = toKey(kbu);
		
		/** 解密AES Cipher.DECRYPT_MODE*/
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, k);
        // A wrong key or corrupted data makes doFinal throw, and that exception reaches the
        // caller. Otherwise the text is passed on together with the email.
        String plaintextKey = new String(cipher.doFinal(fileKey));
        KeyEmail ke = new KeyEmail();
        ke.rescueKeyEmail(email,plaintextKey);
	}
}
