/*
 * Loads subtitle styling data from bundled assets: a JSON array of color strings and a JSON object
 * of fonts keyed by index. Each loader reads its asset once when constructed and logs failures
 * instead of throwing. After a failed load the getters fall back to white, null, zero or a shorter
 * font list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubtitleResources {

	public static class SubtitleColors {

		private Context context;
		private JSONArray colors;

		public SubtitleColors(Context context) {
			// The application context is kept, so the object holds no activity.
			this.context = context.getApplicationContext();
			loadColors();
		}

		/**
		 * Returns white when the list failed to load, the position is out of range, or the string
		 * is not a color that Color.parseColor accepts.
		 */
		public int getColor(int position) {
			int result = Color.WHITE;
			try {
				result = Color.parseColor(colors.getString(position));
			} catch (Exception e) {
				Logger.logException(e);
			}
			return result;
		}

		public String getColorString(int position) {
			String result = null;
			try {
				// Returns null in the same cases where getColor gives white.
				result = colors.getString(position);
			} catch (Exception e) {
				Logger.logException(e);
			}
			return result;
		}

		public int getColorCount() {
			return colors != null ? colors.length() : 0;
		}

		private void loadColors() {
			try {
				parseColorsFile();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		private void parseColorsFile() throws Exception {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(context.getAssets().open("subtitle_colors.json")));
				StringBuilder buffer = new StringBuilder();
				String line;
				// Lines are joined without separators, which JSON parsing does not need.
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				colors = new JSONArray(buffer.toString());
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
	}

	public static class SubtitleFont {

		private int id;
		private String title;
		private String filename;

		/**
		 * These setters are package-private and are filled only by SubtitleFontManager while
		 * parsing.
		 */
		void setId(int id) {
			this.id = id;
		}

		void setTitle(String title) {
			this.title = title;
		}

		void setFilename(String filename) {
			this.filename = filename;
		}

		public String getFilename() {
			return filename;
		}

		/**
		 * Creates a new Typeface from the asset on every call; nothing is cached.
		 */
		public Typeface loadTypeface(Context context) {
			return Typeface.createFromAsset(context.getAssets(), getFilename());
		}
	}

	public static class SubtitleFontManager {
		private static volatile SubtitleFontManager instance;

		private Context context;
		private List<SubtitleFont> fonts;

		/**
		 * Uses double-checked locking on the volatile field; once the instance exists, the context
		 * passed on later calls is ignored.
		 */
		public static SubtitleFontManager getInstance(Context context) {
			if (instance == null) {
				synchronized (SubtitleFontManager.class) {
					if (instance == null) {
						instance = new SubtitleFontManager(context);
					}
				}
			}
			return instance;
		}

		private SubtitleFontManager(Context context) {
			this.context = context.getApplicationContext();
			this.fonts = new ArrayList<>();
			loadFonts();
		}

		public List<SubtitleFont> getFonts() {
			return fonts;
		}

		/**
		 * Loads the font at that list position, and throws IndexOutOfBoundsException past the last
		 * loaded font.
		 */
		public Typeface getTypeface(int position) {
			return fonts.get(position).loadTypeface(context);
		}

		private void loadFonts() {
			try {
				parseFontsFile();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		private void parseFontsFile() throws Exception {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(context.getAssets().open("subtitle_fonts.json")));
				StringBuilder buffer = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}

				JSONObject jsonObject = new JSONObject(buffer.toString());
				// Keys must be consecutive strings starting at "0". For keys 0, 1 and 3 the loop
				// asks for 0, 1 and 2, and the missing 2 throws; loadFonts logs it, and fonts
				// keeps only the two parsed before.
				for (int j = 0; j < jsonObject.length(); j++) {
					fonts.add(parseFont(j, jsonObject.getJSONObject(String.valueOf(j))));
				}

			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}

		/**
		 * The font id is its key index; title and filename are required, and a missing one aborts
		 * the rest of the load as above.
		 */
		private SubtitleFont parseFont(int id, JSONObject jsonObject) throws Exception {
			SubtitleFont result = new SubtitleFont();
			result.setId(id);
			result.setTitle(jsonObject.getString("title"));
			result.setFilename(jsonObject.getString("filename"));
			return result;
		}
	}
}
