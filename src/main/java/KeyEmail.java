/*
 * Emails a user their key material over SMTP. One method attaches the key file to a multipart
 * message and shows a warning dialog if sending fails. The other sends a recovered password as
 * plain text and lets MessagingException reach its caller.
 */
import java.awt.Frame;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JOptionPane;

/*寄送金鑰信件：SMTP 伺服器與寄件者由 mail.smtp.host、mail.smtp.port、mail.from 決定*/
public class KeyEmail {
	
	/** 將 encryptInfo.txt 以附件寄給使用者，讓他可在其他電腦匯入 */
	public void initKeyEmail(String keyFilePath, String email){
		try {
			MimeBodyPart text = new MimeBodyPart();
			text.setText("附件為您的SecureDropbox金鑰檔(encryptInfo.txt)，請妥善保存，在其他電腦上可用「匯入密碼」匯入。", "UTF-8");
			MimeBodyPart keyFile = new MimeBodyPart();
			keyFile.attachFile(keyFilePath);
			// A new Session is built from the current system properties on each send, so a changed
			// mail.smtp.port takes effect on the next call.
			MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
			msg.setFrom();
			msg.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(email));
			msg.setSubject("SecureDropbox 金鑰備份", "UTF-8");
			// The text part comes first, so the key file is body part 1.
			msg.setContent(new MimeMultipart(text, keyFile));
			Transport.send(msg);
			System.out.println("金鑰信件已寄至 " + email);
		} catch (MessagingException | IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(new Frame(), "金鑰信件寄送失敗，請自行備份金鑰檔 " + keyFilePath + " !!", "警告訊息", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/** 將救回的密碼寄給使用者 */
	public void rescueKeyEmail(String email, String plaintextKey) throws MessagingException {
		MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
		msg.setFrom();
		msg.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(email));
		msg.setSubject("SecureDropbox 密碼救援", "UTF-8");
		msg.setText("您的SecureDropbox加密密碼為: " + plaintextKey, "UTF-8");
		Transport.send(msg);
		System.out.println("密碼救援信件已寄至 " + email);
	}
}
