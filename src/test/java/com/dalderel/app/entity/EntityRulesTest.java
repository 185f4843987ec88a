/*
 * Sets out the rules of the entity classes with no screen involved. It covers JSON round trips and
 * value equality of video settings and recordings, orientation from size and rotation, bubble
 * identity and hit testing, project timing with an intro shift, and how a colour is split into
 * fractions.
 */
package com.dalderel.app.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest {

	@Test
	public void videoSettingsRoundTripItsJsonAndCompareByValue() throws Exception {
		// An empty JSON object yields the defaults, with resolution 0.
		VideoSettings defaults = new VideoSettings("{}");
		assertEquals(0, defaults.getResolution());

		VideoSettings low = new VideoSettings("{}");
		low.setResolution(2);
		// Parsing the written JSON back must give an object equal in value and in hash to the one
		// written, and different from the defaults.
		VideoSettings read = new VideoSettings(low.toJSON().toString());
		assertEquals(2, read.getResolution());
		assertEquals(low, read);
		assertEquals(low.hashCode(), read.hashCode());
		assertNotEquals(defaults, read);
	}

	@Test
	public void outputSizesFollowTheOrientation() {
		// Landscape and portrait are the same 1280 by 720 frame turned on its side, while square
		// at the low size is 360 on each side.
		assertEquals(new Point(1280, 720), VideoSettings.getDefaultResolutionSizeBasedOnOrientation(VideoSettings.Orientation.LANDSCAPE));
		assertEquals(new Point(720, 1280), VideoSettings.getDefaultResolutionSizeBasedOnOrientation(VideoSettings.Orientation.PORTRAIT));
		assertEquals(new Point(360, 360), VideoSettings.getVideoSizeBasedOnOrientation(VideoSettings.VIDEO_RESOLUTION_LOW_SIZE, VideoSettings.Orientation.SQUARE));
	}

	@Test
	public void clipOrientationCountsItsRotation() {
		VideoClip clip = new VideoClip();
		clip.setVideoWidth(1920);
		clip.setVideoHeight(1080);
		assertEquals(VideoSettings.Orientation.LANDSCAPE, clip.getOrientation());
		// One rotate adds 90 degrees, and a 1920 by 1080 clip turned on its side counts as
		// portrait.
		clip.rotate();
		assertEquals(90, clip.getRotateAngle());
		assertEquals(VideoSettings.Orientation.PORTRAIT, clip.getOrientation());
		// Rotating from 270 wraps to 0 instead of reaching 360.
		clip.setRotateAngle(270);
		clip.rotate();
		assertEquals(0, clip.getRotateAngle());
	}

	@Test
	public void recordingsRoundTripTheirJsonAndRejectOtherText() {
		Recordings recordings = new Recordings();
		Recordings.Recording run = new Recordings.Recording();
		run.mode = RecordMode.STOP_MO;
		run.isSquare = true;
		run.addRecord("/a.jpg");
		run.addRecord("/b.jpg");
		recordings.add(run);

		// The round trip keeps the mode, the square flag and the order of the files.
		Recordings read = Recordings.fromJson(recordings.toJson());
		assertEquals(RecordMode.STOP_MO, read.getLast().mode);
		assertTrue(read.getLast().isSquare);
		assertEquals(Arrays.asList("/a.jpg", "/b.jpg"), read.getLast().getFileList());

		// Text that is not JSON gives null instead of throwing.
		assertNull(Recordings.fromJson("not json"));
		// Once the only recording is removed, getLast returns null rather than throwing.
		read.removeLast();
		assertNull(read.getLast());
		assertEquals(RecordMode.VIDEO, RecordMode.getByValue(9));
	}

	@Test
	public void bubblesAreTheSameForTheSameItemAndHitAroundTheirAnchor() {
		SubtitleData subtitle = new SubtitleData();
		Bubble a = new Bubble();
		a.setObject(subtitle);
		Bubble b = new Bubble();
		b.setObject(subtitle);
		Bubble sound = new Bubble();
		sound.setObject(new AudioData());
		// Bubbles are equal when they wrap the same subtitle object, and a bubble wrapping an
		// audio object differs from them.
		assertEquals(a, b);
		assertNotEquals(a, sound);
		assertTrue(sound.isAudio());

		a.setOriginalXY(100, 40);
		assertTrue(a.isDisplayOnScreen());
		// With the anchor at (100, 40) and a 30 by 30 touch area, a touch at (90, 50) hits and a
		// touch at (120, 50) misses.
		assertTrue(a.isInTouch(90, 50, 30, 30));
		assertFalse(a.isInTouch(120, 50, 30, 30));
		// resetXY returns to the original point rather than the last point set, and
		// resetOriginalXY then takes the bubble off the screen.
		a.setXY(300, 10);
		a.resetXY();
		assertEquals(100f, a.getX(), 0f);
		a.resetOriginalXY();
		assertFalse(a.isDisplayOnScreen());
	}

	@Test
	public void projectTimesShiftForAnIntroAndBubblesStayInside() throws Exception {
		VideoProject project = new VideoProject("p", 3000);
		VideoClip clip = new VideoClip();
		clip.setDuration(4000);
		project.getClipList().add(clip);
		// Recounting after the clip is added makes the duration 4000, the clip's length, which is
		// shown as 0:04.
		project.recountVideoDurationAndFrames();

		assertEquals(4000, project.getDuration());
		assertEquals("0:04", project.getDurationAsHumanReadable());
		// Start times are clamped into the project: 9000 becomes 3999, one below the 4000 ms
		// length, and -5 becomes 0.
		assertEquals(3999, project.adjustBubbleStartTime(9000));
		assertEquals(0, project.adjustBubbleStartTime(-5));

		// A 2000 ms intro shift takes the length from 4000 to 6000 and is stored on the clip as
		// secondsBefore; shifting by 0 clears it again.
		project.shiftVideoDuration(2000);
		assertEquals(6000, project.getDuration());
		assertEquals(2000, clip.getSecondsBefore());
		project.shiftVideoDuration(0);
		assertEquals(0, clip.getSecondsBefore());
	}

	@Test
	public void backgroundColourBecomesRgbaFractions() {
		VideoProject project = new VideoProject("p", 3000);
		// 0xFFFF0000 has alpha 255 and red 255, giving 1, 0, 0, 1 in RGBA order; an alpha of 0x80
		// is 128/255, about 0.5.
		project.saveBackgroundColor(0xFFFF0000);
		assertArrayEquals(new float[] {1f, 0f, 0f, 1f}, project.getBackgroundColorArray(), 0f);
		project.saveBackgroundColor(0x800000FF);
		assertEquals(0.5f, project.getBackgroundColorArray()[3], 0.01f);
	}
}
