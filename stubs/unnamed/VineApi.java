package unnamed;

import com.dalderel.app.entity.VineCategory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Vine API, which can't be reached here: a few fixed channels, a sign-in that
 * takes any non-empty credentials, and uploads copied into a local folder (see LocalService).
 */
public class VineApi {

	private static boolean signedIn;

	public static List<VineCategory> fetchCategories() {
		List<VineCategory> categories = new ArrayList<>();
		String[] names = {"Comedy", "Art", "Music", "Family"};
		for (int i = 0; i < names.length; i++) {
			// Vine served its channels from its server. Here there are always these four, with ids
			// 1 to 4 in this order.
			categories.add(new VineCategory(i + 1, names[i]));
		}
		return categories;
	}

	public static void login(String email, String password) throws IOException {
		LocalService.signIn(email, password);
		signedIn = true;
	}

	public static String uploadVideo(String path, UploadProgress.Listener listener) throws IOException {
		checkSignedIn();
		return LocalService.upload("vine", path, listener);
	}

	public static String uploadThumbnail(String path) throws IOException {
		checkSignedIn();
		return LocalService.upload("vine", path, null);
	}

	/**
	 * Keeps the post next to its video.
	 */
	public static void postVine(String videoId, String thumbnailId, String caption, int categoryId) throws IOException {
		checkSignedIn();
		Files.write(new File(LocalService.folder("vine"), videoId + ".txt").toPath(),
				(categoryId + "\n" + thumbnailId + "\n" + caption).getBytes("UTF-8"));
	}

	private static void checkSignedIn() throws IOException {
		if (!signedIn) {
			throw new IOException("not signed in");
		}
	}
}
