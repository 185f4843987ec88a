/*
 * Static helpers with no shared state. calculate sizes a picture for a view, and getVideoSize
 * reads metadata with MediaMetadataRetriever, which getRotation reuses. decode rotates the first
 * frame from VideoClip, and createVideoThumbnail picks a ThumbnailUtils size. Unreadable files
 * give zeros or null rather than exceptions.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.dalderel.app.entity.VideoClip;

import java.io.IOException;

/**
 * Fitting a picture into a view, and the size, rotation and frames of video files.
 */
public class AspectCalc {

    /**
     * The quad scale that fits a width x height picture inside the view keeping its shape: the
     * longer side fills the view, the other shrinks, e.g. 1920x1080 in a square view gives
     * {1, 0.5625}.
     */
    public static float[] calculate(int width, int height, int viewWidth, int viewHeight) {
        if (width <= 0 || height <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            // Any size of zero or less gives the unscaled {1, 1}, which also keeps the division
            // below from using a zero.
            return new float[] {1f, 1f};
        }
        // Picture shape over view shape; e.g. 1080x1920 in a 1000x1000 view gives 0.5625, not
        // above 1, so {0.5625, 1}: height fills and width shrinks.
        float ratio = ((float) width / height) / ((float) viewWidth / viewHeight);
        return ratio > 1f ? new float[] {1f, 1f / ratio} : new float[] {ratio, 1f};
    }

    /**
     * The video's rotation in degrees from its metadata, 0 when unknown.
     */
    public static int getRotation(String path) {
        return getVideoSize(path)[2];
    }

    /**
     * Width, height and rotation of the video; zeros when it can't be read.
     */
    public static int[] getVideoSize(String path) {
        int[] size = new int[3];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            size[0] = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            size[1] = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            size[2] = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (RuntimeException e) {
            Logger.logException(e);
        } finally {
            release(retriever);
        }
        return size;
    }

    /**
     * The first frame of the video turned by the rotation; null when none can be read.
     */
    public static Bitmap decode(String videoPath, int rotation) {
        Bitmap frame = VideoClip.grabFrame(videoPath, 0);
        // A rotation of 0 or 360 returns the frame itself; -90 % 360 is -90, so negative angles
        // still rotate.
        if (frame == null || rotation % 360 == 0) {
            return frame;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Builds a new bitmap, smoothed by the filter flag; 90 or 270 degrees swap its width and
        // height.
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    }

    /**
     * A thumbnail of the video; kind 1 is the small one.
     */
    public static Bitmap createVideoThumbnail(String path, int kind) {
        // Any kind other than 1 gives the micro thumbnail.
        return ThumbnailUtils.createVideoThumbnail(path, kind == 1 ? MediaStore.Images.Thumbnails.MINI_KIND
                : MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    private static int number(String value) {
        // Missing metadata reads as 0; a non-numeric value throws NumberFormatException, which
        // getVideoSize catches.
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure here is logged, not thrown, so it never replaces the size already read.
            retriever.release();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }
}
