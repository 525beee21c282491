/*
 * Asks for the folder to encrypt and the backup folder. The constructor builds an absolute-layout
 * form, prefills paths by exact OS name or from pathInfo.txt through DirPathStore, shows itself
 * and then blocks the calling thread in wait(). The confirm button, handled on the Swing event
 * thread, checks the input, saves both paths, calls notify() and hides the window; cancel ends the
 * process. Because of that wait, the constructor must not run on the event thread, which would
 * then never deliver the click that wakes it. Afterwards returnDirPath reads the two fields.
 */
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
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

public class Window extends JFrame {
	private static final long serialVersionUID = 1L;
	JButton btnSourceDir, btnDestinDir, btnCheck, btnCancel;
	JTextField txfSourceDir, txfDestinDir;
	JFileChooser fcSourceDir = new JFileChooser(), fcDestinDir = new JFileChooser();
	ImageIcon imgic;
	ImageIcon imgicP;
	Image img;
	Image imgP;
	JLabel lblMainPicture;
    
	public Window() {
	    
		fcSourceDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fcDestinDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		try
		{
			// set image into JLabel
			InputStream is = getClass().getClassLoader().getResourceAsStream("images/open.gif"); // 需要改成圖檔所在的位置
			img = ImageIO.read(is);
			is.close();
		}
		catch(Exception e)
		{
			System.out.println("無法讀取 open.gif圖示");
		}
		// With img null the icon stays null and the buttons show text only.
		if (img != null) imgic = new ImageIcon(img);
		
		try{
			InputStream isP = getClass().getClassLoader().getResourceAsStream("images/secureDropbox.jpg"); // 需要改成圖檔所在的位置
			imgP = ImageIO.read(isP);
			isP.close();
		}
		catch(IOException | IllegalArgumentException ioe){ // 圖檔不存在時 ImageIO.read 丟出 IllegalArgumentException
			ioe.printStackTrace();
		}
		if (imgP != null) imgicP = new ImageIcon(imgP);
		
		// A null icon gives an empty label, so the form still builds without the banner image.
		lblMainPicture = new JLabel(imgicP);
		lblMainPicture.setBounds(0, 0, 570, 210);
	    
	    // all button
		btnSourceDir = new JButton("加密目錄", imgic);
		btnDestinDir = new JButton("備份目錄", imgic);
	    btnCheck = new JButton("確定");
	    btnCancel = new JButton("取消");
	    
	    // all button bounds
	    btnSourceDir.setBounds(10, 220, 110, 30);
	    btnDestinDir.setBounds(10, 260, 110, 30);
	    btnCheck.setBounds(400, 300, 70, 30);
	    btnCancel.setBounds(480, 300, 70, 30);
	    
	    // all textfield
	    txfSourceDir = new JTextField();
	    txfDestinDir = new JTextField();
	    
	    txfSourceDir.setBounds(130, 220, 420, 30);
	    txfDestinDir.setBounds(130, 260, 420, 30);
	    
	    
		// 設置預設值
	    // for Windows 7
	    if(System.getProperty("os.name").equals("Windows 7")){
	    	txfSourceDir.setText(System.getProperty("user.home")+"\\Dropbox");
	    	txfDestinDir.setText(System.getProperty("user.home")+"\\SecDropbox");
	    }
	    // for Windows XP
	    else if(System.getProperty("os.name").equals("Windows XP")){
	    	txfSourceDir.setText(fcSourceDir.getFileSystemView().getDefaultDirectory()+"\\Dropbox");
	    	txfDestinDir.setText(fcDestinDir.getFileSystemView().getDefaultDirectory()+"\\SecDropbox");
	    }
	    
	    // if user changed path and also selected read from path-record
	    final File pathInfo = new File(Main.DefaultFolder+"pathInfo.txt");
	    final DirPathStore dps = new DirPathStore(); // initialize "dps"
	    // Stored paths are set after the OS defaults, so a saved pair replaces them.
	    if(pathInfo.exists()){
	    	txfSourceDir.setText(dps.readSourceDir());
	    	txfDestinDir.setText(dps.readDestinDir());
	    }
		
		btnSourceDir.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fcSourceDir.showOpenDialog(Window.this);
			    File sourceDir = fcSourceDir.getSelectedFile();
			    if (sourceDir != null)
			    	txfSourceDir.setText(sourceDir.getPath());
			}
		});
		
		btnDestinDir.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fcDestinDir.showOpenDialog(Window.this);
			    File destinDir = fcDestinDir.getSelectedFile();
			    if (destinDir != null)
			    	txfDestinDir.setText(destinDir.getPath());
			}
		});
		

		btnCheck.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){	
				
				// 加密目錄資料夾存在且為資料夾
				File tsd = new File(txfSourceDir.getText());
				// The source must already exist as a folder; the backup folder may be missing,
				// since Main creates it later.
				if(tsd.exists() && tsd.isDirectory()){
					// 兩目錄皆不為空白且不會相同
					if (txfDestinDir.getText().equals("") || txfSourceDir.getText().equals("") || txfDestinDir.getText().equals(txfSourceDir.getText())) {
						Frame warningDialog = new Frame();
						JOptionPane.showMessageDialog(warningDialog, "目錄路徑請勿空白或相同!", "警告訊息", JOptionPane.WARNING_MESSAGE);
					}
					else{
						// 紀錄兩目錄路徑
						dps.createTxt(txfSourceDir.getText(), txfDestinDir.getText());
						// for notification
						notifyThread();
						// close Frame
						closeWindow();
					}
				}
				else{
					Frame warningDialog = new Frame();
					JOptionPane.showMessageDialog(warningDialog, "指定加密的目錄並不存在或無此目錄，請重新選擇!", "警告訊息", JOptionPane.WARNING_MESSAGE);
					// Clearing the source field makes the user pick a valid folder again.
					txfSourceDir.setText("");
				}

			}
		});
		
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){	
				
				System.exit(0);
			}
		});
	
		JPanel jp = new JPanel();
		setContentPane(jp);
		jp.setLayout(null);
		
		setSize(570, 380);
		setTitle("歡迎使用SecureDropbox");
		
	    jp.add(lblMainPicture, null);
		jp.add(txfSourceDir, null);
		jp.add(btnSourceDir, null);
		jp.add(txfDestinDir, null);
		jp.add(btnDestinDir, null);
		jp.add(btnCheck, null);
		jp.add(btnCancel, null);
		
		setVisible(true); 
		// Centers the window, e.g. on a 1920 by 1080 screen x = 960 - 285 = 675 and y = 540 - 190
		// = 350.
		setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - this.getWidth() / 2, 
				Toolkit.getDefaultToolkit().getScreenSize().height / 2 - this.getHeight() / 2);
		setResizable(false);
		
		
    	//Wait for user action
	    waitForIO();    
		
	}
	
	// Wait for user action
	public synchronized void waitForIO() {
		try {
			// wait() releases this Window's monitor, which lets notifyThread, synchronized on the
			// same object, call notify without an IllegalMonitorStateException.
			wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
			System.out.print("等待I/O程序失敗，請重新啟動!");
			// An interrupted wait leaves no paths to return, so the process ends.
			System.exit(0);
		}
	}
	
	// for notification
	public synchronized void notifyThread() {
		notify();
	}
	
	// 將取得的兩目錄資訊回傳給 Main
	public String[] returnDirPath(){
	
		// Order matters: Main takes index 0 as the source and index 1 as the destination.
		String[] dirPath = {txfSourceDir.getText(), txfDestinDir.getText()};	
		return  dirPath;
	}
	
	
	// close Window
	public void closeWindow(){
		// Hiding keeps the frame and its fields alive, so returnDirPath still works and openWindow
		// can show it again.
		this.setVisible(false);
	}
	
	// open Window
	public void openWindow(){
		this.setVisible(true);
	}

}
