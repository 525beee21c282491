/*
 * Checks whether a registry value exists by running reg query and testing for exit code zero.
 */
import java.io.IOException;

/*查詢註冊表*/
public class RegKeyManager {
	
	/** 以 reg query 查詢註冊表中是否有該值 */
	public boolean query(String key, String valueName) throws IOException {
		Process p = Runtime.getRuntime().exec(new String[] { "reg", "query", key, "/v", valueName });
		// Drains output so the child cannot block on a full pipe.
		p.getInputStream().readAllBytes();
		try {
			return p.waitFor() == 0;
		} catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}
}
