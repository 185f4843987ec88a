/*
 * A single process-wide holder for social media account data and video settings, both kept as JSON
 * strings in one private SharedPreferences file. It loads SocialMediaInfo on first use and
 * registers itself as that object's Storage, so saves return through save.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.SocialMediaInfo;
import com.dalderel.app.entity.VideoSettings;

public class SocialMediaStorage implements SocialMediaInfo.Storage {

	private static SocialMediaStorage instance = null;
	private Context context;
	private SocialMediaInfo socialMediaInfo;
	private SharedPreferences preferences;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static SocialMediaStorage getInstance() {
		if (instance == null) {
			instance = new SocialMediaStorage();
		}
		return instance;
	}

	private SocialMediaStorage() {
		this.context = DalderelApp.getAppContext();
		try {
			loadStorage();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private void loadStorage() throws Exception {
		preferences = context.getSharedPreferences("resource_storage", Context.MODE_PRIVATE);
		try {
			// A missing key parses as an empty object, and unparsable data falls back to a blank
			// SocialMediaInfo.
			socialMediaInfo = new SocialMediaInfo(preferences.getString("social_media_info", "{}"));
		} catch (Exception e) {
			Logger.logException(e);
			socialMediaInfo = new SocialMediaInfo();
		}
		socialMediaInfo.setStorage(this);
	}

	public SocialMediaInfo getSocialMediaInfo() {
		return socialMediaInfo;
	}

	public VideoSettings getVideoSettings() {

		VideoSettings settings;
		try {
			// Parsed fresh on every call, and returns null rather than defaults when parsing
			// fails.
			settings = new VideoSettings(preferences.getString("video_settings", "{}"));
		} catch (Exception e) {
			settings = null;
			Logger.logException(e);
		}
		return settings;
	}

	public SocialMediaStorage saveVideoSettings(VideoSettings videoSettings) {
		try {
			// commit writes synchronously; a failure is only logged, and the instance is still
			// returned for chaining.
			preferences.edit().putString("video_settings", videoSettings.toJSON().toString()).commit();
		} catch (Exception e) {
			Logger.logException(e);
		}
		return this;
	}

	@Override
	public void save(SocialMediaInfo mediaInfo) {
		try {
			// Stores the toEncryptedJson output; the cached info is replaced only when writing did
			// not throw.
			preferences.edit().putString("social_media_info", mediaInfo.toEncryptedJson().toString()).commit();
			socialMediaInfo = mediaInfo;
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
