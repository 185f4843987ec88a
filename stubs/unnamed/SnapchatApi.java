package unnamed;

import com.dalderel.app.entity.SnapchatFriend;
import com.dalderel.app.exception.SnapchatApiException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Snapchat service, which can't be reached here: sign-ins take any non-empty
 * credentials, the friends are the ones sent to before, and an upload copies the file into a local
 * folder (see LocalService).
 */
public class SnapchatApi {

	private static String user;

	public static String loginGoogle(String email, String password) throws SnapchatApiException {
		signIn(email, password);
		return UUID.randomUUID().toString();
	}

	public static String createMediaId(String user) {
		return user + "~" + UUID.randomUUID();
	}

	public static JSONObject getDeviceTokens() throws JSONException {
		return new JSONObject().put("dtoken1i", UUID.randomUUID().toString()).put("dtoken1v", UUID.randomUUID().toString());
	}

	public static boolean login(String user, String password, String googleToken, String dtoken1i, String dtoken1v,
								String attestation, long uploadId) throws SnapchatApiException {
		signIn(user, password);
		SnapchatApi.user = user;
		return googleToken != null;
	}

	public static List<SnapchatFriend> getFriends() throws SnapchatApiException {
		if (user == null) {
			throw new SnapchatApiException("not signed in");
		}
		List<SnapchatFriend> friends = new ArrayList<>();
		// Snapchat's friend list comes from the account; here the friends are only the recipients
		// of the latest local send.
		for (String name : SnapchatSender.recipients()) {
			friends.add(new SnapchatFriend(name));
		}
		return friends;
	}

	public static void uploadVideo(String mediaId, String path, ProgressMultipartEntity.ProgressListener listener)
			throws SnapchatApiException, IOException {
		if (user == null) {
			throw new SnapchatApiException("not signed in");
		}
		LocalService.upload("snapchat", path, listener);
	}

	private static void signIn(String user, String password) throws SnapchatApiException {
		try {
			LocalService.signIn(user, password);
		} catch (IOException e) {
			throw new SnapchatApiException(e.getMessage());
		}
	}
}
