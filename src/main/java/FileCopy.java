/*
 * Copies a file, creating the destination's folders and replacing any existing target.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/*複製檔案*/
public class FileCopy {
	
	/** 複製檔案並取代已存在的檔案，目的地資料夾不存在時一併建立 */
	public void copyFile(String from, String to) throws IOException {
		// Made absolute so getParentFile is not null for a bare file name.
		File destinFile = new File(to).getAbsoluteFile();
		destinFile.getParentFile().mkdirs();
		Files.copy(new File(from).toPath(), destinFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
