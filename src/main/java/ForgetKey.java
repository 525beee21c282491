/*
 * Collects a backup file path and an email, then asks AESencryption.rescueKey to decrypt the
 * stored password and pass it on with that email. The constructor builds a fixed-layout window
 * with a path field prefilled from the user name, a chooser button that overwrites the field, and
 * OK and Cancel buttons. Unlike EncryptOptionWindow, it returns at once without waiting. OK checks
 * the path's ending before calling rescueKey and reports either outcome in a dialog.
 */
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*忘記密碼視窗*/
public class ForgetKey extends JFrame{

	private static final long serialVersionUID = 1L;
	
	JTextField txfKeyFile;	//KeyBackup.fes檔路徑欄位
	JTextField txfEMail;	//輸入e-mail欄位
	
	public ForgetKey(){
		
		
		JFileChooser fcKeyBackup = new JFileChooser();
		
		/** 產生上傳keyBackup.fes標籤 */
		JLabel lblCaption1 = new JLabel();	//文字標籤
		lblCaption1.setText("請上傳雲端資料夾中的KeyBackup.fes檔:");
		
		/** 產生上傳keyBackup.fes文字欄位 */
		txfKeyFile = new JTextField();	//KeyBackup.fes檔路徑欄位
		// Only a suggested starting path built from the user.name property; nothing checks that it
		// exists until rescueKey opens it.
		txfKeyFile.setText("C:\\Users\\" + System.getProperty("user.name") + "\\Dropbox\\" + "KeyBackup.fes");
		
		/** 匯入keyBackup資料夾按鍵 */
		Image img =null;	//快捷鍵圖示
		ImageIcon imgic = null;
		try {
			// If the resource is missing, the stream is null and ImageIO.read throws, so the
			// button falls back to text only.
			InputStream is = getClass().getClassLoader().getResourceAsStream("images/open.gif");
			img = ImageIO.read(is);
		} catch (Exception e) {
			System.out.println("無法讀取 open.gif圖示");
		}
		if (img != null) imgic = new ImageIcon(img);
		JButton btnOpen = new JButton("...", imgic);	//開啟檔案鍵
		
		/** 開啟keyBackup.fes檔 */
		btnOpen.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The chooser is created once in the constructor, so it reopens in the folder last
				// browsed.
				fcKeyBackup.showOpenDialog(ForgetKey.this);
				File keyBackup = fcKeyBackup.getSelectedFile();
				if (keyBackup != null) {	//使用者取消選擇時不變更
					txfKeyFile.setText(keyBackup.getPath());
				}
			}
		});
		
		/** 產生輸入E-Mail標籤 */
		JLabel lblCaption2 = new JLabel();	//文字標籤
		lblCaption2.setText("請輸入註冊E-Mail: (請稍後至信箱收信)");

		
		/** 產生輸入E-Mail欄位 */
		txfEMail = new JTextField("");	//輸入e-mail欄位
		
		/** 確定金鑰救援 */		
		JButton btnOK = new JButton("確定");	//確定鍵
		/** 確定按鈕功能 */
		btnOK.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The path must be longer than 13 characters so the ending check has a prefix; a
				// bare KeyBackup.fes of exactly 13 characters gets the general error.
				if(!txfKeyFile.getText().equals("") && !txfEMail.getText().equals("") && txfKeyFile.getText().length() > 13){
					// For C:/d/KeyBackup.fes this yields KeyBackup.fes, while keybackup.fes fails
					// because equals is case-sensitive.
					String fileCheck = txfKeyFile.getText().substring(txfKeyFile.getText().length()-13);	//利用倒數範圍取字串，且只能取一段
					if(!fileCheck.equals("KeyBackup.fes") ){
						Frame warningDialog = new Frame();
						JOptionPane.showMessageDialog(warningDialog, "請上傳KeyBackup.fes檔案!!", "警告訊息", JOptionPane.WARNING_MESSAGE);
						txfKeyFile.setText("");
					}else{
						AESencryption aes = new AESencryption();
						try {
							// Any exception from reading, decrypting or handing off lands in the
							// catch below, so the success dialog appears only when rescueKey
							// returns normally.
							aes.rescueKey(txfKeyFile.getText(), txfEMail.getText());
							Frame successDialog = new Frame();
							JOptionPane.showMessageDialog(successDialog, "稍後密碼將寄信至信箱，請至信箱收信，謝謝!", "提示訊息", JOptionPane.INFORMATION_MESSAGE);
							closeWindow();
						} catch (Exception e1) {
							e1.printStackTrace();
							Frame warningDialog = new Frame();
							JOptionPane.showMessageDialog(warningDialog, "密碼救援失敗，請確認KeyBackup.fes檔案與信箱!!", "警告訊息", JOptionPane.WARNING_MESSAGE);
						}
					}
				}
				else{
					Frame warningDialog = new Frame();
					JOptionPane.showMessageDialog(warningDialog, "上傳檔案路徑或輸入信箱錯誤!!", "警告訊息", JOptionPane.WARNING_MESSAGE);
					// Both invalid cases clear the path field and keep the email.
					txfKeyFile.setText("");
				}
			}
		});
		
		JButton btnCancel = new JButton("取消");	//取消鍵
		/** 取消按鈕功能 */
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Only hides this window and the program keeps running, unlike the cancel button
				// of EncryptOptionWindow.
				closeWindow();
			}
		});
		
		/** 工具選項定位 */
		lblCaption1.setBounds(10, 10, 250, 30);	//位子
		txfKeyFile.setBounds(10, 40, 250, 30);	//位子
		btnOpen.setBounds(270, 40, 40, 30);	//位子
		lblCaption2.setBounds(10, 70, 250, 30);	//位子
		txfEMail.setBounds(10, 100, 300, 30);	//位子
		btnOK.setBounds(180, 140, 60, 30);	//位子
		btnCancel.setBounds(250, 140, 60, 30);	//位子
		
		JPanel jp = new JPanel();	//產生主要面板
		setContentPane(jp);		//設定內容	
		jp.setLayout(null);		//清除畫面配置
		setSize(330, 210);		//視窗寬高
		setTitle("忘記密碼");	//視窗標題
		/** 元件加入面板內容*/
		jp.add(lblCaption1, null);
		jp.add(txfKeyFile, null);
		jp.add(btnOpen, null);
		jp.add(lblCaption2, null);
		jp.add(txfEMail, null);
		jp.add(btnOK, null);
		jp.add(btnCancel, null);
		
		setVisible(true);		//設定物件顯示
		/** 設定對話框在螢幕中央顯示 */
		setLocation(Toolkit.getDefaultToolkit().getScreenSize().width/2 - getWidth()/2,
					Toolkit.getDefaultToolkit().getScreenSize().height/2 - getHeight()/2);
		
		/** 設定對話框視窗大小不能變更 */
		setResizable(false);
	}
	
	
	/** 關閉忘記密碼對話窗 */
	public void closeWindow(){
		// Hides the window without disposing it, so the window object and its fields remain.
		setVisible(false);
	}
}
