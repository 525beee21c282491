/*
 * Shows a window that asks for an email and a password entered twice, and blocks the constructing
 * thread until the user confirms matching, non-empty values. The constructor lays out
 * fixed-position components, shows the window, and then waits on this object's monitor. The
 * confirm listener calls notifyThread and hides the window, which lets the constructor return. The
 * caller then reads the hidden fields through storeEandP, keyBackup and returnEmail, which derive
 * an MD5 key file and an encrypted password backup. Cancel ends the whole process.
 */
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.codec.binary.Base64;

/*加密選項視窗*/
public class EncryptOptionWindow extends JFrame{
	String encryptType;
	
	private static final long serialVersionUID = 1L;
	
	JButton btnCheck, btnCancel, btnForget, btnImport	; //四個功能按鍵，確定與取消一定出現，以及忘記密碼和匯入金鑰不會同時出現
	JTextField txfEMail;	//輸入e-mail欄位
	JPasswordField txfPwd, txfPwd2;	//輸入密碼欄位
	
	/**
	 * Does not return until the confirm button wakes it, so it must be called off the Swing event
	 * thread; on that thread the wait would block the very listener that ends it.
	 */
	public EncryptOptionWindow(){
		/** 產生標籤 */
		JLabel lblEMail = new JLabel();	//文字標籤
		lblEMail.setText("請輸入E-mail:");
		lblEMail.setBounds(10, 10, 170, 30);	//位子
		JLabel lblPwd = new JLabel();	//文字標籤
		lblPwd.setText("請輸入加密密碼:");
		lblPwd.setBounds(10, 50, 170, 30);	//位子
		JLabel lblPwd2 = new JLabel();	//文字標籤
		lblPwd2.setText("請再輸入一次:");
		lblPwd2.setBounds(10, 90, 170, 30);	//位子
		
		/** 產生文字欄位 */
		txfEMail = new JTextField();	//輸入e-mail欄位
		txfPwd = new JPasswordField();	//輸入密碼欄位
		txfPwd2 = new JPasswordField();	//輸入密碼欄位
		txfEMail.setBounds(110, 10, 210, 30);	//位子
		txfPwd.setBounds(110, 50, 210, 30);	//位子
		txfPwd2.setBounds(110, 90, 210, 30);	//位子
		
		/** 將輸入的密碼字元轉為"*"*/
		txfPwd.setEchoChar('*');
		txfPwd2.setEchoChar('*');
		
		
		
		/** 產生功能按鍵(btnCheck, btnCancel一定出現)*/
		btnCheck = new JButton("確定");	//確定鍵
		btnCancel = new JButton("取消");	//取消鍵
		btnForget = new JButton("忘記密碼");	//忘記密碼鍵
		btnImport = new JButton("匯入密碼");	//匯入密碼鍵
		btnCheck.setBounds(105, 130, 60, 30);	//位子
		btnCancel.setBounds(170, 130, 60, 30);	//位子
		btnForget.setBounds(235, 130, 90, 30);	//位子(與匯入密碼鍵同位置)
		btnImport.setBounds(235, 130, 90, 30);	//位子
		
		/** 確定按鈕功能 */
		btnCheck.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// If any of the three fields is empty, the warning is shown and the thread keeps
				// waiting.
				if(!txfEMail.getText().equals("") && !new String(txfPwd.getPassword()).equals("") && !new String(txfPwd2.getPassword()).equals("")){
					if(!new String(txfPwd.getPassword()).equals(new String(txfPwd2.getPassword()))){
						Frame warningDialog = new Frame();
						JOptionPane.showMessageDialog(warningDialog, "密碼輸入兩次不符，請重新確定密碼!!", "警告訊息", JOptionPane.WARNING_MESSAGE);
						// Both password fields are cleared on a mismatch so the user retypes both;
						// the email is kept.
						txfPwd.setText("");
						txfPwd2.setText("");
					}else{
						// The waiting constructor resumes once notifyThread returns and releases
						// this object's monitor.
						notifyThread(); //喚醒thread utility
						closeWindow();
					}
				}
				else{
					Frame warningDialog = new Frame();
					JOptionPane.showMessageDialog(warningDialog, "請輸入信箱及密碼!!", "警告訊息", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		
		/** 取消按鈕功能 */
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Exits the whole JVM, not just this window, so the waiting constructor never
				// returns.
				System.exit(0);
			}
		});

		/** 忘記密碼按鈕功能 */
		btnForget.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				new ForgetKey();
			}
		});
		/** 匯入密碼按鈕功能 */
		btnImport.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				new Import();
			}
		});
		
		JPanel jp = new JPanel();	//產生主要面板
		setContentPane(jp);		//設定內容	
		jp.setLayout(null);		//清除畫面配置
		setSize(340, 200);		//視窗寬高
		setTitle("輸入資訊");	//視窗標題
		/** 輸入文字欄加入面板內容*/
		jp.add(txfEMail, null);
		jp.add(txfPwd, null);
		jp.add(txfPwd2, null);
		/** 標籤加入面板內容*/
		jp.add(lblEMail, null);
		jp.add(lblPwd, null);
		jp.add(lblPwd2, null);
		/** 加入系統按鈕*/
		jp.add(btnCheck, null);
		jp.add(btnCancel, null);
		/** 雲端資料夾已有KeyBackup.fes時加入忘記密碼按鈕，否則加入匯入密碼按鈕*/
		jp.add(new File(Main.sourceDir, "KeyBackup.fes").exists() ? btnForget : btnImport, null);
		
		
		
		setVisible(true);		//設定物件顯示
		/** 設定對話框在螢幕中央顯示 */
		setLocation(Toolkit.getDefaultToolkit().getScreenSize().width/2 - getWidth()/2,
					Toolkit.getDefaultToolkit().getScreenSize().height/2 - getHeight()/2);
		
		/** 設定對話框視窗大小不能變更 */
		setResizable(false);
		
		// Must stay last, so the window is visible and its listeners are registered before the
		// thread blocks.
		waitForIO();	//等待thread utility輸入密碼
	}
	
	/** 產生執行緒等待使用者輸入密碼與確認鍵 */
	public synchronized void waitForIO(){
		try {
			wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
			System.out.print("等待I/O程序失敗，請重新啟動!");
			// An interrupted wait leaves no confirmed input, so the process ends.
			System.exit(0);
		}
	}
	
	/** 執行緒被喚醒 */
	public synchronized void notifyThread(){
		// Wakes one thread waiting on this window, which is the constructor blocked in waitForIO.
		notify();
	}
	
	/** 關閉輸入資訊對話窗 */
	public void closeWindow(){
		// Hides the window without disposing it, so storeEandP, keyBackup and returnEmail can
		// still read the field contents.
		setVisible(false);
	}
	
	/** 以單向hash產生金鑰並儲存 */
	public void storeEandP (File encryptInfo){
		String sk = "SecureDropbox";	//預先約定金鑰
		String keyString = txfEMail.getText() + new String(txfPwd.getPassword()) + sk;
		BufferedWriter bufWriter = null;	//用以寫入encryptInfo.txt檔
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] key = md.digest(keyString.getBytes());
			// Append mode keeps earlier content and writes no line break, while getKey reads only
			// the first line.
			bufWriter = new BufferedWriter(
		                new OutputStreamWriter(new FileOutputStream
		                (encryptInfo, true)));
			bufWriter.write(Base64.encodeBase64String(key));
			System.out.println("已產生金鑰並寫入encryptInfo.txt檔"); 
			bufWriter.close();
			System.out.println("encryptInfo.txt檔關閉!");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ioe){
			ioe.printStackTrace();
		}
	}
	
	/** 產生金鑰備份檔，讓使用者忘記密碼與E-mail時可以輕鬆取回 */
	public void keyBackup(String sourceDir){
		/** 產生密碼 */
		String sk = "SecureDropBox";
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			byte[] kbu = md.digest(sk.getBytes()); // md5雜湊 輸出16 byte資料
			AESencryption aes = new AESencryption();
			// The digest is the key and the typed password is the plaintext;
			// AESencryption.rescueKey derives the same key to reverse it. sourceDir is joined by
			// concatenation there, so it needs a trailing separator.
			aes.keyBackup(kbu, new String(txfPwd.getPassword()), sourceDir);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String returnEmail(){
		return txfEMail.getText();
	}
}
