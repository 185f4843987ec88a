/*
 * Loads timeline thumbnails on a single daemon worker thread fed by a blocking deque. Callers on
 * any thread enqueue frames through setFrames, loadClip or recycle. The worker takes a frame,
 * waits on pauseLock while paused, resolves its picture through load, sets it and tells the
 * listener. release ends the loop with a flag, clears the queue, wakes a paused wait and
 * interrupts a blocked take.
 */
package com.dalderel.app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import unnamed.Logger;
import unnamed.ThumbnailCache;

/**
 * Fills timeline frames with their pictures on a thread of its own: from the memory cache, from
 * the frame's image file, or read from the clip (a photo scaled down, a video frame at the
 * frame's time) and saved as that file. Transition frames have no picture. The listener hears of
 * each frame on the loader's thread.
 */
public class FrameLoader {

    public interface FrameListener {
        void onFrameLoaded(VideoFrame frame);
    }

    private final LinkedBlockingDeque<VideoFrame> queue = new LinkedBlockingDeque<>();
    private final int thumbnailHeight;
    private final Object pauseLock = new Object();
    private FrameListener listener;
    /**
     * Volatile because the flags are written on the caller's thread and read by the worker.
     */
    private volatile boolean paused;
    private volatile boolean released;
    private final Thread worker;

    public FrameLoader(Context context, Display display) {
        Point size = new Point();
        display.getSize(size);
        // A sixth of the display's shorter side, at least 64: a 1080x1920 display gives 180, and
        // 320x480 gives 53, which is raised to 64.
        thumbnailHeight = Math.max(64, Math.min(size.x, size.y) / 6);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "FrameLoader");
        // A daemon thread does not keep the process alive by itself.
        worker.setDaemon(true);
        worker.start();
    }

    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    public void setFrames(List<VideoFrame> frames) {
        if (frames != null) {
            // Frames are queued behind those already waiting, and a frame queued twice is loaded
            // twice.
            queue.addAll(frames);
        }
    }

    /**
     * Loads the clip's frames, making them first when it has none.
     */
    public void loadClip(VideoClip clip) {
        if (clip.getVideoFrames().isEmpty()) {
            try {
                // A failure here is only logged, and whatever frames the clip then has, possibly
                // none, are queued.
                VideoClipManager.generateVideoFrames(clip);
            } catch (SQLException e) {
                Logger.logException(e);
            }
        }
        queue.addAll(clip.getVideoFrames());
    }

    /**
     * Lets go of the frames' pictures and loads them again: from the cache while memory allows,
     * else from the frames' files or their clips.
     */
    public void recycle(List<VideoFrame> frames) {
        for (VideoFrame frame : frames) {
            // Pictures are cleared first, so until the worker reaches a frame it has none.
            frame.setPicture(null);
        }
        queue.addAll(frames);
    }

    public void pause() {
        // Only sets the flag. A frame already being loaded finishes, and the next frame taken
        // waits before loading.
        paused = true;
    }

    public void resume() {
        // The flag is cleared and notifyAll sent under the same lock the worker waits on, so the
        // wake-up cannot fall between its check and its wait.
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public void release() {
        released = true;
        // clear drops pending frames, resume wakes a worker waiting in pause, and interrupt breaks
        // a take blocked on an empty queue.
        queue.clear();
        resume();
        worker.interrupt();
    }

    private void work() {
        try {
            while (!released) {
                VideoFrame frame = queue.take();
                synchronized (pauseLock) {
                    // Waits in a loop to survive spurious wake-ups, and stops waiting on release.
                    while (paused && !released) {
                        pauseLock.wait();
                    }
                }
                // A frame taken just before release is dropped without loading.
                if (released) {
                    return;
                }
                Bitmap picture = load(frame);
                // A null picture, as for transitions or failed decodes, leaves the frame's current
                // picture as it is.
                if (picture != null) {
                    frame.setPicture(picture);
                }
                if (listener != null) {
                    // Runs on the worker thread and runs for every frame taken, including those
                    // that got no picture.
                    listener.onFrameLoaded(frame);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the worker's run ends.
            Thread.currentThread().interrupt();
        }
    }

    Bitmap load(VideoFrame frame) {
        if (frame.isTransition()) {
            return null;
        }
        Bitmap cached = ThumbnailCache.getInstance().get(frame.getFile());
        if (cached != null) {
            return cached;
        }
        File file = new File(frame.getFile());
        // A saved thumbnail is decoded as it is, since it was already scaled when saved.
        Bitmap picture = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (picture == null) {
            VideoClip clip = frame.getVideoClip();
            // A video's frame is grabbed at the frame's own time; a photo is the same picture for
            // each of its frames.
            picture = clip.getType() == 0 ? decodePhoto(clip.getFile()) : scaled(VideoClip.grabFrame(clip.getFile(), frame.getTime()));
            if (picture != null) {
                save(picture, file);
            }
        }
        // Fresh pictures are cached under the frame's file path, the same key the lookup above
        // uses.
        ThumbnailCache.getInstance().put(frame.getFile(), picture);
        return picture;
    }

    private Bitmap decodePhoto(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size brings the height near the thumbnail height before any full decode. A
        // 3000-high photo with thumbnails 180 high gives 16, which BitmapFactory takes as a power
        // of two, so the decode comes out about 188 high and scaled() then brings it to 180.
        options.inSampleSize = Math.max(1, options.outHeight / thumbnailHeight);
        options.inJustDecodeBounds = false;
        return scaled(BitmapFactory.decodeFile(path, options));
    }

    private Bitmap scaled(Bitmap bitmap) {
        if (bitmap == null || bitmap.getHeight() <= thumbnailHeight) {
            return bitmap;
        }
        // Keeps the aspect ratio, so a 1920x1080 frame becomes 320x180, and the width is never
        // allowed to fall below 1.
        int width = Math.max(1, bitmap.getWidth() * thumbnailHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, thumbnailHeight, true);
    }

    private static void save(Bitmap picture, File file) {
        // Makes the parent folder first in case it is missing; a failed write is only logged, and
        // the picture is still returned and cached.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            Logger.logException(e);
        }
    }
}
