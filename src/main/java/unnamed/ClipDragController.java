/*
 * Drag listener for the clip strip that reorders the selected clip live while it is dragged and
 * commits the new order when the drag ends. A drag start stops playback and dims the strip. Each
 * location event maps the touch x to a slot and, once the slot changes, moveClipTo moves the
 * selected clip there, animating swaps with a neighbor. Drop or end undims the strip and, if a
 * neighbor swap was recorded, commitClipMove rebuilds the project's clip order in a background
 * task, removes adjacent transitions and reloads the strip, the seek-bar frames and the player.
 */
package unnamed;

import android.view.DragEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.adapter.ClipAdapter;
import com.dalderel.app.ui.adapter.FrameAdapter;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.ui.widget.HorizontalListView;
import com.dalderel.app.ui.widget.PlayerSeekBarView;

import video.shows.videoshow.video.R;

public class ClipDragController implements View.OnDragListener {

    private ClipAdapter adapter;
    private VideoProject project;
    private PlayerSeekBarView seekBar;
    private HorizontalListView clipListView;
    private VideoPlayerFragment fragment;
    private ClipChangedListener listener;

    /**
     * Set only by a neighbor swap in moveClipTo and reset to -1 after a commit; endDrag commits
     * only when both are set.
     */
    private int fromPosition = -1;
    private int toPosition = -1;

    private boolean dragging;

    private int currentPosition = -1;
    private int dragSourcePosition = -1;
    private int lastTargetPosition = -1;
    private long dragStartTime;

    /**
     * The animation of the current neighbor swap, or null once it has ended.
     */
    private Animation pendingAnimation;

    public interface ClipChangedListener {
        void onClipChanged(VideoClip clip);
    }

    public ClipDragController(HorizontalListView clipListView, PlayerSeekBarView seekBar, VideoPlayerFragment videoPlayerFragment, ClipChangedListener listener) {
        this.clipListView = clipListView;
        this.seekBar = seekBar;
        this.fragment = videoPlayerFragment;
        this.adapter = (ClipAdapter) this.clipListView.getAdapter();
        this.project = this.adapter.getProject();
        this.listener = listener;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                dragging = true;
                currentPosition = adapter.getSelectedClip().getOrder();
                // The drag's local state must be the dragged clip view with a ClipViewHolder tag.
                // Its position is later compared with the selected clip's order to decide whether
                // the player animates.
                ClipAdapter.ClipViewHolder holder = (ClipAdapter.ClipViewHolder) ((View)event.getLocalState()).getTag();
                dragSourcePosition = holder.getPosition();
                beginDrag();
                break;
            // A drop is followed by a drag-ended event, and the dragging flag makes endDrag run
            // once per drag.
            case DragEvent.ACTION_DROP:
            case DragEvent.ACTION_DRAG_ENDED:
                if (dragging) {
                    endDrag(v, event);
                    dragging = false;
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                updateDragPosition(v, event);
                break;
        }

        // Returning true for the start event keeps this view receiving the rest of the drag's
        // events.
        return true;
    }

    private void endDrag(View v, DragEvent event) {
        adapter.setDimmed(false);
        adapter.notifyDataSetInvalidated();

        if (fromPosition != -1 && toPosition != -1) {
            commitClipMove();
            fromPosition = -1;
            toPosition = -1;
        }
    }

    public void commitClipMove() {
        final FrameAdapter frameAdapter = (FrameAdapter) seekBar.getAdapter();

        AsyncRunner.execute(new BackgroundTask<Boolean>() {

            @Override
            public Boolean doInBackground() throws Exception {
                boolean anySwaps = false;
                VideoClip clip = adapter.getSelectedClip();
                // The adapter saved the new orders on its own clip objects; the project's list
                // is read again so that it sorts by them.
                project.refresh();

                // A moved transition may now sit beside another transition, and any such neighbor
                // is deleted.
                if (clip.isTransition()) {
                    project.swapClips();

                    int transitionPos = clip.getOrder();

                    // The bounds checks skip the neighbor before index 0 and the one after the
                    // last clip.
                    if (transitionPos > 0) {
                        if (project.getClipByIndex(transitionPos - 1).isTransition()) {
                            project.getClipByIndex(transitionPos - 1).delete();
                            anySwaps = true;
                        }

                    }

                    if (transitionPos + 1 != project.getClipList().size()) {
                        if (project.getClipByIndex(transitionPos + 1).isTransition()) {
                            project.getClipByIndex(transitionPos + 1).delete();
                            anySwaps = true;
                        }
                    }

                    // Only after a deletion is the list read again, re-sorted, and its duration
                    // and frames recounted.
                    if (anySwaps) {
                        project.refresh();
                        project.swapClips();
                        project.recountVideoDurationAndFrames();
                        adapter.setProject(project);
                    }

                } else {
                    project.swapClipsAndRemoveOddTransitions();
                    adapter.setProject(project);
                }

                adapter.loadClips();
                frameAdapter.reload();

                return anySwaps;
            }

            @Override
            public void onPostExecute(Boolean result) {
                adapter.notifyDataSetChanged();
                // Play mode is switched on around loadClipAndSeek and switched off again
                // afterwards.
                seekBar.setPlayMode(true);
                frameAdapter.notifyDataSetChanged();
                fragment.refreshClipList();

                try {
                    // The player animates when the clip's new order differs from the position it
                    // was dragged from.
                    boolean animate = (dragSourcePosition != adapter.getSelectedClip().getOrder());
                    fragment.loadClipAndSeek(adapter.getSelectedClip(), animate, true);
                } catch (Exception e) {
                    Logger.logException(e);
                }

                seekBar.setPlayMode(false);

                if (listener != null) {
                    listener.onClipChanged(adapter.getSelectedClip());
                }
            }
        });
    }

    // Maps the touch x (plus the list's scroll offset) to the index of the clip slot under it.
    public int computeDropPosition(int xPos, int totalClips, int currentX) {
        int deltaX = xPos + currentX;

        // Each slot is the clip frame width plus 5 pixels. Example: with slot width 100 and 4
        // clips, a deltaX of 150 matches i 1 and returns 1. A deltaX of 300 or more, or below 0,
        // matches nothing and returns 3, the last index.
        int clipWidth = (int) (DalderelApp.getInstance().getResources().getDimension(R.dimen.clip_frame_width)) + 5;
        int drop = totalClips;

        for (int i = 0; i < totalClips - 1; i++) {
            if (deltaX >= (clipWidth * i) && deltaX < (clipWidth * (i + 1))) {
                drop = i + 1;
            }
        }

        return drop - 1;
    }

    public void updateDragPosition(View v, DragEvent event) {
        int x = (int) event.getX();
        int totalClips = project.getClipList().size();
        int targetPos = computeDropPosition(x, totalClips, clipListView.getCurrentX());

        // Events that stay over the same slot do nothing, so a move is attempted once per slot
        // change.
        if (lastTargetPosition != targetPos) {
            long currentTime = System.currentTimeMillis();

            // A change is handled only once 200 ms have passed since dragStartTime.
            if (currentTime - dragStartTime >= 200 || lastTargetPosition == targetPos) {
                lastTargetPosition = targetPos;

                currentPosition = adapter.getSelectedClip().getOrder();

                // No move is made when the selected clip already sits at the target slot.
                if (currentPosition != targetPos) {
                    moveClipTo(targetPos, this);
                }
            }
        }
    }

    public void beginDrag() {
        fragment.stopPlayback();
        adapter.setDimmed(true);
    }

    public void moveClipTo(int targetPosition, final ClipDragController self) {
        try {
            currentPosition = adapter.getSelectedClip().getOrder();
            // Child views are looked up by clip order, and if either one is null the move is
            // skipped.
            View fromView = clipListView.getChildAt(currentPosition);
            View toView = clipListView.getChildAt(targetPosition);

            if (fromView != null && toView != null) {
                // A swap that is still animating is cut to 1 ms and the adapter is refreshed at
                // once. Its end listener then sees duration 1 and skips a second refresh.
                if (pendingAnimation != null) {
                    pendingAnimation.setDuration(1);
                    adapter.notifyDataSetChanged();
                }

                int diff = Math.abs(currentPosition - targetPosition);

                if (diff == 1) {
                    TranslateAnimation anim;
                    int[] from = new int[2];
                    int[] to = new int[2];

                    fromPosition = currentPosition;
                    toPosition = targetPosition;

                    fromView.setVisibility(View.INVISIBLE);
                    fromView.getLocationInWindow(from);
                    toView.getLocationInWindow(to);

                    // The target neighbor slides horizontally by from[0] - to[0] into the dragged
                    // clip's slot while the dragged view is hidden. For example, from at x 100 and
                    // to at x 200 slides it -100 px over 150 ms, and fill-after holds it there
                    // until the adapter redraws.
                    anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, from[0] - to[0], Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    anim.setDuration(150);
                    anim.setFillAfter(true);
                    anim.setFillEnabled(true);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (animation.getDuration() != 1) {
                                adapter.notifyDataSetChanged();
                            } else {
                                Logger.debug("do not notify");
                            }

                            pendingAnimation = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    VideoClip clip = adapter.getSelectedClip();
                    // The adapter reorders its list and saves the orders onto its clip objects,
                    // and commitClipMove later relies on these orders.
                    adapter.moveClip(clip.getOrder(), targetPosition);
                    adapter.saveOrder();

                    pendingAnimation = anim;

                    toView.startAnimation(anim);

                } else {
                    // Jumps of more than one slot reorder without animation and set neither
                    // fromPosition nor toPosition.
                    VideoClip clip = adapter.getSelectedClip();
                    adapter.moveClip(clip.getOrder(), targetPosition);
                    adapter.saveOrder();

                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            // Any exception during the move is only logged.
            Logger.logException(e);
        }
    }
}
