package unnamed;

import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.video.VideoView;

/**
 * No-op VideoViewListener base. Subclasses override only the gestures they handle.
 */
public class PreviewGestureAdapter implements VideoView.VideoViewListener {
    private VideoPlayerFragment fragment;

    public PreviewGestureAdapter(VideoPlayerFragment fragment) {
        this.fragment = fragment;
    }

    protected VideoPlayerFragment getFragment() {
        return this.fragment;
    }

    @Override
    public void onPressDown(float x, float y) {
    }

    @Override
    public void onPressUp() {
    }

    @Override
    public void onScroll(float dx, float dy) {
    }

    @Override
    public void onPan(float dx, float dy) {
    }

    @Override
    public void onScale(float scale) {
    }

    @Override
    public void onRotate(float angle) {
    }

    @Override
    public void onPreviewTap() {
        // A tap calls pausePlayer only when the player is ready and isPlaying() returns false,
        // and then tells the host that playback stopped.
        if (fragment != null && fragment.getPlayer() != null && fragment.getPlayer().isReady() && !fragment.isPlaying()) {
            fragment.pausePlayer();
            fragment.onVideoStopped();
        }
    }
}
