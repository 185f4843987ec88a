/*
 * Helpers shared by the screen tests: timed waits that idle the main looper on wall-clock time so
 * background threads can post back, a small JPEG fixture, and a reader for the latest alert's
 * message. Both waits give up after 10 s without failing, which leaves the caller's next assertion
 * to report the problem.
 */
package com.dalderel.app.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * What the screen tests share: waiting for a screen's background work, the dialog it showed, and
 * a picture to import.
 */
final class Screens {

    private Screens() {
    }

    /**
     * Runs the main looper until the screen finishes, or 10 s have passed.
     */
    static void idleUntilFinishing(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until the condition holds, or 10 s have passed, for work that goes to
     * a background thread and back.
     */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // An exception thrown by the condition ends the wait and reaches the test. The idle after
        // the loop runs tasks posted since the last check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A small JPEG in the app's files.
     */
    static File picture(String name) throws Exception {
        // Writes a 64 x 48 picture, unlike the 40 x 30 one from MediaScreensTest.file; any
        // existing file of that name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    static String dialogMessage() {
        // Returns null when no dialog has been shown; a latest dialog that is not an AlertDialog
        // fails the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
