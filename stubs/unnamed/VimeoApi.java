package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Vimeo API, which can't be reached here: the sign-in code is traded for a local
 * token, and an upload copies the file into a local folder (see LocalService).
 */
public class VimeoApi {

	public static JSONObject getAccessToken(String code, String redirectUri) throws IOException, JSONException {
		// Vimeo would reject an unknown code. Here any non-empty code and redirect URI pass, and
		// the code itself becomes the access token.
		LocalService.signIn(code, redirectUri);
		return new JSONObject().put("access_token", code).put("token_type", "bearer")
				.put("user", new JSONObject().put("upload_quota", new JSONObject().put("space",
						new JSONObject().put("free", LocalService.folder("vimeo").getUsableSpace()))));
	}

	public static JSONObject getUploadTicket(String tokenType, String token) throws JSONException {
		if (token == null || token.isEmpty()) {
			return new JSONObject().put("error", "");
		}
		return new JSONObject().put("upload_link_secure", new File(LocalService.folder("vimeo"), tokenType).getPath());
	}

	public static String upload(String link, String path, ProgressMultipartEntity.ProgressListener listener)
			throws IOException {
		return LocalService.upload("vimeo", path, listener);
	}
}
