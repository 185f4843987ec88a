/*
 * Checks project storage as the editor drives it: a project is created with its folder, picked
 * media are imported through the import handler, subtitles and sounds are stored straight through
 * the DAOs, and a fresh query reads everything back. Imports finish asynchronously and report on
 * the main thread, so each test waits for the listener by idling the Robolectric main looper
 * before it asserts. setUp fetches the shared DAO manager that all tests use. The delete tests
 * check that clip orders, transitions, sound durations and the project folder stay consistent.
 */
package com.dalderel.app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalderel.app.db.DaoManager;
import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.MediaItem;
import unnamed.ProjectPaths;

/**
 * A project built the way the editor builds it: created, filled by importing picked media, with a
 * subtitle and a sound, then read back from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectEditingTest {

	private Application app;
	/**
	 * DAO manager from the database singleton; tests write rows with it directly and query them
	 * back.
	 */
	private DaoManager daos;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		daos = DatabaseManager.getInstance().getHelper().getDaoManager();
	}

	/**
	 * Imports through ErrorHandler as the gallery does, and waits for the listener on the main
	 * thread.
	 */
	private List<VideoClip> importMedia(VideoProject project, int position, MediaItem... items) {
		// Holder that the listener fills; a list lets the anonymous class record the clips and
		// lets the wait loop test for completion.
		final List<List<VideoClip>> result = new ArrayList<>();
		ErrorHandler handler = new ErrorHandler(app, project);
		handler.setImportListener(new ErrorHandler.ImportListener() {
			@Override
			public void onImportFinished(List<VideoClip> clips, boolean addAudio) {
				result.add(clips);
			}

			@Override
			public void onImportError(Exception e) {
				// Errors and cancels are rethrown as AssertionError, so a failed import fails the
				// test from inside the looper idle instead of waiting out the timeout.
				throw new AssertionError(e);
			}

			@Override
			public void onImportCancelled() {
				throw new AssertionError("cancelled");
			}
		});
		handler.importMedia(Arrays.asList(items), position);
		// Polls the main looper for up to 10 s. The assert below then requires exactly one finish
		// callback, so both a timeout and a second callback fail.
		long end = System.currentTimeMillis() + 10000;
		while (result.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("import finished", 1, result.size());
		return result.get(0);
	}

	private static MediaItem photo(String path) {
		return new MediaItem(MediaItem.MediaType.PHOTOS, path);
	}

	private static MediaItem video(String path, int duration) {
		// The duration given in ms becomes the imported clip's duration, as the read-back asserts
		// show.
		return new MediaItem(1, MediaItem.MediaType.VIDEOS, path, duration);
	}

	@Test
	public void projectWithClipsSubtitlesAndSoundsIsSavedAndReadBack() throws Exception {
		VideoProject project = ErrorHandler.createProject(app);
		assertNotNull(project);
		assertTrue(new File(ProjectPaths.getProjectPath(0, project)).isDirectory());

		List<VideoClip> imported = importMedia(project, 0, photo("/photos/a.jpg"), video("/videos/b.mp4", 5000),
				photo("/photos/c.jpg"));
		assertEquals(3, imported.size());

		SubtitleData subtitle = new SubtitleData();
		subtitle.setProject(project);
		subtitle.setText("Hello");
		subtitle.setStartTime(4000);
		daos.getVideoSubtitles().create(subtitle);
		daos.getVideoSounds().create(new AudioData(project, "Song", 1, "Sounds/Tracks/song.mp3", 1000, 8000, 0, 8000, 1, 0));

		VideoProject read = daos.getVideoProjects().queryForId(project.getId());
		// Durations and frame counts are derived values, so they are recounted on the freshly
		// queried project before they are read.
		read.recountVideoDurationAndFrames();
		List<VideoClip> clips = read.getClipList();
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(clips.get(0).getOrder(), clips.get(1).getOrder(), clips.get(2).getOrder()));
		assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(clips.get(0).getType(), clips.get(1).getType(), clips.get(2).getType()));
		// photos last the new project's photo duration, the video its own length
		assertEquals(ErrorHandler.DEFAULT_PHOTO_DURATION, clips.get(0).getDuration());
		// Two photos at the default duration plus the 5000 ms video add up to 2 ×
		// DEFAULT_PHOTO_DURATION + 5000.
		assertEquals(2 * ErrorHandler.DEFAULT_PHOTO_DURATION + 5000, read.getDuration());
		// one frame for each 2 s begun: 3000 ms gives 2, 5000 ms gives 3
		assertEquals(2 + 3 + 2, read.getVideoFramesCount());
		// Frames before the third clip are those of the two clips ahead of it: 2 + 3 = 5.
		assertEquals(5, clips.get(2).getFramesBefore());
		assertEquals(ErrorHandler.DEFAULT_PHOTO_DURATION + 5000, clips.get(2).getSecondsBefore());
		// The video's 5000 ms spread over its 3 frames gives about 1666.67 ms per frame.
		assertEquals(5000f / 3, clips.get(1).getFramesDuration(), 0.01f);
		// assertSame shows that the clip list is kept after the recount rather than rebuilt on
		// each call.
		assertSame(clips, read.getClipList());

		assertEquals("Hello", read.getSubtitleList().iterator().next().getText());
		AudioData sound = read.getSoundList().iterator().next();
		assertTrue(sound.isFadeIn());
		assertFalse(sound.isFadeOut());
		assertEquals(read.getId(), sound.getProject().getId());
	}

	@Test
	public void importInTheMiddleMovesTheLaterClips() throws Exception {
		VideoProject project = ErrorHandler.createProject(app);
		// The first import fills orders 0 and 1. Importing at position 1 gives the photo order 1,
		// so the second video must move to order 2.
		importMedia(project, 0, video("/v/1.mp4", 1000), video("/v/2.mp4", 1000));
		List<VideoClip> added = importMedia(project, 1, photo("/p/x.jpg"));

		assertEquals(1, added.get(0).getOrder());
		VideoProject read = daos.getVideoProjects().queryForId(project.getId());
		assertEquals("/v/1.mp4", read.getClipByIndex(0).getFile());
		assertEquals("/p/x.jpg", read.getClipByIndex(1).getFile());
		assertEquals("/v/2.mp4", read.getClipByIndex(2).getFile());
		assertEquals(2, read.getClipByIndex(2).getOrder());
	}

	@Test
	public void deletingAClipDropsTransitionsLeftOutOfPlaceAndFitsTheSounds() throws Exception {
		VideoProject project = ErrorHandler.createProject(app);
		List<VideoClip> clips = importMedia(project, 0, video("/v/1.mp4", 4000), video("/v/2.mp4", 4000),
				video("/v/3.mp4", 4000));
		// A type 2 transition is stored at order 2 and the third video is moved from order 2 to 3,
		// so the clips read video, video, transition, video.
		VideoClip transition = new VideoClip();
		transition.setType(2);
		transition.setDuration(1000);
		transition.setProject(project);
		transition.setOrder(2);
		daos.getVideoClips().create(transition);
		clips.get(2).setOrder(3);
		clips.get(2).update();
		AudioData sound = new AudioData(project, "Song", 0, "/music/song.mp3", 8000, 5000, 0, 5000, 0, 0);
		daos.getVideoSounds().create(sound);
		// Refreshing loads the stored transition and the new order, so getClipByIndex(3) is the
		// last video.
		project.refresh();

		// deleting the clip after the transition leaves it last, where it can't stay
		ErrorHandler.deleteClip(project, project.getClipByIndex(3));

		VideoProject read = daos.getVideoProjects().queryForId(project.getId());
		assertEquals(2, read.getClipList().size());
		// With the last video gone, the transition would have no clip after it, so it is removed
		// too and only the two videos remain.
		assertFalse(read.hasTransitions());
		// Two 4000 ms videos remain, giving 8000.
		assertEquals(8000, read.getDuration());
		// Orders are renumbered after the deletion, so the second video sits at order 1.
		assertEquals(1, read.getClipByIndex(1).getOrder());
		// the sound started at the old end, so nothing of it is left inside the project
		assertEquals(0, read.getSoundList().iterator().next().getDuration());
	}

	@Test
	public void deletingAProjectRemovesItsRowsAndFolder() throws Exception {
		VideoProject project = ErrorHandler.createProject(app);
		importMedia(project, 0, photo("/p/x.jpg"));
		// The folder path is taken before the delete, while the project still exists.
		File folder = new File(ProjectPaths.getProjectPath(0, project));
		project.refresh();

		ErrorHandler.deleteProject(project);

		assertNull(daos.getVideoProjects().queryForId(project.getId()));
		// The test expects no clip rows left at all, so the project's clips are deleted along with
		// it.
		assertEquals(0, daos.getVideoClips().countOf());
		assertFalse(folder.exists());
	}
}
