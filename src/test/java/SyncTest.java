/*
 * Runs Main.main once with saved settings over a prepared pair of folders. The tests then check
 * the initial sync result and live sync in both directions by polling file contents. Encrypted
 * files are judged by decrypting them with the fixed test key, plain files by reading their text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** 程式啟動(已有設定)、初始同步與雙向即時同步，全部經由 Main.main 接起來的 initSync、JNotify 與監聽器 */
public class SyncTest {
	static final File ROOT = new File("target/sync").getAbsoluteFile();
	static final File DROPBOX = new File(ROOT, "Dropbox"), SEC = new File(ROOT, "SecDropbox");

	/**
	 * Creates parent folders as needed and returns the file so calls can be chained.
	 */
	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	static boolean decryptsTo(File fes, String text) {
		// Gui.decrypt gives null until the .fes exists and decrypts, and null never equals a byte
		// array, so a poll simply retries.
		return Arrays.equals(Gui.decrypt(fes), text.getBytes());
	}

	static boolean holds(File f, String text) throws Exception {
		// Reads the whole file as text; false while it is not yet a regular file.
		return f.isFile() && Files.readString(f.toPath()).equals(text);
	}

	@BeforeClass
	public static void start() throws Exception {
		new ListenerOfSourceDir().deleteAllFloder(ROOT); // 清空上次測試留下的資料夾
		// Removes the .reg-stub file under HOME before start-up; the first test then waits for the
		// Run key value to appear.
		new File(System.getenv("HOME"), ".reg-stub").delete();
		Gui.settings(DROPBOX, SEC);
		// 初始同步的資料：Dropbox 中的明文檔、沒有明文的 .fes(在子資料夾)、SecDropbox 中沒有 .fes 的明文檔、已成對的檔案
		write(new File(DROPBOX, "loose.txt"), "loose");
		Gui.encrypt(write(new File(ROOT, "remote.txt"), "remote"), new File(DROPBOX, "sub/remote.txt.fes"));
		write(new File(SEC, "local.txt"), "local");
		write(new File(SEC, "pair.txt"), "pair");
		// A .fes whose plain file already exists in SecDropbox; initialSync expects both
		// unchanged, including this text that is not valid cipher data.
		write(new File(DROPBOX, "pair.txt.fes"), "not a cipher");
		// liveSyncFromDropbox expects files written into this cache folder never to reach
		// SecDropbox.
		new File(DROPBOX, ".dropbox.cache").mkdirs();
		// Called on the test thread, so it must return before any test runs; initialSync then
		// asserts without waiting.
		Main.main(new String[0]);
	}

	@Test
	public void startRegistersAndEncryptsANewFile() throws Exception {
		Gui.waitFor("registration", () -> new RegKeyManager().query(Gui.RUN_KEY, "SecureDropbox"));
		write(new File(SEC, "new.txt"), "new file");
		Gui.waitFor("new.txt.fes", () -> decryptsTo(new File(DROPBOX, "new.txt.fes"), "new file"));
	}

	@Test
	public void initialSync() throws Exception {
		// A plain file found in Dropbox must be moved to SecDropbox and replaced by its .fes.
		assertFalse(new File(DROPBOX, "loose.txt").exists());
		assertTrue(holds(new File(SEC, "loose.txt"), "loose"));
		assertTrue(decryptsTo(new File(DROPBOX, "loose.txt.fes"), "loose"));
		// A .fes in a subfolder must be decrypted into the same relative path.
		assertTrue(holds(new File(SEC, "sub/remote.txt"), "remote"));
		assertTrue(decryptsTo(new File(DROPBOX, "local.txt.fes"), "local"));
		assertTrue(holds(new File(DROPBOX, "pair.txt.fes"), "not a cipher"));
		assertTrue(holds(new File(SEC, "pair.txt"), "pair"));
	}

	@Test
	public void liveSyncFromSecDropbox() throws Exception {
		File plain = write(new File(SEC, "edit.txt"), "first");
		Gui.waitFor("edit.txt.fes", () -> decryptsTo(new File(DROPBOX, "edit.txt.fes"), "first"));
		write(plain, "second, longer");
		Gui.waitFor("changed edit.txt.fes", () -> decryptsTo(new File(DROPBOX, "edit.txt.fes"), "second, longer"));
		Files.move(plain.toPath(), new File(SEC, "moved.txt").toPath());
		// Renaming the plain file must rename the .fes and leave nothing under the old name.
		Gui.waitFor("renamed .fes", () -> decryptsTo(new File(DROPBOX, "moved.txt.fes"), "second, longer") && !new File(DROPBOX, "edit.txt.fes").exists());
		Files.delete(new File(SEC, "moved.txt").toPath());
		Gui.waitFor("deleted .fes", () -> !new File(DROPBOX, "moved.txt.fes").exists());
		File folder = new File(SEC, "folder");
		folder.mkdir();
		Gui.waitFor("mirrored folder", () -> new File(DROPBOX, "folder").isDirectory());
		write(new File(folder, "inner.txt"), "inner");
		Gui.waitFor("inner.txt.fes", () -> decryptsTo(new File(DROPBOX, "folder/inner.txt.fes"), "inner"));
		// Deleting the folder recursively must remove the mirrored Dropbox folder.
		new ListenerOfSourceDir().deleteAllFloder(folder);
		Gui.waitFor("mirrored folder deletion", () -> !new File(DROPBOX, "folder").exists());

		// 名稱不長於 ".fes" 的檔案也是明文檔：新增與修改都直接加密，明文不經過 Dropbox
		File shortName = write(new File(SEC, "abc"), "short");
		// A one-element array lets the lambdas record whether a plain abc ever appeared in Dropbox
		// during either poll.
		boolean[] plainInDropbox = { false };
		Gui.waitFor("abc.fes", () -> { plainInDropbox[0] |= new File(DROPBOX, "abc").exists(); return decryptsTo(new File(DROPBOX, "abc.fes"), "short"); });
		write(shortName, "short, changed");
		Gui.waitFor("changed abc.fes", () -> { plainInDropbox[0] |= new File(DROPBOX, "abc").exists(); return decryptsTo(new File(DROPBOX, "abc.fes"), "short, changed"); });
		assertFalse(plainInDropbox[0]);

		// 解不開的 .fes(同名資料夾擋住它的明文檔)重試幾次就放棄，之後的同步照常進行
		new File(SEC, "docs").mkdir();
		Gui.waitFor("mirrored docs", () -> new File(DROPBOX, "docs").isDirectory());
		// docs.fes goes into SecDropbox next to the docs folder; only the later after.txt sync is
		// checked.
		Gui.encrypt(write(new File(ROOT, "other/docs"), "docs"), new File(SEC, "docs.fes"));
		write(new File(SEC, "after.txt"), "after");
		Gui.waitFor("after.txt.fes", () -> decryptsTo(new File(DROPBOX, "after.txt.fes"), "after"));
	}

	@Test
	public void liveSyncFromDropbox() throws Exception {
		File other = new File(ROOT, "other/arrived.txt.fes");
		other.getParentFile().mkdirs();
		Gui.encrypt(write(new File(ROOT, "other/arrived.txt"), "from another computer"), other);
		Files.copy(other.toPath(), new File(DROPBOX, "arrived.txt.fes").toPath());
		Gui.waitFor("decrypted arrival", () -> holds(new File(SEC, "arrived.txt"), "from another computer"));
		Gui.encrypt(write(new File(ROOT, "other/arrived.txt"), "changed on another computer"), other);
		// Overwrites in place rather than copying, so the change arrives as a modification of the
		// existing .fes.
		Files.write(new File(DROPBOX, "arrived.txt.fes").toPath(), Files.readAllBytes(other.toPath()));
		Gui.waitFor("decrypted change", () -> holds(new File(SEC, "arrived.txt"), "changed on another computer"));

		write(new File(DROPBOX, "dropped.txt"), "dropped plain");
		Gui.waitFor("dropped file moved", () -> holds(new File(SEC, "dropped.txt"), "dropped plain")
				&& !new File(DROPBOX, "dropped.txt").exists() && decryptsTo(new File(DROPBOX, "dropped.txt.fes"), "dropped plain"));

		// 隨即刪除的暫存檔不會讓監聽一直重試；名稱不長於 ".fes" 的明文檔(有內容的、空的)也移到 SecDropbox 並加密
		Files.delete(write(new File(DROPBOX, "short-lived.txt"), "temporary").toPath());
		write(new File(DROPBOX, "xyz"), "short plain");
		// wxyz is empty and its name is exactly as long as ".fes"; only the existence of its .fes
		// is checked.
		new File(DROPBOX, "wxyz").createNewFile();
		Gui.waitFor("short plain files moved", () -> holds(new File(SEC, "xyz"), "short plain") && decryptsTo(new File(DROPBOX, "xyz.fes"), "short plain")
				&& !new File(DROPBOX, "xyz").exists() && new File(SEC, "wxyz").isFile() && new File(DROPBOX, "wxyz.fes").isFile() && !new File(DROPBOX, "wxyz").exists());

		// Renaming the .fes in Dropbox must rename the plain file in SecDropbox.
		Files.move(new File(DROPBOX, "arrived.txt.fes").toPath(), new File(DROPBOX, "renamed.txt.fes").toPath());
		Gui.waitFor("renamed plain", () -> holds(new File(SEC, "renamed.txt"), "changed on another computer") && !new File(SEC, "arrived.txt").exists());

		write(new File(DROPBOX, ".dropbox.cache/partial.txt"), "cache");
		Files.delete(new File(DROPBOX, "renamed.txt.fes").toPath());
		Gui.waitFor("deleted plain", () -> !new File(SEC, "renamed.txt").exists());
		// 事件依序處理：刪除已同步時，快取中的檔案已被略過
		assertFalse(new File(SEC, ".dropbox.cache/partial.txt").exists());
		assertEquals("cache", Files.readString(new File(DROPBOX, ".dropbox.cache/partial.txt").toPath()));
		// 移走 Dropbox 中的明文檔後，那次刪除不會刪掉 SecDropbox 中的檔案
		assertTrue(holds(new File(SEC, "xyz"), "short plain"));
	}
}
