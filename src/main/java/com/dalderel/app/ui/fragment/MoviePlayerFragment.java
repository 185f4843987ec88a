/*
 * Plays one clip file on a TextureView and lets taps pause and resume it. Both
 * onSurfaceTextureAvailable and onStart call startPlayback, which needs the clip and project to be
 * set and the surface texture to exist. startPlayback builds a MoviePlayer on a new Surface,
 * resizes the view for the project's orientation, fits the video with a transform matrix and runs
 * a looping PlayTask. Clicks go through togglePlayback to pausePlayback or resumePlayback, which
 * drive that task and the play button's visibility. The player reports back through
 * playbackStopped and the error callbacks, and onPause requests a stop and waits on the task.
 */
package com.dalderel.app.ui.fragment;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.dialog.AlertDialogs;

import java.io.File;
import java.io.IOException;

import unnamed.Logger;
import unnamed.MoviePlayer;
import unnamed.PlaybackClock;

import video.shows.videoshow.video.R;

/**
 * Plays a video clip on a TextureView. Clicking the view or the play button
 * toggles playback.
 */
public class MoviePlayerFragment extends BaseVideoFragment implements TextureView.SurfaceTextureListener, View.OnClickListener, MoviePlayer.PlayerFeedback {

    @BindView(R.id.ivPlayerActionPlay)
    ImageView mPlayBtn;
    @BindView(R.id.movie_texture_view)
    TextureView mTextureView;
    private VideoClip clip;
    private VideoProject videoProject;
    private MoviePlayer player;
    /**
     * Created once per fragment and passed to every MoviePlayer that startPlayback builds, so
     * getPlaybackClock returns the same instance across restarts.
     */
    private PlaybackClock playbackClock = new PlaybackClock();
    /**
     * Task that runs the current player. startPlayback creates it, or resumePlayback creates it if
     * none exists, and the other controls pause, resume or stop it. It is not cleared after
     * onPause.
     */
    private MoviePlayer.PlayTask playbackController;
    /**
     * Whether the UI treats playback as running. resumePlayback sets it, pausePlayback and
     * playbackStopped clear it, and togglePlayback reads it to pick the next action. startPlayback
     * leaves it unchanged.
     */
    private boolean playing;
    /**
     * Time of the latest resumePlayback, used only for the elapsed time logged in playbackStopped.
     * It is 0 until the first resume, so a stop before any resume logs the raw current time.
     */
    private long playStartTime;
    /**
     * True between onSurfaceTextureAvailable and onSurfaceTextureDestroyed, so onStart restarts
     * playback only when a surface exists to draw on.
     */
    private boolean surfaceReady;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movie_player, container, false);
        // Fills the @BindView fields; the listeners set in onActivityCreated need these views to
        // be non-null.
        ButterKnife.bind(this, view);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Routes the hardware volume keys to the music stream while this activity is shown, so
        // they change playback volume.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Once this listener is registered, startPlayback runs as soon as the texture becomes
        // available.
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
    }

    public void onResume() {
        Log.d("MoviePlayerFragment", "PlayMovieActivity onResume");
        super.onResume();
    }

    public void onStart() {
        super.onStart();

        // If the surface already exists, playback is restarted here; otherwise
        // onSurfaceTextureAvailable starts it once the texture arrives.
        if (surfaceReady) {
            startPlayback();
        }
    }

    /**
     * Scales and rotates the texture view's transform so that a video of the
     * given size and rotation fits the view, then rotates it by the clip's
     * rotation angle.
     */
    private void applyVideoTransform(int width, int height, int rotation) {
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();
        // Height over width, so a 1920x1080 video gives 0.5625.
        double aspectRatio = (double) height / width;

        int newWidth, newHeight;
        // Fits the video inside the view at that ratio. For a 1080x1920 view, 1080 * 0.5625 = 607
        // is below 1920, so the size becomes 1080x607; otherwise the height fills the view and the
        // width is height / ratio.
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }

        Matrix matrix = new Matrix();
        mTextureView.getTransform(matrix);

        // rotation is the value the player reports for the stream; the clip's own rotate angle is
        // applied separately at the end.
        if (rotation == 0) {
            // normal
            float scaleX = newWidth / (float) viewWidth;
            float scaleY = newHeight / (float) viewHeight;
            // A 90 or 270 degree clip angle swaps the view's axes after the final rotation, so
            // both scales are multiplied by viewHeight / viewWidth. In the 1080x1920 example, 1.0
            // and 0.316 become about 1.778 and 0.562.
            if (clip.getRotateAngle() == 90 || clip.getRotateAngle() == 270) {
                scaleX *= (float) viewHeight / viewWidth;
                scaleY *= (float) viewHeight / viewWidth;
            }
            // The offsets center the scaled image. With scaleY 0.316 in a 1920-high view, yoff =
            // (1 - 0.316) / 2 * 1920, about 657.
            float xoff = (1.0f - scaleX) / 2.0f * viewWidth;
            float yoff = (1.0f - scaleY) / 2.0f * viewHeight;
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(xoff, yoff);
            Log.v("MoviePlayerFragment", "video=" + width + "x" + height
                    + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight
                    + " off=" + xoff + "," + yoff + "; ratio=" + scaleX + "," + scaleY
                    + " ; rotation=" + rotation);
        } else {
            // On API 21 and later a rotated stream is handled by scaling alone, with no extra
            // matrix rotation in this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // rotated
                float scaleX = viewHeight / (float) viewWidth * (height / (float) width);
                float scaleY = 1.0f;
                if (rotation == 180) {
                    scaleX = 1.0f;
                    scaleY = height / (float) width * (viewWidth / (float) viewHeight);
                }

                if (clip.getRotateAngle() == 90 || clip.getRotateAngle() == 270) {
                    scaleX /= (float) viewHeight / viewWidth;
                    scaleY /= (float) viewHeight / viewWidth;
                }

                float xoff = (1.0f - scaleX) / 2.0f * viewWidth;
                float yoff = (1.0f - scaleY) / 2.0f * viewHeight;
                matrix.setScale(scaleX, scaleY);
                matrix.postTranslate(xoff, yoff);
                Log.v("MoviePlayerFragment", "video=" + width + "x" + height
                        + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight
                        + " off=" + xoff + "," + yoff + "; ratio=" + scaleX + "," + scaleY
                        + " ; rotation=" + rotation);
            } else {
                // rotated
                float scaleX = newWidth / (float) viewWidth * viewHeight / (float) viewWidth;
                float scaleY = newHeight / (float) viewHeight * viewHeight / (float) viewWidth;

                if (clip.getRotateAngle() == 90 || clip.getRotateAngle() == 270) {

                    scaleX /= (float) viewHeight / viewWidth;
                    scaleY /= (float) viewHeight / viewWidth;
                }


                // Before API 21 the two scale factors are applied swapped, and a 90 degree turn
                // about the view center is prepended. The offsets are computed from the swapped
                // factors to center the turned image.
                float xoff = (1.0f - scaleY) / 2.0f * viewWidth;
                float yoff = (1.0f - scaleX) / 2.0f * viewHeight;
                matrix.setScale(scaleY, scaleX);
                matrix.preRotate(90, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
                matrix.postTranslate(xoff, yoff);
                Log.v("MoviePlayerFragment", "video=" + width + "x" + height
                        + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight
                        + " off=" + xoff + "," + yoff + "; ratio=" + scaleY + "," + scaleX
                        + " ; rotation=" + rotation);
            }
        }

        // Every branch ends with the clip's own rotate angle, turned about the view center.
        // postRotate appends it, so it acts on the already scaled and translated image.
        matrix.postRotate(clip.getRotateAngle(), viewWidth / 2, viewHeight / 2);
        mTextureView.setTransform(matrix);
        // Requests a redraw with the new transform.
        mTextureView.invalidate();
    }

    /**
     * Toggles between playing and paused.
     */
    public void togglePlayback() {
        // Does nothing until startPlayback has built a player, for example when the clip is
        // missing or could not be opened.
        if (player != null) {
            if (playing) {
                Logger.debug("stop video");
                pausePlayback();
            } else {
                Logger.debug("play video");
                resumePlayback();
            }
        }
    }

    public MoviePlayer getPlayer() {
        return player;
    }

    public PlaybackClock getPlaybackClock() {
        return playbackClock;
    }

    public void startPlayback() {
        // Requires setClip beforehand, and setVideoProject for updateTextureLayout; a missing clip
        // or file path only logs an error.
        if (clip == null || clip.getFile() == null) {
            Logger.error("Video Clip is null");
            return;
        }

        // A path that no longer exists on disk is logged with the localized message, and playback
        // is not attempted.
        if (!new File(clip.getFile()).exists()) {
            Logger.error(getActivity().getString(R.string.cannot_read_media_file));
            return;
        }

        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        // Each call wraps the current texture in a new Surface; here it is released only when the
        // player cannot be created.
        Surface surface = new Surface(surfaceTexture);
        try {
            player = new MoviePlayer(new File(clip.getFile()), surface, playbackClock);
        } catch (IOException ioe) {
            Log.e("MoviePlayerFragment", "Unable to play movie", ioe);
            surface.release();
            return;
        }
        // Resizes the view for the project orientation before the transform is computed, because
        // applyVideoTransform reads the view's width and height.
        updateTextureLayout();
        // Posted to run later on the UI thread rather than now, so it reads the new player's video
        // size and rotation and the view's dimensions at that later moment.
        mTextureView.post(new Runnable() {
            @Override
            public void run() {
                applyVideoTransform(player.getVideoWidth(), player.getVideoHeight(), player.getRotation());
            }
        });
        playbackController = new MoviePlayer.PlayTask(player, this);
        // Loop mode is set before execute, so it is in effect from the first pass.
        player.setLoopMode(true);
        playbackController.execute();
    }

    public void updateTextureLayout() {
        // -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so a dimension left at -1 keeps filling
        // the parent.
        int newWidth = -1;
        int newHeight = -1;

        // Sets texture view layout
        Point orientedSize = VideoSettings.getDefaultResolutionSizeBasedOnOrientation(videoProject.getOrientation());

        int parentWidth = mTextureView.getWidth();
        int parentHeight = mTextureView.getHeight();

        // Landscape keeps the full width and derives the height from the default resolution: a
        // 1080-wide parent with a 1280x720 default gets 1080 * 720 / 1280 = 607 in integer math.
        // Portrait keeps the full height and derives the width the same way, and square uses the
        // smaller parent side for both.
        if (videoProject.getOrientation() == VideoSettings.Orientation.LANDSCAPE) {
            newHeight = (parentWidth * orientedSize.y) / orientedSize.x;
        } else if (videoProject.getOrientation() == VideoSettings.Orientation.SQUARE) {
            newHeight = Math.min(parentWidth, parentHeight);
            newWidth = newHeight;
        } else {
            newWidth = (parentHeight * orientedSize.x) / orientedSize.y;
        }

        mTextureView.getLayoutParams().width = newWidth;
        mTextureView.getLayoutParams().height = newHeight;

        // The new size takes effect on the next layout pass.
        mTextureView.requestLayout();
    }

    // implements View.OnClickListener
    @Override
    public void onClick(View v) {
        togglePlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped when playback never started. The button is shown, and the stop is requested
        // before waitForStop is called on the same task.
        if (playbackController != null) {
            resetPlayButton();
            playbackController.waitForStop();
        }
    }

    // implements TextureView.SurfaceTextureListener
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        Log.d("MoviePlayerFragment", "SurfaceTexture ready (" + width + "x" + height + ")");
        // Marks the surface as ready so a later onStart can restart playback, then starts playback
        // now.
        surfaceReady = true;
        startPlayback();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceReady = false;
        // Returning true lets the TextureView release the SurfaceTexture itself; onStart will not
        // restart playback until a new texture arrives.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        // ignore
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // ignore
    }

    /**
     * Pauses playback.
     */
    public void pausePlayback() {
        // The flag and button change first, so the UI shows paused even when no task exists.
        playing = false;
        mPlayBtn.setVisibility(View.VISIBLE);
        if (playbackController != null) {
            playbackController.pause();
        }
    }

    /**
     * Starts playback.
     */
    public void resumePlayback() {
        mPlayBtn.setVisibility(View.GONE);
        // Records the start for the elapsed time logged in playbackStopped.
        playStartTime = System.currentTimeMillis();
        playing = true;
        // With no task yet, a new PlayTask on the current player is started; otherwise the
        // existing task is resumed.
        if (playbackController == null) {
            playbackController = new MoviePlayer.PlayTask(player, this);
            playbackController.execute();
        } else {
            playbackController.resume();
        }
    }

    // implements MoviePlayer.PlayerFeedback
    @Override
    public void playbackStopped() {
        // Called through MoviePlayer.PlayerFeedback when the task stops. It resets the same state
        // as pausePlayback, so the next toggle resumes.
        Logger.debug("playback stopped " + (System.currentTimeMillis() - playStartTime));
        Log.d("MoviePlayerFragment", "playback stopped");
        playing = false;
        mPlayBtn.setVisibility(View.VISIBLE);
    }

    public void setClip(VideoClip clip) {
        this.clip = clip;
    }

    public void setVideoProject(VideoProject videoProject) {
        this.videoProject = videoProject;
    }

    public void resetPlayButton() {
        // Shows the play button and asks the task to stop without waiting; onPause adds the wait.
        mPlayBtn.setVisibility(View.VISIBLE);
        if (playbackController != null) {
            playbackController.requestStop();
        }
    }

    @Override
    public void onAudioError(Exception e) {
        // Shows an error alert built from string resources; the exception itself is neither shown
        // nor logged.
        AlertDialogs.showAlertWithResIds(getActivity(), R.string.error
                , R.string.movie_player_error_audio, null);
    }

    @Override
    public void onVideoError(Exception e) {
        // Same alert as onAudioError, but with the video error message.
        AlertDialogs.showAlertWithResIds(getActivity(), R.string.error
                , R.string.movie_player_error_video, null);
    }
}
