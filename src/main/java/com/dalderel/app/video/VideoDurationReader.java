/*
 * Reads a video's length from its metadata with a MediaMetadataRetriever that is released after
 * every call.
 */
package com.dalderel.app.video;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

import unnamed.Logger;

/**
 * A video's length.
 */
public class VideoDurationReader {

    /**
     * The duration in ms from the file's metadata, 0 when it can't be read.
     */
    public static int readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration key gives 0.
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            Logger.logException(e);
            return 0;
        } finally {
            try {
                // Runs after the return value is computed, on success and on failure alike.
                retriever.release();
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
    }
}
