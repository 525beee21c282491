/*
 * Builds a small fixed-layout window where the user picks a file whose path ends in
 * encryptInfo.txt, and copies its bytes to encryptInfo.txt under Main.DefaultFolder. The browse
 * button fills the shared text field from a file chooser, and the OK button reads that same field,
 * checks the suffix, copies the file, then ends the process after a success dialog. Cancel only
 * hides the window. The constructor does all setup and shows the window, so creating an instance
 * is enough to display it.
 */
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Import extends JFrame
{
   private static final long serialVersionUID = 1L;
   /**
    * Shared by the browse and OK listeners; holds the path either typed by the user or filled in
    * from the chooser.
    */
   JTextField txfKeyFile;//keyfile(encryptInfo.txt)路径
   
   public Import()
   {
       // Declared final so the anonymous listener can use it; the one chooser is reused on every
       // browse click.
       final JFileChooser fcKeyBackup=new JFileChooser();//新增档案管理员物件
       //宣告键值档上传需要的Component
       JLabel lblCaption1=new JLabel();
       lblCaption1.setText("請上傳encryptInfo.txt檔:"); 
       txfKeyFile=new JTextField();
       
       Image img=null;
       ImageIcon imgic=null;
       
       try
       {
           // If the resource is missing this stream is null and ImageIO.read throws, which the
           // catch below absorbs.
           InputStream is=getClass().getClassLoader().getResourceAsStream("images/open.gif");
           img=ImageIO.read(is);//设置浏览键的图示
       }
       catch(Exception e)
       {
    	   System.out.println("無法讀取 open.gif圖示");
       }
       // When the icon could not be loaded imgic stays null and the button shows only its "..."
       // text.
       if(img!=null) imgic=new ImageIcon(img);
       
       JButton btnOpen=new JButton("...",imgic);//增加浏览键
       JButton btnOK=new JButton("確定");
       JButton btnCancel=new JButton("取消");
       
       //设置上传文字标签/键值档路径文字框/浏览路径键
       lblCaption1.setBounds(10,10,250,30);
       txfKeyFile.setBounds(10,40,250,30);
       btnOpen.setBounds(270,40,40,30);
       btnOK.setBounds(180,80,60,30);
       btnCancel.setBounds(250,80,60,30);
       //为浏览键增加事件
       btnOpen.addActionListener(new ActionListener()
       {
           public void actionPerformed(ActionEvent e)
           {
               fcKeyBackup.showOpenDialog(Import.this);//打开档案管理员
               File keyBackup=fcKeyBackup.getSelectedFile();//指定档案管理员所选之档案
               if(keyBackup!=null)//取消选择时不变更路径
               {
                   txfKeyFile.setText(keyBackup.getPath());//设定键值档路径为档案管理员所选之档案
               }
           }
       });
       //为确定键增加事件
       btnOK.addActionListener(new ActionListener()
       {
           public void actionPerformed(ActionEvent e)
           {       	   
               // "encryptInfo.txt" is 15 characters, so the suffix test needs a longer path; a
               // bare "encryptInfo.txt" is rejected. Example: "C:\a\encryptInfo.txt" has length
               // 20, and substring(5) yields exactly "encryptInfo.txt". The length test alone
               // already excludes an empty field.
               if(!txfKeyFile.getText().equals("")&&txfKeyFile.getText().length()>15)//是否有上传数值
               {
            	   //判斷是否為encryptInfo.txt檔案
            	   if(txfKeyFile.getText().substring(txfKeyFile.getText().length()-15).equals("encryptInfo.txt"))
            	   {
                       File sf=null;
                       File df=null;
                       try
                       {
                           //设定从哪里读取档案，写到哪去
                           sf=new File(txfKeyFile.getText());
                           // DefaultFolder is joined by plain string concatenation, so it must
                           // already end with a separator; FileOutputStream replaces any existing
                           // file there.
                           df=new File(Main.DefaultFolder+"encryptInfo.txt");
                           
                           InputStream in=new FileInputStream(sf);
                           OutputStream out=new FileOutputStream(df);
                           byte[] buf=new byte[1024];
                           int len;
                           // read returns -1 at end of file, so the loop copies 1024-byte chunks
                           // and writes only the len bytes actually read.
                           while((len=in.read(buf))>0)
                           {
                         	  out.write(buf,0,len);
                           }
                           in.close();
                           out.close();
                           System.out.println("匯入成功!");
                           Frame successDialog=new Frame();
                           JOptionPane.showMessageDialog(successDialog,"匯入成功，請重新啟動程式!","提示訊息",JOptionPane.INFORMATION_MESSAGE);
                           // The message dialog is modal, so the process exits only after the user
                           // dismisses it.
                           System.exit(0);
                       }
                       catch(IOException ex)
                       {
                     	   // Reached when the source cannot be opened or the destination cannot be
                     	   // written; unlike the other failure branches, the path field is kept.
                     	   System.out.println(ex.getMessage());
                     	   Frame warningDialog=new Frame();
                     	   JOptionPane.showMessageDialog(warningDialog,"匯入失敗，請確認encryptInfo.txt檔案!!","警告訊息",JOptionPane.WARNING_MESSAGE);
                       }
            	   }
            	   else//不為encryptInfo.txt檔案，提醒輸入正確檔案
            	   {
                     	Frame warningDialog=new Frame();
                     	JOptionPane.showMessageDialog(warningDialog,"請上傳encryptInfo.txt檔案!!","警告訊息",JOptionPane.WARNING_MESSAGE);
                     	txfKeyFile.setText("");//将路径栏清空
            	   }
               }
               else//上传栏没有输入文字时
               {
                   	Frame warningDialog=new Frame();
                	JOptionPane.showMessageDialog(warningDialog,"上傳檔案路徑錯誤!!","警告訊息",JOptionPane.WARNING_MESSAGE);
                   	txfKeyFile.setText("");//将路径栏清空
               }
           }
       });
       
       //为取消键增加事件
       btnCancel.addActionListener(new ActionListener()
       {
           public void actionPerformed(ActionEvent e)
           {
               closeWindow();
           }
       });
       JPanel jp=new JPanel();
       setContentPane(jp);
       // With a null layout the setBounds calls above decide every component's position and size.
       jp.setLayout(null);
        
       //设置视窗整体大小/视窗标题/增加元件
       setSize(330,150);
       setTitle("匯入密碼");
       jp.add(lblCaption1,null);
       jp.add(txfKeyFile,null);
       jp.add(btnOpen,null);
       jp.add(btnOK,null);
       jp.add(btnCancel,null);
       setVisible(true); 
       // Uses the size set above to center the window on the screen, after it has already been
       // shown.
       setLocation((Toolkit.getDefaultToolkit().getScreenSize().width/2)-(getWidth()/2),(Toolkit.getDefaultToolkit().getScreenSize().height/2)-(getHeight()/2));//将视窗移动到萤幕中间
       setResizable(false); 
   }
   //当执行按下取消键时
   public void closeWindow()
   {
       // Hides the frame without disposing it and without ending the process.
       setVisible(false);
   }

}
