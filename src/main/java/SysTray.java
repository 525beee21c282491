/*
 * Puts an icon with a popup menu in the desktop system tray, so the user can open two folders in
 * the file explorer or quit the program after confirming. SysTrayCreate builds the menu, loads the
 * icon image from the classpath, adds the icon to the tray, then attaches the listeners. The
 * listeners read sourceDir and destinDir when clicked, so setDir must have run before that.
 * displayMsgInfo needs trayIcon, which stays null until SysTrayCreate succeeds.
 */
import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class SysTray {
	private TrayIcon trayIcon;
	
	private SystemTray tray = null;
	private PopupMenu popup = new PopupMenu();
	private MenuItem openSourceDir = null;
	private MenuItem openDestinDir = null;
	private MenuItem exitItem = null;
	
	String sourceDir;
	String destinDir;
	
	public void setDir(String sd, String dd){
		sourceDir = sd;
		destinDir = dd;
	}
	
	/**
	 * When the platform has no tray it returns before any icon exists; a failed tray.add is only
	 * logged, and the listeners are still attached.
	 */
	public void SysTrayCreate() throws Exception{

		if(!SystemTray.isSupported()){
			System.out.println("SystemTray is not supported");
			return;
		}
		tray = SystemTray.getSystemTray();
		setMenu();
		// If the resource is missing, the stream is null and ImageIO.read throws
		// IllegalArgumentException, which leaves this method.
		InputStream is = getClass().getClassLoader().getResourceAsStream("images/tray10.png"); // 需要改成圖檔所在的位置
		Image img = ImageIO.read(is);
		
		trayIcon = new TrayIcon(img, "Secure Dropbox", popup);
		trayIcon.setImageAutoSize(true);
		try {
			tray.add(trayIcon);
		} catch (AWTException e) {
			System.err.println("TrayIcon could not be added.");
		}

		
		setEvent();
	}
	
	// set Menu
	private void setMenu(){
		
		openSourceDir = new MenuItem("Dropbox folder");
		openDestinDir = new MenuItem("SecDropbox folder");
		
		exitItem = new MenuItem("Exit");
		popup.add(openSourceDir);
		popup.add(openDestinDir);
		popup.addSeparator();
		popup.add(exitItem);
	}
	
	
	// setEvent
	private void setEvent(){

		// Open Source Directory
		ActionListener openSListener = new ActionListener(){
			public void actionPerformed(ActionEvent es){
				
				// 檢查目錄存在與否
				File file = new File(sourceDir);
				// A path that is missing or is not a directory is silently ignored.
				if (file.exists() && file.isDirectory()) {
					try{
						// Passing an array keeps a path with spaces as one argument to explorer.
						Runtime.getRuntime().exec(new String[] { "explorer", sourceDir });
					}
			        catch(IOException e){
			        	System.out.println("無法開啟加密資料夾!");
			        }
			    }
			}
		};
		
		// Open Destination Directory
		ActionListener openDListener = new ActionListener(){
			
			public void actionPerformed(ActionEvent ed){
				
				// 檢查目錄存在與否
				File file = new File(destinDir);
				if (file.exists() && file.isDirectory()) {
					try{
						Runtime.getRuntime().exec(new String[] { "explorer", destinDir });
					}		        
					catch(IOException e){
			        	System.out.println("無法開啟備份資料夾!");
			        }
			    }
			}
		};
		
		
		// exit action
		ActionListener exitListener = new ActionListener(){
			public void actionPerformed(ActionEvent ee){	
				
				// 確認是否關閉程式 
		        Frame startDialog = new Frame();
		        Object[] options = {"繼續執行", "關閉程式"};
		        // The dialog returns the option index: 0 for the first button, 1 for the second,
		        // and -1 if it is closed, so only the second button exits.
		        int o = JOptionPane.showOptionDialog(startDialog, "關閉程式有可能造成檔案不同步的錯誤，\n確定關閉SecureDropbox程式嗎?", "關閉確認", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
		        if (o == 1) {
				    // close program
		        	System.exit(0);
		        }
				
			}
		};

		openSourceDir.addActionListener(openSListener);
		openDestinDir.addActionListener(openDListener);
		exitItem.addActionListener(exitListener);
	}
	
	public void displayMsgInfo(String m){
		trayIcon.displayMessage("Secure Dropbox", m, TrayIcon.MessageType.INFO);
	}
}
