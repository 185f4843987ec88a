/*
 * Checks small helpers used around the app. A progress task runner works off the main thread and
 * reports back on it, and a multipart entity reports upload progress and stops on request. Further
 * tests cover permission checks, the rating dialog, output paths, playback pacing and time
 * formatting. Background work reports through the main looper, so tests idle it until a list they
 * watch fills. Each test that needs a context or window builds its own activity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.exception.CancelOperationException;
import com.dalderel.app.ui.dialog.AlertDialogs;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	/**
	 * Idles the main looper until the list gets an entry or 10 s pass. Callers assert afterwards,
	 * so a timeout shows up as a failed assert or an out-of-range read.
	 */
	private static void runMainLooperUntil(List<?> filled) {
		long end = System.currentTimeMillis() + 10000;
		while (filled.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void uploadCallbackShowsProgressThenTheResultOnTheMainThread() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Object> seen = new ArrayList<>();
		ProgressTask<String> task = new ProgressTask<String>(activity) {
			@Override
			public String doInBackground() {
				// Reports which thread ran the background work, so the result shows whether it
				// left the main thread.
				return Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "worker";
			}

			@Override
			public void onPostExecute(String result) {
				// super runs first; the later assert shows that it dismisses the progress dialog.
				super.onPostExecute(result);
				seen.add(result);
				seen.add(Thread.currentThread() == Looper.getMainLooper().getThread());
			}
		};
		AsyncRunner.execute(task);
		// execute shows the dialog at once, before any looper idle.
		ProgressDialog progress = task.getProgressDialog();
		assertTrue(progress.isShowing());
		runMainLooperUntil(seen);
		assertEquals("worker", seen.get(0));
		assertEquals(true, seen.get(1));
		assertFalse(progress.isShowing());
	}

	@Test
	public void aFailedTaskShowsItsErrorAndATaskOfAClosingScreenNeverRuns() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Object> seen = new ArrayList<>();
		AsyncRunner.execute(new ProgressTask<Void>(activity) {
			@Override
			public Void doInBackground() throws Exception {
				// The exception's message must become the message of the alert shown below.
				throw new IllegalStateException("disk full");
			}

			@Override
			public void onError(Exception e) {
				super.onError(e);
				seen.add(e);
			}
		});
		runMainLooperUntil(seen);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("disk full", shadowOf(shown).getMessage().toString());

		// Once the activity is finishing, execute must skip the task: doInBackground fails the
		// test if it is reached, and no new dialog, progress included, may appear.
		activity.finish();
		AsyncRunner.execute(new ProgressTask<Void>(activity) {
			@Override
			public Void doInBackground() {
				fail("a closing screen's task ran");
				return null;
			}
		});
		assertSame("no progress shown", shown, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void multipartUploadReportsProgressAndStopsWhenCancelled() throws Exception {
		final List<Float> progress = new ArrayList<>();
		final boolean[] cancelled = {false};
		ProgressMultipartEntity entity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
				new ProgressMultipartEntity.ProgressListener() {
					@Override
					public void onProgress(float percentage) {
						progress.add(percentage);
					}

					@Override
					public boolean isCancelled() {
						return cancelled[0];
					}
				});
		// A body of 20000 characters gives the writer enough bytes to report progress as it goes.
		entity.addPart("video", new StringBody(new String(new char[20000]).replace('\0', 'x')));
		entity.writeTo(new ByteArrayOutputStream());
		assertFalse(progress.isEmpty());
		// The last report must be 100, within 0.5, once the whole body is written.
		assertEquals(100f, progress.get(progress.size() - 1), 0.5f);

		// Once isCancelled turns true, writeTo must throw CancelOperationException instead of
		// finishing.
		cancelled[0] = true;
		try {
			entity.writeTo(new ByteArrayOutputStream());
			fail("a cancelled upload went on");
		} catch (CancelOperationException expected) {
			// the listener asked to stop
		}
	}

	@Test
	public void permissionsAreCheckedAndADenialIsToldToTheUser() {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric grants nothing by default, so the microphone check fails until RECORD_AUDIO
		// is granted.
		assertFalse(PermissionHelper.hasMicrophonePermission(app));
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(PermissionHelper.hasMicrophonePermission(app));
		assertFalse(PermissionHelper.hasStoragePermission(app));

		// Results come in request order; a single denial makes the storage check false, and an
		// empty array counts as not granted.
		int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
		assertFalse(PermissionHelper.isStoragePermissionGranted(denied));
		assertFalse(PermissionHelper.isCameraPermissionGranted(new int[0]));
		// A denied storage result is shown to the user as a toast with the storage-denied string.
		PermissionHelper.onStoragePermissionResult(activity, denied);
		assertEquals(app.getString(video.shows.videoshow.video.R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ratingDialogShowsUntilTheUserAnswersIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog dialog = AlertDialogs.showRatingDialog(activity);
		assertNotNull(dialog);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(DalderelApp.get(activity).getAppSettings().shouldShowRatingDialog());
		assertNull(AlertDialogs.showRatingDialog(activity));
	}

	@Test
	public void outputFilesAreNewAndPreparedFilesStartEmpty() throws Exception {
		FileUtils.prepareDirectory(1);
		// Two paths asked for in a row must differ, so consecutive outputs don't share a file;
		// prepareDirectory made their parent folder.
		String first = FileUtils.createOutputPath(1);
		String second = FileUtils.createOutputPath(1);
		assertNotEquals(first, second);
		assertTrue(new File(first).getParentFile().isDirectory());

		File old = new File(FileUtils.getProjectDir(7), "audiorecord.raw");
		assertTrue(old.createNewFile());
		// prepareFile deletes an existing file so that recording starts empty, and isAvailable
		// then reports it missing.
		FileUtils.prepareFile(old.getPath());
		assertFalse(old.exists());
		assertFalse(FileUtils.isAvailable(old.getPath()));
	}

	@Test
	public void playbackPacingHoldsNoFrameBackAfterHalfAnHour() throws Exception {
		final PlaybackClock clock = new PlaybackClock();
		clock.throttle(0);
		// throttle(0) runs first, and then syncStart is moved back 40 minutes by reflection.
		java.lang.reflect.Field anchor = PlaybackClock.class.getDeclaredField("syncStart");
		anchor.setAccessible(true);
		anchor.set(clock, System.currentTimeMillis() - 40 * 60 * 1000L);
		// the frame due now, 40 minutes in, plays without waiting
		Thread pacing = new Thread(() -> clock.throttle(40 * 60 * 1000000L));
		pacing.start();
		// The join waits at most 1 s; a thread still alive after that was held back for a frame
		// that was already due.
		pacing.join(1000);
		boolean held = pacing.isAlive();
		pacing.interrupt();
		assertFalse(held);
	}

	@Test
	public void timesAndDurationsReadAsTheScreensShowThem() {
		// 63500 ms reads as minutes, seconds and tenths. Durations under a minute show seconds
		// with one decimal, and longer ones show minutes and seconds.
		assertEquals("1:03.5", Clock.formatTime(63500));
		assertEquals("2.5s", Clock.formatDuration(2500));
		assertEquals("1:05", Clock.formatDuration(65000));
		// Sorting the shuffle must give back 0 to 4, so each index appears exactly once.
		List<Integer> order = DensityUtils.shuffledIndices(5);
		Collections.sort(order);
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4), order);
	}
}
