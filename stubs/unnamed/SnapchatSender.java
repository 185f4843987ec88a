package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for sending a Snapchat snap, which can't be done here: the send is written into the
 * local Snapchat folder (see LocalService), and its recipients become the friends list.
 */
public class SnapchatSender {

	public static void sendMedia(String mediaId, List<String> recipients, String title, String thumbnailPath,
								 long durationMs) throws IOException {
		if (recipients.isEmpty()) {
			throw new IOException("no recipients");
		}
		List<String> lines = new ArrayList<>(recipients);
		lines.add(0, mediaId + " " + durationMs + " " + title);
		Files.write(new File(LocalService.folder("snapchat"), "sent.txt").toPath(), lines);
	}

	static List<String> recipients() {
		File sent = new File(LocalService.folder("snapchat"), "sent.txt");
		try {
			List<String> lines = Files.readAllLines(sent.toPath());
			// Drops the header line. Each send overwrites the file, so only the latest send's
			// recipients remain.
			return lines.subList(1, lines.size());
		} catch (IOException e) {
			return Collections.emptyList();
		}
	}
}
