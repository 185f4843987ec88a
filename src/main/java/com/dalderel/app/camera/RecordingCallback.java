/*
 * Only holds the Listener interface. CameraRecorder posts each call to the main thread, and every
 * stop reports through both of the last two methods.
 */
package com.dalderel.app.camera;

/**
 * What a recording reports, on the UI thread.
 */
public class RecordingCallback {

    public interface Listener {
        void onRecordingStarted();

        /**
         * The clip's file, or null when nothing was recorded.
         */
        void onRecordingStopped(String path);

        /**
         * A message for the user when saving failed, or null.
         */
        void onRecordingSaved(String message);
    }
}
