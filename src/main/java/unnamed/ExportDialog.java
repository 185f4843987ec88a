/*
 * Runs a crop export on a background task through AsyncRunner, showing a horizontal progress
 * dialog. The VideoExporter is created up front so that the dialog's cancel listener, the
 * background work and the completion step all share it. The background step fixes the output path,
 * square size, rotation and crop on the exporter, then transcodes. The path reaches the callback
 * only when the export was not cancelled.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoSettings;

import video.shows.videoshow.video.R;

/**
 * Exports a clip as the crop screen placed it, into a square video of the chosen resolution,
 * behind a progress dialog that can cancel; the callback gets the new file.
 */
public class ExportDialog {

    /**
     * Receives the mp4 path written under output folder type 1.
     */
    public interface ExportCallback {
        void onExported(String filePath);
    }

    /**
     * Indexed by the resolution setting, 0 to 2.
     */
    private static final int[] SQUARE_SIDES = {720, 540, 360};

    private final Context context;
    private ExportCallback callback;

    public ExportDialog(Context context) {
        this.context = context;
    }

    public void setCallback(ExportCallback callback) {
        this.callback = callback;
    }

    /**
     * The square's side for the resolution: 720 high, 540 medium, 360 low.
     */
    static int squareSide(VideoSettings settings) {
        // Clamps the resolution into 0..2: 5 gives index 2 (360), -1 gives index 0 (720), and null
        // settings give 720.
        int index = settings == null ? 0 : Math.max(0, Math.min(2, settings.getResolution()));
        return SQUARE_SIDES[index];
    }

    /**
     * Exports the clip's file with its zoom and offsets into the square, turned by rotation;
     * shareType is the share target it is made for.
     */
    public void export(final VideoClip clip, final VideoSettings settings, final int rotation, final int shareType) {
        // Shared by the cancel listener, doInBackground and onPostExecute, so it is made outside
        // the task.
        final VideoExporter exporter = new VideoExporter(context, clip.getProject());
        AsyncRunner.execute(new ProgressTask<String>(context) {
            @Override
            public void showProgress() {
                ProgressDialog dialog = new ProgressDialog(getContext());
                dialog.setMessage(getContext().getString(R.string.processing));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Back or an outside tap cancels the dialog, which raises the exporter's cancel
                // flag.
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        exporter.setCancelled(true);
                    }
                });
                dialog.show();
                // Stored on the task so the progress listener can update the bar.
                setProgressDialog(dialog);
            }

            @Override
            public String doInBackground() throws Exception {
                Logger.info("export crop for share type " + shareType);
                int side = squareSide(settings);
                // Type 1 makes and names the output folder "output1" under the base path, and
                // gives a fresh timestamped name inside it.
                FileUtils.prepareDirectory(1);
                String path = FileUtils.createOutputPath(1);
                exporter.setIncludeAudio(true);
                exporter.setOutputPath(path);
                exporter.setRotation(rotation);
                // Both sides are set to the square's side, so a high resolution gives 720x720.
                exporter.setOutputSize(side, side, rotation);
                exporter.setCrop(clip.getZoomFactor(), clip.getOffsetX(), clip.getOffsetY());
                exporter.setProgressListener(new VideoExporter.ExportProgressListener() {
                    @Override
                    public void onProgress(final int percent) {
                        // Guards against a task with no dialog stored.
                        if (getProgressDialog() != null) {
                            getProgressDialog().setProgress(percent);
                        }
                    }
                });
                exporter.transcode(clip);
                return path;
            }

            @Override
            public void onPostExecute(String path) {
                super.onPostExecute(path);
                // The path is still returned from doInBackground when cancelled, but the callback
                // is skipped then.
                if (!exporter.isCancelled() && callback != null) {
                    callback.onExported(path);
                }
            }
        });
    }
}
