/*
 * Creates the tray icon and checks its four menu entries, then opens each folder item and answers
 * the Exit confirmation with continue. Finally it polls for a balloon message. Menu items are
 * fired by calling their listeners directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** 系統匣：兩個資料夾項目經由 explorer(stubs/explorer)開啟資料夾，不存在的資料夾不開；Exit 選繼續執行則不關閉；displayMsgInfo 顯示氣球訊息 */
public class SysTrayTest {
	static void choose(MenuItem item) {
		for (ActionListener l : item.getActionListeners())
			l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
	}

	static boolean explorerShows(File dir) {
		// Matches any descendant process whose command line contains xmessage followed by the
		// folder path.
		return ProcessHandle.current().descendants().anyMatch(p -> p.info().commandLine().orElse("").matches(".*xmessage.*" + dir + ".*"));
	}

	@Test
	public void trayMenu() throws Exception {
		File dir = new File("target/tray/Dropbox").getAbsoluteFile();
		dir.mkdirs();
		SysTray tray = new SysTray();
		tray.SysTrayCreate();
		tray.setDir(dir.getPath(), dir.getParent() + "/missing");
		PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
		assertEquals("Dropbox folder,SecDropbox folder,-,Exit", menu.getItem(0).getLabel() + "," + menu.getItem(1).getLabel() + "," + menu.getItem(2).getLabel() + "," + menu.getItem(3).getLabel());

		choose(menu.getItem(1));
		// The second folder does not exist, so choosing it must start no child process.
		assertEquals(0, ProcessHandle.current().children().count());
		choose(menu.getItem(0));
		Gui.waitFor("explorer window", () -> explorerShows(dir));
		// Kills the processes started for the first folder before the next step.
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);

		boolean[] returned = { false };
		// Exit opens a modal confirmation, so it is chosen on the event thread; returned turns
		// true only once choose comes back after continue is pressed.
		EventQueue.invokeLater(() -> { choose(menu.getItem(3)); returned[0] = true; });
		assertTrue(Gui.answer("關閉確認", "繼續執行").startsWith("關閉程式有可能造成檔案不同步的錯誤"));
		Gui.waitFor("Exit to return", () -> returned[0]);

		tray.displayMsgInfo("同步偵測: 測試");
		Gui.waitFor("balloon", () -> Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing()
				&& Gui.all(w, Label.class, new ArrayList<>()).stream().anyMatch(l -> l.getText().equals("同步偵測: 測試"))));
	}
}
