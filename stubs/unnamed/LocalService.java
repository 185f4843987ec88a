package unnamed;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.exception.CancelOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for the video sites the app shares to (Vimeo, Vine, Snapchat), which can't be reached
 * here: an "upload" copies the file into a local folder per site, and no outside host is called.
 */
final class LocalService {

	private LocalService() {
	}

	/**
	 * A sign-in takes any non-empty user and password.
	 */
	static void signIn(String user, String password) throws IOException {
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			throw new IOException("user and password are needed");
		}
	}

	static File folder(String site) {
		File folder = new File(DalderelApp.getAppContext().getFilesDir(), "uploads/" + site);
		folder.mkdirs();
		return folder;
	}

	/**
	 * Copies the file into the site's folder, reporting percent done, and returns the new id.
	 */
	static String upload(String site, String path, ProgressMultipartEntity.ProgressListener listener)
			throws IOException {
		String id = UUID.randomUUID().toString();
		File source = new File(path);
		byte[] buffer = new byte[64 * 1024];
		long done = 0;
		try (InputStream in = new FileInputStream(source);
			 OutputStream out = new FileOutputStream(new File(folder(site), id + "_" + source.getName()))) {
			int read;
			while ((read = in.read(buffer)) > 0) {
				if (listener != null && listener.isCancelled()) {
					throw new CancelOperationException();
				}
				out.write(buffer, 0, read);
				done += read;
				if (listener != null) {
					// For a 200 KiB file, reads of 64, 64, 64 and 8 KiB report 32, 64, 96 and 100
					// percent.
					listener.onProgress(100f * done / Math.max(1, source.length()));
				}
			}
		}
		return id;
	}
}
