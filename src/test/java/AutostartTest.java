/*
 * Deletes the .reg-stub file under HOME and checks that the Run key has no SecureDropbox value,
 * then constructs StartUp and polls up to 60 seconds for that value to appear.
 */
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/** 開機自動執行：尚未登錄時查無此值，StartUp 執行 Startup.bat(經由 stubs/reg)後查得到 */
public class AutostartTest {
	@Test(timeout = 60000) // 無法執行 Startup.bat 時，警告對話框會卡住
	public void autostartRoundTrip() throws Exception {
		new File(System.getenv("HOME"), ".reg-stub").delete();
		RegKeyManager rkm = new RegKeyManager();
		assertFalse(rkm.query(Gui.RUN_KEY, "SecureDropbox"));
		new StartUp();
		Gui.waitFor("registration", () -> rkm.query(Gui.RUN_KEY, "SecureDropbox"));
	}
}
