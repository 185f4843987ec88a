package unnamed;

/**
 * Stand-in for the analytics service, which can't be had here: each event goes to the log only.
 */
public class Analytics {

	private static final Analytics INSTANCE = new Analytics();

	public static Analytics getInstance() {
		return INSTANCE;
	}

	public void trackScreen(String screen) {
		Logger.info("screen " + screen);
	}

	public void trackShare(String target, int projectId) {
		Logger.info("share to " + target + " of project " + projectId);
	}

	public void trackFilter(String filter) {
		Logger.info("filter " + filter);
	}

	public void trackTheme(String theme) {
		Logger.info("theme " + theme);
	}

	public void logEvent(String event) {
		Logger.info("event " + event);
	}
}
