/*
 * Provides test helpers that find showing windows by title and press buttons on the Swing event
 * thread without waiting for the modal dialogs they open. They also answer JOptionPane dialogs and
 * poll conditions with a 60-second limit. Settings are written, and .fes files encrypted and
 * decrypted, through the program's own classes.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** 測試輔助：在第二個執行緒找視窗、按按鈕、回答對話框，以及有上限的輪詢 */
class Gui {
	static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";

	/** 輪詢直到成立，最多 60 秒 */
	static void waitFor(String what, Callable<Boolean> ok) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Boolean.TRUE.equals treats a null result as false; exceptions from the condition
		// propagate to the caller.
		while (!Boolean.TRUE.equals(ok.call())) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	static java.awt.Window showing(String title) {
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			// Only Frame and Dialog carry titles; any other window gives null and never matches.
			String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
			if (w.isShowing() && title.equals(t))
				return w;
		}
		return null;
	}

	static java.awt.Window window(String title) throws Exception {
		waitFor("window " + title, () -> showing(title) != null);
		return showing(title);
	}

	/**
	 * Walks depth-first, appending every descendant of the given type to found, nested ones
	 * included, and returns that same list.
	 */
	static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				all((Container) child, type, found);
		}
		return found;
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class, new ArrayList<>()))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	/** 按下按鈕，不等待它開啟的對話框 */
	static void click(AbstractButton b) {
		// invokeLater returns at once, so a modal dialog opened by the click cannot block the test
		// thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** 等對話框出現，按下它的按鈕(null 為第一個)，回傳其訊息 */
	static String answer(String title, String buttonText) throws Exception {
		java.awt.Window d = window(title);
		// Takes the first JOptionPane inside the dialog; get(0) throws if there is none.
		JOptionPane pane = all(d, JOptionPane.class, new ArrayList<>()).get(0);
		AbstractButton b = buttonText == null ? all(pane, AbstractButton.class, new ArrayList<>()).get(0) : button(pane, buttonText);
		click(b);
		waitFor("closing " + title, () -> !d.isShowing());
		// The message is read from the pane after the dialog has closed.
		return String.valueOf(pane.getMessage());
	}

	/** 在設定資料夾寫入 encryptInfo.txt(固定測試金鑰)與 pathInfo.txt */
	static void settings(File dropbox, File secDropbox) throws Exception {
		new File(Main.DefaultFolder).mkdirs();
		// The fixed 16-byte ASCII key is stored as Base64 text.
		Files.writeString(new File(Main.DefaultFolder + "encryptInfo.txt").toPath(), Base64.getEncoder().encodeToString("0123456789abcdef".getBytes()));
		new DirPathStore().createTxt(dropbox.getPath(), secDropbox.getPath());
	}

	static void encrypt(File plain, File fes) {
		AESencryption aes = new AESencryption();
		aes.assignFile(plain.getPath(), fes.getPath());
		aes.encryptFile();
	}

	/** 解密 .fes，尚未寫完或不存在時回傳 null */
	static byte[] decrypt(File fes) {
		try {
			File out = File.createTempFile("dec", ".txt");
			AESencryption aes = new AESencryption();
			aes.assignFile(fes.getPath(), out.getPath());
			aes.decryptFile();
			// A missing .fes, or any exception, yields null, which callers polling in waitFor
			// treat as not ready yet.
			return fes.exists() ? Files.readAllBytes(out.toPath()) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
