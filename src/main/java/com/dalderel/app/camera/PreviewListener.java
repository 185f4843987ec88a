/*
 * Receives one preview picture, on the UI thread, where CameraGLView posts it.
 */
package com.dalderel.app.camera;

import android.graphics.Bitmap;

/**
 * Gets one picture of the camera preview.
 */
public interface PreviewListener {
    void onPreviewFrame(Bitmap picture);
}
