/*
 * Drives the first-run flow against an in-process GreenMail SMTP server. Main.main runs on a
 * daemon thread, and the tests answer its folder window, then its key window, then the
 * forgot-password and import dialogs. The methods share state through the filesystem, Main's
 * static fields and the mail server, so they rely on running in name order a to d. Each step
 * checks the exact warning text and which fields a rejected input clears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** 第一次執行：Main.main 依序開啟資料夾視窗與輸入資訊視窗，寄出金鑰信；之後忘記密碼與匯入密碼 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest {
	static final File ROOT = new File("target/firstrun").getAbsoluteFile();
	static final File DROPBOX = new File(ROOT, "Dropbox"), SEC = new File(ROOT, "SecDropbox");
	/**
	 * dynamicPort lets GreenMail pick a free port; start publishes it through mail.smtp.port,
	 * which KeyEmail reads from the system properties.
	 */
	static final GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

	@BeforeClass
	public static void start() throws Exception {
		new ListenerOfSourceDir().deleteAllFloder(ROOT); // 清空上次測試留下的資料夾
		// Both settings files are deleted, so the run starts with no saved folders and no key.
		new File(Main.DefaultFolder + "pathInfo.txt").delete();
		new File(Main.DefaultFolder + "encryptInfo.txt").delete();
		DROPBOX.mkdirs();
		mail.start();
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		// On a daemon thread the test thread stays free to answer Main's windows, and this thread
		// cannot hold the JVM open after the tests.
		Thread main = new Thread(() -> Main.main(new String[0]));
		main.setDaemon(true);
		main.start();
	}

	@AfterClass
	public static void stop() {
		mail.stop();
	}

	@Test
	public void a_folderWindow() throws Exception {
		Window w = (Window) Gui.window("歡迎使用SecureDropbox");
		Gui.onEdt(() -> { w.txfSourceDir.setText(ROOT + "/missing"); w.txfDestinDir.setText(SEC.getPath()); });
		Gui.click(w.btnCheck);
		assertEquals("指定加密的目錄並不存在或無此目錄，請重新選擇!", Gui.answer("警告訊息", null));
		// A missing source folder must clear the source field.
		assertEquals("", w.txfSourceDir.getText());
		Gui.onEdt(() -> { w.txfSourceDir.setText(DROPBOX.getPath()); w.txfDestinDir.setText(""); });
		Gui.click(w.btnCheck);
		assertEquals("目錄路徑請勿空白或相同!", Gui.answer("警告訊息", null));
		Gui.onEdt(() -> w.txfDestinDir.setText(DROPBOX.getPath()));
		Gui.click(w.btnCheck);
		assertEquals("目錄路徑請勿空白或相同!", Gui.answer("警告訊息", null));
		Gui.onEdt(() -> w.txfDestinDir.setText(SEC.getPath()));
		Gui.click(w.btnCheck);
		// String.valueOf turns a null destinDir into "null" instead of throwing while polling.
		Gui.waitFor("Main to take the folders", () -> SEC.equals(new File(String.valueOf(Main.destinDir))));
		assertEquals(DROPBOX.getPath(), Main.sourceDir);
		// pathInfo.txt must hold the two absolute paths joined by a semicolon, source first.
		assertEquals(DROPBOX + ";" + SEC, Files.readString(new File(Main.DefaultFolder + "pathInfo.txt").toPath()));

		// 已有 pathInfo.txt 時，視窗顯示存下的路徑
		new Thread(Window::new).start();
		// Waits for a second Window, opened on its own thread, to show the saved paths; its
		// confirm button is then pressed.
		Gui.waitFor("saved paths", () -> {
			java.awt.Window again = Gui.showing("歡迎使用SecureDropbox");
			return again != null && ((Window) again).txfSourceDir.getText().equals(DROPBOX.getPath()) && ((Window) again).txfDestinDir.getText().equals(SEC.getPath());
		});
		Gui.click(((Window) Gui.showing("歡迎使用SecureDropbox")).btnCheck);
	}

	@Test
	public void b_keyWindowBackupAndKeyMail() throws Exception {
		EncryptOptionWindow eow = (EncryptOptionWindow) Gui.window("輸入資訊");
		// On first run the forgot button must not be in the window.
		assertNull(eow.btnForget.getParent());
		Gui.onEdt(() -> { eow.txfEMail.setText("user@example.com"); eow.txfPwd.setText("secret1"); eow.txfPwd2.setText("secret2"); });
		Gui.click(eow.btnCheck);
		assertEquals("密碼輸入兩次不符，請重新確定密碼!!", Gui.answer("警告訊息", null));
		// A mismatch clears both password fields, so the next click sees empty passwords and gets
		// the missing-input warning.
		assertEquals("", new String(eow.txfPwd.getPassword()) + new String(eow.txfPwd2.getPassword()));
		Gui.click(eow.btnCheck);
		assertEquals("請輸入信箱及密碼!!", Gui.answer("警告訊息", null));
		Gui.onEdt(() -> { eow.txfPwd.setText("secret1"); eow.txfPwd2.setText("secret1"); });
		Gui.click(eow.btnCheck);

		assertTrue(mail.waitForIncomingEmail(60000, 1));
		MimeMessage msg = mail.getReceivedMessages()[0];
		assertEquals("user@example.com", msg.getAllRecipients()[0].toString());
		byte[] key = Files.readAllBytes(new File(Main.DefaultFolder + "encryptInfo.txt").toPath());
		// 16 key bytes encode to 24 Base64 characters: five full 3-byte groups give 20 characters,
		// plus one padded group of 4.
		assertEquals(24, key.length); // Base64 的 128 位元金鑰
		// The attachment, body part 1, must match the saved key file byte for byte.
		assertArrayEquals(key, ((MimeMultipart) msg.getContent()).getBodyPart(1).getInputStream().readAllBytes());
		assertTrue(new File(DROPBOX, "KeyBackup.fes").isFile());
	}

	@Test
	public void c_forgetPassword() throws Exception {
		Gui.waitFor("KeyBackup.fes", () -> new File(DROPBOX, "KeyBackup.fes").isFile());
		new Thread(EncryptOptionWindow::new).start();
		EncryptOptionWindow eow = (EncryptOptionWindow) Gui.window("輸入資訊");
		// Once a key exists the window offers forget instead of import.
		assertNull(eow.btnImport.getParent());
		Gui.click(eow.btnForget);
		ForgetKey fk = (ForgetKey) Gui.window("忘記密碼");
		Gui.onEdt(() -> { fk.txfKeyFile.setText(ROOT + "/KeyBackup.txt"); fk.txfEMail.setText("user@example.com"); });
		Gui.click(Gui.button(fk, "確定"));
		assertEquals("請上傳KeyBackup.fes檔案!!", Gui.answer("警告訊息", null));
		assertEquals("", fk.txfKeyFile.getText());
		Gui.onEdt(() -> { fk.txfKeyFile.setText(DROPBOX + "/KeyBackup.fes"); fk.txfEMail.setText(""); });
		Gui.click(Gui.button(fk, "確定"));
		assertEquals("上傳檔案路徑或輸入信箱錯誤!!", Gui.answer("警告訊息", null));

		// 寄不出信時顯示失敗，不顯示成功訊息
		System.setProperty("mail.smtp.port", "1");
		// With the port set to 1 the rescue mail cannot be sent, so the failure warning must
		// appear and no info dialog.
		Gui.onEdt(() -> { fk.txfKeyFile.setText(DROPBOX + "/KeyBackup.fes"); fk.txfEMail.setText("user@example.com"); });
		Gui.click(Gui.button(fk, "確定"));
		assertEquals("密碼救援失敗，請確認KeyBackup.fes檔案與信箱!!", Gui.answer("警告訊息", null));
		assertNull(Gui.showing("提示訊息"));

		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		Gui.click(Gui.button(fk, "確定"));
		assertEquals("稍後密碼將寄信至信箱，請至信箱收信，謝謝!", Gui.answer("提示訊息", null));
		assertTrue(mail.waitForIncomingEmail(60000, 2));
		// The second received message must carry the password set in test b as plain text.
		assertTrue(((String) mail.getReceivedMessages()[1].getContent()).contains("secret1"));
	}

	@Test
	public void d_importWarnings() throws Exception {
		// Import is built on the test thread. A wrong file name is rejected and clears the field,
		// and the empty field then gets the path warning.
		Import im = new Import();
		Gui.onEdt(() -> im.txfKeyFile.setText(ROOT + "/encryptInfo.doc"));
		Gui.click(Gui.button(im, "確定"));
		assertEquals("請上傳encryptInfo.txt檔案!!", Gui.answer("警告訊息", null));
		assertEquals("", im.txfKeyFile.getText());
		Gui.click(Gui.button(im, "確定"));
		assertEquals("上傳檔案路徑錯誤!!", Gui.answer("警告訊息", null));
	}
}
