/*
 * Draws a horizontally scrolling strip of frame cells, then paints a header mask, three optional
 * position markers and draggable bubbles over it, and turns the scroll offset into seek
 * percentages for a listener. Drawing and seeking meet in dispatchDraw. Once no scroll animation
 * runs, it reports the position (throttled while a finger is down, once after release), paints the
 * overlays and posts one queued runnable. Touches run through dispatchTouchEvent under touchLock:
 * in play mode a drag turns into scrubbing, the header band scrolls the list, and below it a touch
 * selects, drags or drops a bubble. Bubble and marker positions are fractional cell indices, a
 * cell index plus the fraction across that cell.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;

import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.Bubble;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.adapter.FrameAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import unnamed.DensityUtils;
import unnamed.Logger;
import video.shows.videoshow.video.R;

public class PlayerSeekBarView extends HorizontalListView {

    /**
     * Decoded in initResources and recycled and nulled at detach; onAttachedToWindow decodes them
     * again when the first one is null.
     */
    private Bitmap instagramMarker, vineMarker, snapchatMarker;

    /**
     * Left as the identity, so each marker bitmap is drawn unscaled at the origin that drawMarker
     * translates to.
     */
    private Matrix markerMatrix = new Matrix();

    /**
     * dragging is true for every touch event except UP and CANCEL. headerTouched holds from a DOWN
     * in the header band until UP, so the rest of that gesture goes to the list. seekEnabled gates
     * seekToPercentage only.
     */
    private boolean drawMarkers, dragging, headerTouched, seekEnabled = true;

    /**
     * One-shot request, consumed in dispatchDraw after the scroller has settled and only when the
     * adapter is a BaseAdapter.
     */
    private boolean invalidateData;

    /**
     * Bounds are set to each drawable's intrinsic size in initResources, so drawing needs only a
     * canvas translate.
     */
    private Drawable musicBubble, textBubble, soundBubble, voiceBubble;

    /**
     * Passed to Drawable.setState; the pressed state marks a selected bubble, the empty state
     * every other bubble.
     */
    private int[] emptyState = new int[0], pressedState = new int[] { android.R.attr.state_pressed };
    /**
     * The bubble hit box and centering offset come from the music drawable and are used for every
     * bubble kind. The first cell's content starts firstCellMarginLeft pixels in from its left
     * edge.
     */
    private int bubbleWidth, bubbleHeight, lastCellMarginRight, firstCellMarginLeft;

    /**
     * lastUpdateTime is the time of the last throttle decision in dispatchDraw.
     */
    private long lastNotifyTime, lastUpdateTime;

    /**
     * seekPending asks for one report of the settled position. It is set on UP or CANCEL and
     * cleared by a report, a new gesture or a programmatic scroll. playMode blocks reports in
     * isPositionChanged and turns a horizontal drag into scrubbing.
     */
    private volatile boolean playMode, seekPending;

    /**
     * Bubbles are drawn at 0.9 times markerTopOffset. Touches above 1.5 times it, 60 dp, count as
     * header touches. headerHeight is how tall the mask is drawn.
     */
    private int markerTopOffset = DensityUtils.dpToPx(40.0F), headerHeight = DensityUtils.dpToPx(60.0F);

    private VideoProject videoProject;

    private Bitmap timelineMask;

    /**
     * touchDownX is where the gesture started, used by isTap and isScrubbing.
     * lastNotifiedPercentage is in 0..100 units, the last value reported or set by a seek.
     */
    private float touchDownX, lastNotifiedPercentage;

    /**
     * Each flag hides only its own marker; bubbles are not affected by these flags.
     */
    private boolean instagramEnabled = true;
    private boolean vineEnabled = true;
    private boolean snapchatEnabled = true;

    private SeekListener seekListener;

    /**
     * Built in onSizeChanged; drawTimelineMask reads them, so they must exist before the first
     * draw.
     */
    private Rect maskSrcRect;
    private Rect maskDstRect;

    private long touchDownTime;

    /**
     * Shared scratch buffer for getLocationInWindow; every use reads it right after filling it.
     */
    private int[] locationInWindow = new int[2];

    /**
     * Serialises touch handling with the seek reports from dispatchDraw and notifyNow and with
     * cancelPendingSeek.
     */
    private Object touchLock = new Object();

    /**
     * The bubbles found under the last tap; selectMultipleBubbles compares a new tap with it to
     * cycle through a stack of overlapping bubbles.
     */
    private Set<Bubble> selectedBubbles = new HashSet<>();

    private BubbleListener bubbleListener;

    /**
     * True when the last selectBubble call newly selected a bubble, so the UP that ends the same
     * gesture does not deselect it again.
     */
    private boolean bubbleJustSelected;

    /**
     * FIFO queue; dispatchDraw posts at most one entry per draw, and only while no drag is running
     * and the scroller has finished.
     */
    private Queue<Runnable> pendingRunnables = new LinkedList<>();

    /**
     * Resources are decoded here, before the first onSizeChanged, which reads the mask's size.
     */
    public PlayerSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    /**
     * The duplicate check uses equals, which for Runnables that do not override it means the same
     * instance; unlike queueSeekToPercentage, this never queues an instance twice.
     */
    public void postOnce(Runnable runnable) {
        if (!pendingRunnables.contains(runnable)) {
            pendingRunnables.add(runnable);
        }
    }

    public void setInvalidateData(boolean invalidateData) {
        this.invalidateData = invalidateData;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // Exceptions while drawing children are logged and swallowed, so the overlays below
            // are still painted.
            super.dispatchDraw(canvas);
        } catch (Exception e) {
            Logger.error(e);
        }

        // Seek reporting waits until no scroll animation runs, so intermediate positions of an
        // animated scroll are not reported.
        if (scroller.isFinished()) {
            // With no project (not yet set, or cleared at detach) there is no length to measure by.
            if (dragging && videoProject != null) {
                // Notify only after the position moved by at least 500 ms of video, at most every 350 ms
                float notifyThresholdPercentage =
                        (500.0F / videoProject.getDuration()) * 100;
                // Scroll offset as a percentage of getMaxX. For example, with a duration of 20000
                // the threshold is (500 / 20000) * 100 = 2.5, so the offset must move 2.5 points
                // from the last report.
                float currentX = ((float) getCurrentX() / getMaxX()) * 100;
                if (Math.abs(currentX - lastNotifiedPercentage) >= notifyThresholdPercentage) {
                    // When the 350 ms window has not passed, postInvalidate schedules another draw
                    // so the same check runs again.
                    if (lastUpdateTime + 350L <= System.currentTimeMillis()) {
                        synchronized (touchLock) {
                            notifySeekIfChanged();
                        }
                        lastUpdateTime = System.currentTimeMillis();
                    } else {
                        postInvalidate();
                    }
                } else {
                    // Small moves restart the throttle clock, so the next large move is reported
                    // no sooner than 350 ms after the last small one.
                    lastUpdateTime = System.currentTimeMillis();
                }
            } else if (seekPending) {
                // After release the final position is reported once; notifySeekIfChanged clears
                // seekPending only when it actually reports.
                notifySeekIfChanged();
            }
            if (invalidateData && getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) getAdapter()).notifyDataSetInvalidated();
                invalidateData = false;
            }
        }

        // The mask and markers are painted after the children, over the frame cells.
        drawTimelineMask(canvas);
        drawMarkers(canvas);

        // The runnable is posted rather than run inline, so a queued seek starts its scroll
        // outside this draw pass.
        if (!dragging && scroller.isFinished()) {
            Runnable runnable = pendingRunnables.poll();
            if (runnable != null) {
                post(runnable);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The whole mask bitmap is stretched across the full view width and headerHeight.
        maskSrcRect = new Rect(0, 0, timelineMask.getWidth(), timelineMask.getHeight());
        maskDstRect = new Rect(0, 0, getWidth(), headerHeight);
    }

    private void drawTimelineMask(Canvas canvas) {
        canvas.drawBitmap(timelineMask, maskSrcRect, maskDstRect, null);
    }

    private void drawMarkers(Canvas canvas) {
        // Bubbles are drawn inside this same guard, so setDrawMarkers(false) also hides every
        // bubble.
        if (drawMarkers && videoProject != null && maxScrollX != Integer.MAX_VALUE &&
                getAdapter() instanceof FrameAdapter) {
            FrameAdapter adapter = (FrameAdapter) getAdapter();
            if (instagramEnabled) {
                drawMarker(canvas, instagramMarker, adapter.getInstagramPosition());
            }
            if (vineEnabled) {
                drawMarker(canvas, vineMarker, adapter.getVinePosition());
            }
            if (snapchatEnabled) {
                drawMarker(canvas, snapchatMarker, adapter.getTenSecondPosition());
            }
            // Bubbles are drawn after the markers, so they sit on top of them.
            drawBubbles(canvas, adapter.getBubbles());
        }
    }

    public void setMarkerInstagramEnabled(boolean enabled) {
        instagramEnabled = enabled;
    }

    public void setMarkerVineEnabled(boolean enabled) {
        vineEnabled = enabled;
    }

    public void setMarkerSnapchatEnabled(boolean enabled) {
        snapchatEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean dispatch;
        // After handling, postInvalidate makes dispatchDraw run so it can report the new scroll
        // position.
        synchronized (touchLock) {
            dispatch = handleTouch(event);
        }
        postInvalidate();
        return dispatch;
    }

    private boolean handleTouch(MotionEvent event) {
        // Any event other than UP or CANCEL counts as an ongoing drag and drops a pending seek. UP
        // or CANCEL ends the drag and asks for one report on the next settled draw.
        if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
            seekPending = false;
            dragging = true;
        } else {
            seekPending = true;
            dragging = false;
        }
        // In play mode the event goes to the list only once it starts scrubbing; otherwise the
        // header and bubble handling below still runs.
        if (playMode && handlePlayModeTouch(event)) {
            return super.dispatchTouchEvent(event);
        }
        // Touches in the header area scroll the list instead of dragging bubbles
        if (event.getY() < markerTopOffset * 1.5 || headerTouched) {
            // A header gesture starts only with a DOWN; a MOVE up here without an earlier header
            // DOWN falls through to the bubble handling.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                headerTouched = true;
            }
            if (headerTouched) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Cleared on UP, so the next gesture is tested against the header band afresh.
                    headerTouched = false;
                }
                return super.dispatchTouchEvent(event);
            }
        }
        // Below the header the adapter is taken to be a FrameAdapter; with no adapter the event is
        // consumed and nothing happens.
        FrameAdapter adapter = (FrameAdapter) getAdapter();
        if (adapter == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownTime = System.currentTimeMillis();
            // DOWN records the start for isTap and picks the topmost bubble under the finger.
            selectBubbleAt(event, adapter);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A null result means no bubble is being dragged; the event is then consumed without
            // reaching the list, so the area below the header does not scroll by finger.
            Boolean move = dragBubble(event, adapter);
            if (move != null) return move;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Stops any edge auto-scroll before the drop position is worked out from the cells'
            // current places.
            if (!scroller.isFinished()) {
                Logger.debug("abort animation ");
                scroller.abortAnimation();
            }
            endBubbleDrag(event, adapter);
        }
        return true;
    }

    /**
     * Returns true only for the MOVE that starts scrubbing. A DOWN only records where and when the
     * gesture started.
     */
    private boolean handlePlayModeTouch(MotionEvent event) {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownTime = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isScrubbing(event.getX())) {
                // Scrubbing leaves play mode and reports the current offset straight to
                // seekListener, which must be set before play-mode touches arrive.
                playMode = false;
                float currentX = ((float) getCurrentX() / getMaxX()) * 100;
                scroller.abortAnimation();
                seekListener.onSeekPercentage(currentX);
                handled = true;
            }
        }
        return handled;
    }

    private boolean isScrubbing(float currentX) {
        // A drag counts as scrubbing once it moves more than 10 px horizontally from the DOWN
        // point.
        return playMode && (Math.abs(currentX - touchDownX) > 10.0F);
    }

    private void selectBubbleAt(MotionEvent event, FrameAdapter adapter) {
        List<Bubble> bubbles = adapter.getBubbles();
        // Searches from the end because later bubbles are drawn on top, so the first hit is the
        // one the user sees.
        for (int i = bubbles.size() - 1; i >= 0; i--) {
            Bubble bubble = bubbles.get(i);
            if (bubble.isDisplayOnScreen()
                    && bubble.isInTouch(event.getX(), event.getY(), bubbleWidth, bubbleHeight)) {
                moveBubbleToFront(bubbles, bubble, event.getY());
                invalidate();
                break;
            }
        }
    }

    /**
     * Returns true to consume the event, false to report it as not handled while edge auto-scroll
     * runs, and null when no bubble is touched. A move that still counts as a tap (under 5 px and
     * under 500 ms) is consumed without moving anything.
     */
    private Boolean dragBubble(MotionEvent event, FrameAdapter adapter) {
        boolean validDrag = !isTap(event.getX());
        if (!validDrag) {
            return true;
        }
        for (Bubble bubble : adapter.getBubbles()) {
            if (bubble.isTouched() && getChildCount() > 0) {
                // Scroll progress as a fraction of maxScrollX; edge auto-scroll to the right stops
                // being started once it reaches 0.95.
                float percent = (float) getCurrentX() / maxScrollX;
                // Keep the bubble inside the first and last cells
                if (getCellPosition(0) == 0) {
                    View child = getChildAt(0);
                    child.getLocationInWindow(locationInWindow);
                    int minX = locationInWindow[0] + firstCellMarginLeft - bubbleWidth / 2;
                    if (locationInWindow[0] + firstCellMarginLeft > event.getX()) {
                        Logger.debug("set minimum");
                        bubble.setXY(minX, bubble.getY());
                        if (!scroller.isFinished()) {
                            Logger.debug("abort animation ");
                            scroller.abortAnimation();
                        }
                        return true;
                    }
                }
                // When the adapter's last cell is visible, the bubble's centre is pinned to that
                // cell's right edge once the finger passes it.
                if (getCellPosition(getChildCount() - 1) + 1 == adapter.getCount()) {
                    View child = getChildAt(getChildCount() - 1);
                    child.getLocationInWindow(locationInWindow);
                    Logger.debug("get x " + event.getX() + " ; " + locationInWindow[0] + " ; " +
                            child.getWidth() + " ; " + lastCellMarginRight + " ; " + ((locationInWindow[0] +
                            child.getWidth() - lastCellMarginRight) < event.getX()));
                    if ((locationInWindow[0] + child.getWidth()) < event.getX()) {
                        Logger.debug("width " + child.getWidth());
                        bubble.setXY(locationInWindow[0] + child.getWidth() - bubbleWidth / 2, bubble.getY());
                        if (!scroller.isFinished()) {
                            Logger.debug("abort animation ");
                            scroller.abortAnimation();
                        }
                        return true;
                    }
                }

                // Near the edges the list scrolls along with the dragged bubble
                if (getWidth() * 0.9 < event.getX() && percent < 0.95F) {
                    if (scroller.isFinished()) {
                        scrollTo(maxScrollX, (getAdapter().getCount() * 2000) / 3);
                        bubble.setXY(event.getX() - bubbleWidth / 2, bubble.getY());
                        Logger.debug("scroll to " + maxScrollX);
                    }
                    return false;
                } else {
                    // Once the finger is back away from the left edge, a running animation is
                    // stopped.
                    if (!scroller.isFinished() && getWidth() * 0.1 < event.getX()) {
                        Logger.debug("abort animation to right side");
                        scroller.abortAnimation();
                    }
                    // In the left 10% the list animates back to 0 over 10000 ms, again only when
                    // no animation is already running.
                    if (getWidth() * 0.1 > event.getX()) {
                        if (scroller.isFinished()) {
                            scroller.abortAnimation();
                            scrollTo(0, 10000);
                            Logger.debug("scroll to 0 ");
                        }
                        return false;
                    } else if (!scroller.isFinished() && getWidth() * 0.9 < event.getX()) {
                        Logger.debug("abort animation to left side");
                        scroller.abortAnimation();
                    }
                }
                // Otherwise the bubble's centre follows the finger; y is kept from the DOWN.
                bubble.setXY(event.getX() - bubbleWidth / 2, bubble.getY());
                invalidate();
                return true;
            }
        }
        return null;
    }

    /**
     * On UP a tap cycles the selection. Each touched bubble's screen x is then turned back into a
     * fractional cell position using the visible cell that contains its centre.
     */
    private void endBubbleDrag(MotionEvent event, FrameAdapter adapter) {
        List<Bubble> bubbles = adapter.getBubbles();
        float distanceTraveled = Math.abs(event.getX() - touchDownX);
        if ((distanceTraveled < .1) || isTap(event.getX())) {
            selectMultipleBubbles(bubbles, event);
        }
        for (Bubble bubble : adapter.getBubbles()) {
            if (bubble.isTouched()) {
                for (int j = 0; j < getChildCount(); j++) {
                    View child = getChildAt(j);
                    child.getLocationInWindow(locationInWindow);
                    int position = getCellPosition(child);
                    if (position == 0) {
                        // The first cell's content starts after its margin. For example, with a
                        // child at x 0, width 100, margin 20 and bubble centre 60, the left
                        // becomes 20 and the percentage (60 - 20) / (100 - 20) = 0.5, giving
                        // position 0.5.
                        locationInWindow[0] += firstCellMarginLeft;
                    }
                    float bubbleLeft = bubble.getX();
                    float bubbleCenter = bubbleLeft + bubbleWidth / 2;
                    if (locationInWindow[0] <= bubbleCenter && locationInWindow[0] + child.getWidth() >= bubbleCenter) {
                        float percentage = ((float) (bubbleCenter - locationInWindow[0])) / child.getWidth();
                        if (position == 0) {
                            percentage = ((float) (bubbleCenter - locationInWindow[0])) /
                                    (child.getWidth() - firstCellMarginLeft);
                        }
                        // Kept below 1 so the fraction stays in this cell; for cell 3, a full 1
                        // would read as the start of cell 4, while 0.99 gives 3.99.
                        if (percentage == 1) {
                            percentage = .99f;
                        }
                        bubble.setPosition(position + percentage);
                        if (bubbleListener != null) {
                            bubbleListener.onBubbleMoved(bubble, position, percentage);
                        }
                    }
                }
                invalidate();
            }
            // An already selected bubble that is tapped again, and was not newly selected by this
            // gesture, is deselected.
            if (bubble.isSelected() && !bubbleJustSelected) {
                if ((distanceTraveled < .1) || isTap(event.getX())) {
                    deselectBubble(bubble);
                }
            }
            // Every bubble leaves the drag state on UP; drawBubbles recomputes its drawn place
            // from the stored position on the next draw.
            bubble.setTouched(false);
            bubble.resetXY();
        }
    }

    /**
     * Collects the touched bubble and all other visible bubbles under the finger, topmost first.
     * Repeating a tap on the same set of two or more brings the bottom one to the front. For A, B,
     * C with C on top, the set [C, B, A] brings A forward to [B, C, A]; the next tap yields [A, C,
     * B] and brings B forward.
     */
    private void selectMultipleBubbles(List<Bubble> bubbles, MotionEvent event) {
        List<Bubble> selected = new ArrayList<>();
        for (int i = bubbles.size() - 1; i >= 0; i--) {
            Bubble bubble = bubbles.get(i);
            if (bubble.isTouched()) {
                selected.add(bubble);
            } else if (bubble.isDisplayOnScreen()
                    && bubble.isInTouch(event.getX(), event.getY(), bubbleWidth, bubbleHeight)) {
                selected.add(bubble);
            }
        }
        HashSet<Bubble> newSelection = new HashSet<>(selected);
        boolean multipleSelected = (!selectedBubbles.isEmpty()) &&
                (selectedBubbles.size() >= 2) &&
                selectedBubbles.equals(newSelection);
        if (!multipleSelected) {
            selectedBubbles = newSelection;
        }
        Logger.debug("Is Multiple Bubble Selection: " + multipleSelected);
        if (multipleSelected) {
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i).isSelected()) {
                    Bubble toSelect = selected.get(selected.size() - 1);
                    moveBubbleToFront(bubbles, toSelect, event.getY());
                    Logger.debug("Next bubble was selected.");
                    invalidate();
                    break;
                }
            }
        }
    }

    private boolean isTap(float currentX) {
        float distanceTraveled = Math.abs(currentX - touchDownX);
        long currentTime = System.currentTimeMillis();
        // A tap means under 5 px of horizontal travel and under 500 ms since DOWN.
        return distanceTraveled < 5.0F && (currentTime - touchDownTime) < 500L;

    }

    /**
     * Selects and marks the bubble as dragged, and sets its left edge so its centre sits at the x
     * it was last drawn at; y becomes the finger's y.
     */
    private void moveBubbleToFront(List<Bubble> bubbles, Bubble bubble, float y) {
        bringToEnd(bubbles, bubble);
        selectBubble(bubble);
        bubble.setTouched(true);
        bubble.setXY(bubble.getOriginalX() - bubbleWidth / 2, y);
    }

    private void bringToEnd(List<Bubble> bubbles, Bubble bubble) {
        // The end of the list is drawn last and searched first, so this places the bubble on top.
        bubbles.remove(bubble);
        bubbles.add(bubble);
    }

    /**
     * Matches by id against SubtitleData for text bubbles and AudioData for audio ones. Other
     * selected bubbles stay selected, and no listener is called.
     */
    public void selectBubbleFor(Object object) {
        FrameAdapter adapter = (FrameAdapter) getAdapter();
        boolean isSubtitle = object instanceof SubtitleData;
        for (Bubble bubble : adapter.getBubbles()) {
            if (bubble.isText() && isSubtitle &&
                    ((SubtitleData) bubble.getObject()).getId() ==
                            ((SubtitleData) object).getId()) {
                bringToEnd(adapter.getBubbles(), bubble);
                bubble.setSelected(true);
                break;
            } else if (bubble.isAudio() && !isSubtitle &&
                    ((AudioData) bubble.getObject()).getId() == ((AudioData) object).getId()) {
                bringToEnd(adapter.getBubbles(), bubble);
                bubble.setSelected(true);
                break;
            }
        }
        invalidate();
    }

    /**
     * A newly selected bubble first deselects all others, with their callbacks, then reports
     * itself. Touching an already selected bubble only clears bubbleJustSelected, so the following
     * UP can deselect it.
     */
    private void selectBubble(Bubble bubble) {
        if (!bubble.isSelected()) {
            deselectAll();
            bubble.setSelected(true);
            bubbleJustSelected = true;
            if (bubbleListener != null) {
                bubbleListener.onBubbleSelected(bubble.getObject());
            }
        } else {
            bubbleJustSelected = false;
        }
    }

    /**
     * Forgetting the tap set makes the next tap start a fresh cycle through overlapping bubbles.
     */
    public void clearSelection() {
        deselectAll();
        selectedBubbles.clear();
    }

    private void deselectAll() {
        for (Bubble bubble : ((FrameAdapter) getAdapter()).getBubbles()) {
            deselectBubble(bubble);
        }
        invalidate();
    }

    private void deselectBubble(Bubble bubble) {
        // Callbacks fire only for bubbles that were selected, so deselectAll reports only real
        // changes.
        if (bubble.isSelected()) {
            bubble.setSelected(false);
            bubble.setTouched(false);
            if (bubbleListener != null) {
                bubbleListener.onBubbleDeselected(bubble.getObject());
            }
        }
    }

    private void drawBubbles(Canvas canvas, List<Bubble> bubbles) {
        View firstView = getChildAt(0);
        if (firstView == null) return;
        // Adapter index of the first visible cell; bubble positions are compared against it and
        // against the number of children.
        int position = getCellPosition(firstView);
        View lastView = getChildAt(getChildCount() - 1);
        int last = getCellPosition(lastView);
        for (Bubble bubble : bubbles) {
            // The original x and y are reset every frame and set again only for bubbles drawn from
            // their stored position.
            bubble.resetOriginalXY();
            if (bubble.isTouched()) {
                // While an edge auto-scroll runs, the dragged bubble is pinned to the first or
                // last cell's edge and the scroll is stopped once the bubble passes that edge.
                if (!scroller.isFinished()) {
                    if (last == getAdapter().getCount() - 1) {
                        lastView.getLocationInWindow(locationInWindow);

                        if ((locationInWindow[0] + lastView.getWidth()) < bubble.getX()) {
                            bubble.setXY(locationInWindow[0] + lastView.getWidth() - bubbleWidth / 2,
                                    bubble.getY());
                            scroller.abortAnimation();
                            Logger.debug("abort animation ");
                        }
                    } else if (position == 0) {
                        firstView.getLocationInWindow(locationInWindow);

                        int minX = locationInWindow[0] + firstCellMarginLeft - bubbleWidth / 2;
                        if (locationInWindow[0] + firstCellMarginLeft > bubble.getX()) {
                            bubble.setXY(minX, bubble.getY());
                            scroller.abortAnimation();
                            Logger.debug("abort animation ");
                        }
                    }
                }

                // A dragged bubble is drawn at its own x rather than at its stored position.
                canvas.save();
                canvas.translate(bubble.getX(), markerTopOffset * 0.9f);
                Drawable drawable = getBubbleDrawable(bubble);
                drawable.setState(bubble.isSelected() ? pressedState : emptyState);
                drawable.draw(canvas);
                canvas.restore();
                continue;
            }

            if (position <= bubble.getPosition() && bubble.getPosition() < (position + getChildCount()) &&
                    bubble.getPosition() != -1) {
                // For example, with first visible cell 4 and bubble position 6.25, this gives
                // 2.25: child 2, 25% across its width.
                float onScreenPosition = bubble.getPosition() - position;
                float percentage = onScreenPosition - ((int) onScreenPosition);
                View view = getChildAt((int) onScreenPosition);
                Drawable drawable = getBubbleDrawable(bubble);
                if (drawable != null) {
                    drawable.setState(bubble.isSelected() ? pressedState : emptyState);
                    view.getLocationInWindow(locationInWindow);
                    int width = view.getWidth();
                    if ((int) onScreenPosition == 0 && position == 0) {
                        locationInWindow[0] = locationInWindow[0] + firstCellMarginLeft;
                        width -= firstCellMarginLeft;
                    }
                    // The stored x is the bubble's centre, because the drawable is shifted left by
                    // half its width; moveBubbleToFront uses it.
                    bubble.setOriginalXY(locationInWindow[0] + (int) (width * percentage), markerTopOffset);
                    canvas.save();
                    canvas.translate(locationInWindow[0] + width * percentage -
                            drawable.getIntrinsicWidth() / 2, markerTopOffset * 0.9f);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            } else if (position - bubble.getPosition() <= 1 && position - bubble.getPosition() > 0) {
                // Bubble belongs to the cell just before the first visible one
                View view = getChildAt(0);
                // For example, a bubble at 3.4 with cell 4 first on screen gives 1 - 0.4 = 0.6,
                // drawn 0.6 of a cell width left of that cell, measured with the first visible
                // cell's width.
                float percentage = 1 - (bubble.getPosition() - ((int) bubble.getPosition()));
                Drawable drawable = getBubbleDrawable(bubble);
                if (drawable != null) {
                    drawable.setState(bubble.isSelected() ? pressedState : emptyState);
                    view.getLocationInWindow(locationInWindow);
                    canvas.save();
                    canvas.translate(locationInWindow[0] - view.getWidth() * percentage -
                            drawable.getIntrinsicWidth() / 2, markerTopOffset * 0.9f);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Uses the same fractional position scheme as the bubbles; -1 means no marker, and the marker
     * is drawn at the top, centred on its point.
     */
    public void drawMarker(Canvas canvas, Bitmap marker, float markerPosition) {
        View view = getChildAt(0);
        if (view == null) return;
        int position = getCellPosition(view);
        if (position <= markerPosition && markerPosition < (position + getChildCount()) &&
                markerPosition != -1) {
            float onScreenPosition = markerPosition - position;
            float percentage = onScreenPosition - ((int) onScreenPosition);
            view = getChildAt((int) onScreenPosition);
            view.getLocationInWindow(locationInWindow);
            canvas.save();
            float locationX = locationInWindow[0];
            canvas.translate(view.getWidth() * percentage + locationX - marker.getWidth() / 2, 0f);
            canvas.drawBitmap(marker, markerMatrix, null);
            canvas.restore();
        }
    }

    @Override
    protected void fillListRight(int rightEdge, int dx) {
        // Adds cells until they reach past the view width. maxScrollX comes from the first cell:
        // (cell width - getInCountableWidth() / 2) * count, floored at 0. For example, (120 - 40)
        // * 10 = 800.
        while (rightEdge + dx < getWidth() && rightViewIndex < getAdapter().getCount()) {
            View child = getAdapter().getView(rightViewIndex, removedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            if (rightViewIndex == 0) {
                maxScrollX = (child.getMeasuredWidth() - getInCountableWidth() / 2) * getAdapter().getCount();
            }
            if (maxScrollX < 0) {
                maxScrollX = 0;
            }
            rightViewIndex++;
        }
    }

    /**
     * Text bubbles use textBubble. Audio types 0 and 1 map to music, 2 to sound and 3 to voice,
     * and any other type yields null, which the positioned-bubble drawing skips.
     */
    private Drawable getBubbleDrawable(Bubble bubble) {
        Drawable drawable = null;
        if (bubble.isText()) {
            drawable = textBubble;
        } else {
            switch (bubble.getAsAudioData().getType()) {
                case 0:
                case 1:
                    drawable = musicBubble;
                    break;
                case 2:
                    drawable = soundBubble;
                    break;
                case 3:
                    drawable = voiceBubble;
                    break;
            }
        }
        return drawable;
    }

    private int getCellPosition(int index) {
        // Every child must carry a FrameViewHolder tag; the adapter position is read from it.
        return ((FrameAdapter.FrameViewHolder) getChildAt(index).getTag()).getPosition();
    }

    private int getCellPosition(View view) {
        return ((FrameAdapter.FrameViewHolder) view.getTag()).getPosition();
    }

    private void initResources() {
        final Resources resources = getResources();
        instagramMarker = BitmapFactory.decodeResource(resources, R.drawable.timeline_instagram);
        vineMarker = BitmapFactory.decodeResource(resources, R.drawable.timeline_vine);
        snapchatMarker = BitmapFactory.decodeResource(resources, R.drawable.timeline_snapchat);
        timelineMask = BitmapFactory.decodeResource(resources, R.drawable.timeline_mask);
        musicBubble = getContext().getResources().getDrawable(R.drawable.timeline_bubble_music_btn);
        musicBubble.setBounds(0, 0, musicBubble.getIntrinsicWidth(),
                musicBubble.getIntrinsicHeight());

        voiceBubble = getContext().getResources().getDrawable(R.drawable.timeline_bubble_voice_btn);
        voiceBubble.setBounds(0, 0, voiceBubble.getIntrinsicWidth(),
                voiceBubble.getIntrinsicHeight());
        textBubble = getContext().getResources().getDrawable(R.drawable.timeline_bubble_text_btn);
        textBubble.setBounds(0, 0, textBubble.getIntrinsicWidth(),
                textBubble.getIntrinsicHeight());
        soundBubble = getContext().getResources().getDrawable(R.drawable.timeline_bubble_sound_btn);
        soundBubble.setBounds(0, 0, soundBubble.getIntrinsicWidth(),
                soundBubble.getIntrinsicHeight());

        // The hit box for every bubble kind is the music drawable's size.
        bubbleWidth = musicBubble.getIntrinsicWidth();
        bubbleHeight = musicBubble.getIntrinsicHeight();
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Reports at once, outside dispatchDraw's throttle, but still only if isPositionChanged allows
     * it; seekPending ends up false either way.
     */
    public void notifyNow() {
        synchronized (touchLock) {
            seekPending = true;
            notifySeekIfChanged();
            seekPending = false;
        }
    }

    private void notifySeekIfChanged() {
        // These guards also stop a division by a zero getMaxX. lastNotifiedPercentage advances
        // only when a listener is set.
        if (getAdapter() == null || getAdapter().getCount() == 0 || getWidth() == 0 ||
                videoProject == null || videoProject.getDuration() <= 0 || getMaxX() <= 0) {
            return;
        }
        float percentage = ((float) getCurrentX() / getMaxX()) * 100;
        if (isPositionChanged(percentage)) {
            if (seekListener != null) {
                lastNotifiedPercentage = percentage;
                seekPending = false;
                seekListener.onSeekPercentage(percentage);
                lastNotifyTime = System.currentTimeMillis();
            }
        }
    }

    private boolean isPositionChanged(float percentage) {
        // A report needs a change of more than 0.05 percentage points and play mode off.
        return !playMode && Math.abs(percentage - lastNotifiedPercentage) > 0.05;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The markers recycled at the last detach are decoded again.
        if (instagramMarker == null) {
            initResources();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleBitmaps();
        // After detach, notifySeekIfChanged returns early until a project is set again.
        videoProject = null;
        seekListener = null;
    }

    public float getLastNotifiedPercentage() {
        return lastNotifiedPercentage;
    }

    public void seekToPercentage(final float percentage) {
        if (seekEnabled) {
            // The argument is a fraction 0..1, stored in 0..100 units, so 0.25 stores 25 and
            // scrolls to getMaxX() * 0.25. Storing it first stops the settled scroll from being
            // reported back as a seek.
            lastNotifiedPercentage = percentage * 100;
            seekPending = false;
            scrollTo(Float.valueOf(getMaxX() * percentage).intValue(),
                    percentage == 0 ? 750 : 1000);
            postInvalidate();
        }
    }

    /**
     * Drops the queued seeks and the seek waiting for the scroll to settle.
     */
    public void cancelPendingSeek() {
        synchronized (touchLock) {
            pendingRunnables.clear();
            seekPending = false;
        }
    }

    public void queueSeekToPercentage(final float percentage) {
        // Runs from dispatchDraw once dragging stops and the scroller is idle; no duplicate check
        // is made here.
        pendingRunnables.add(new Runnable() {
            @Override
            public void run() {
                seekToPercentage(percentage);
            }
        });
    }

    public void scrollToPercentage(float value, int duration) {
        Logger.debug("val " + value);
        seekPending = false;
        // Unlike seekToPercentage, this ignores seekEnabled and leaves lastNotifiedPercentage
        // unchanged.
        scrollTo((int) (getMaxX() * value), duration);
        postInvalidate();
    }

    private void recycleBitmaps() {
        // Only the three marker bitmaps are freed; the mask and bubble drawables stay for the next
        // attach.
        if (!instagramMarker.isRecycled()) {
            instagramMarker.recycle();
            instagramMarker = null;
        }
        if (!vineMarker.isRecycled()) {
            vineMarker.recycle();
            vineMarker = null;
        }
        if (!snapchatMarker.isRecycled()) {
            snapchatMarker.recycle();
            snapchatMarker = null;
        }
    }

    public void setLastNotifiedPercentage(float lastNotifiedPercentage) {
        // Value is in 0..100 units, the same scale the listener receives.
        this.lastNotifiedPercentage = lastNotifiedPercentage;
    }

    public void setDrawMarkers(boolean drawMarkers) {
        this.drawMarkers = drawMarkers;
    }

    public void setFirstCellMarginLeft(int firstCellMarginLeft) {
        this.firstCellMarginLeft = firstCellMarginLeft;
    }

    public void setLastCellMarginRight(int lastCellMarginRight) {
        this.lastCellMarginRight = lastCellMarginRight;
    }

    public void setOnPlayerSeekBarListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public void setOnPlayerSeekBarBubbleListener(BubbleListener bubbleListener) {
        this.bubbleListener = bubbleListener;
    }

    public void setPlayMode(boolean playMode) {
        this.playMode = playMode;
    }

    public void setVideoProject(VideoProject videoProject) {
        this.videoProject = videoProject;
    }

    public void setSeekEnabled(boolean seekEnabled) {
        this.seekEnabled = seekEnabled;
    }

    public interface BubbleListener {
        /**
         * onBubbleMoved receives the cell index and the fraction across that cell, at most 0.99.
         */
        void onBubbleSelected(Object object);

        void onBubbleDeselected(Object object);

        void onBubbleMoved(Bubble bubble, int position, float percentage);
    }

    public interface SeekListener {
        /**
         * percentage runs from 0 to 100 over the scroll range.
         */
        void onSeekPercentage(float percentage);
    }
}
