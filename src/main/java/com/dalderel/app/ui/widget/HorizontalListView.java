/*
 * Builds only the adapter views that are on screen and places them side by side. Each layout pass
 * shifts them by the distance between the last laid-out position and the requested one. Gestures,
 * flings, animated scrolls and setCurrentX only change nextX or the Scroller and request layout.
 * onLayout then clamps the target, moves children that have left the screen into a recycle queue,
 * fills gaps at both ends from the adapter and places the rest. The gesture callbacks and layout
 * share this state under the view's monitor.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that scrolls sideways and recycles its item views, with flings, item clicks and long
 * clicks. Positions are in pixels from the start of the first item.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    protected Scroller scroller;
    /**
     * Adapter position just left of the first child, so child i shows position leftViewIndex + 1 +
     * i; -1 means the first child is position 0.
     */
    protected int leftViewIndex = -1;
    /**
     * The next adapter position to add at the right end.
     */
    protected int rightViewIndex = 0;
    protected Queue<View> removedViewQueue = new LinkedList<>();
    /**
     * Stays at Integer.MAX_VALUE, so scrolling to the right has no bound until the last item has
     * been laid out once.
     */
    protected int maxScrollX = Integer.MAX_VALUE;

    private ListAdapter adapter;
    /**
     * currentX is the position last laid out, and nextX is the one the next layout pass moves to.
     */
    private int currentX;
    private int nextX;
    /**
     * Left edge of the first child relative to this view; it is zero or negative.
     */
    private int displayOffset;
    private int inCountableWidth;
    private boolean dataChanged;
    private final GestureDetector gestureDetector;
    private OnItemLongClickListener onItemLongClicked;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                // A change keeps the scroll position, because onLayout rebuilds the children at
                // the old currentX.
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidation sends the list back to the start.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                synchronized (HorizontalListView.this) {
                    // Velocity is negated because a finger moving right scrolls back toward 0; the
                    // fling range is 0 to maxScrollX.
                    scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                synchronized (HorizontalListView.this) {
                    // distanceX is positive when the finger moves left, so the content advances.
                    nextX += (int) distanceX;
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int index = childIndexAt(e);
                if (index >= 0) {
                    int position = leftViewIndex + 1 + index;
                    performItemClick(getChildAt(index), position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int index = childIndexAt(e);
                if (index >= 0 && onItemLongClicked != null) {
                    int position = leftViewIndex + 1 + index;
                    onItemLongClicked.onItemLongClick(HorizontalListView.this, getChildAt(index), position,
                            adapter.getItemId(position));
                }
            }
        });
    }

    private int childIndexAt(MotionEvent e) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only x is tested, since every child spans the full height.
            if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClicked = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unhooked, so its changes no longer lay out this list.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Puts the list back at position 0 with no children; maxScrollX is unknown again until the
     * last item is laid out anew.
     */
    private synchronized void reset() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxScrollX = Integer.MAX_VALUE;
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Width at the ends of the list that does not count towards the scroll range.
     */
    public int getInCountableWidth() {
        return inCountableWidth;
    }

    public void setInCountableWidth(int inCountableWidth) {
        this.inCountableWidth = inCountableWidth;
    }

    public int getCurrentX() {
        return currentX;
    }

    /**
     * Jumps to the position without animation.
     */
    public synchronized void setCurrentX(int x) {
        // Stops any animation; onLayout then clamps x to the range 0 through maxScrollX.
        scroller.forceFinished(true);
        nextX = x;
        requestLayout();
    }

    /**
     * The largest position, known once the last item has been laid out.
     */
    public int getMaxX() {
        return maxScrollX;
    }

    /**
     * Scrolls to the position over duration ms.
     */
    @Override
    public synchronized void scrollTo(int x, int duration) {
        // The Scroller runs from nextX by x - nextX, e.g. from nextX 100 to x 400 it moves 300 px;
        // onLayout samples it on each pass.
        scroller.startScroll(nextX, 0, x - nextX, 0, duration);
        requestLayout();
    }

    protected void addAndMeasureChild(final View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // Added without requesting layout, because this runs inside onLayout.
        addViewInLayout(child, viewPos, params, true);
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        // A positive fixed width is used exactly; otherwise the child may take up to this view's
        // width.
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // reset zeroes both currentX and nextX. Restoring only nextX makes this pass refill from
        // position 0 and shift by the whole old offset, so the list lands where it was.
        if (dataChanged) {
            int oldCurrentX = currentX;
            reset();
            removeAllViewsInLayout();
            nextX = oldCurrentX;
            dataChanged = false;
        }
        // While the Scroller runs, its current value replaces the target; the clamps below end a
        // fling at either end.
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxScrollX) {
            nextX = maxScrollX;
            scroller.forceFinished(true);
        }
        // dx is how far the children move this pass: from currentX 200 to nextX 260 it is -60,
        // shifting every child 60 px left. Removal must come before filling, since filling reads
        // the edges of the children that remain.
        int dx = currentX - nextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        // Committed only after filling, because fillListRight reads the old currentX to compute
        // maxScrollX.
        currentX = nextX;
        if (!scroller.isFinished()) {
            // Nothing else triggers layout while the Scroller runs, so each pass schedules the
            // next frame.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void fillList(final int dx) {
        int edge = 0;
        // Edges are measured before this pass's shift, and each fill adds dx to test them; an
        // empty list starts both edges at 0.
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);
        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    /**
     * Adds item views on the right until the view is full.
     */
    protected void fillListRight(int rightEdge, final int dx) {
        // Stops once the shifted right edge reaches the view's width or the adapter runs out of
        // items.
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, removedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            if (rightViewIndex == adapter.getCount() - 1) {
                // rightEdge is where the last item ends before the shift, so currentX + rightEdge
                // is its end in list positions; e.g. width 500, currentX 0 and items ending at 800
                // give maxScrollX 300.
                maxScrollX = Math.max(0, currentX + rightEdge - getWidth());
            }
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, final int dx) {
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, removedViewQueue.poll(), this);
            // Prepended at index 0; displayOffset moves left by the same width, so the old first
            // child keeps its place.
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(final int dx) {
        View child = getChildAt(0);
        // Left children whose shifted right edge is at or before 0 go to the recycle queue;
        // displayOffset grows by each width so the remaining children do not move.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            removedViewQueue.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Right children whose shifted left edge is at or past the width are dropped, and their
        // positions will be fetched again.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            removedViewQueue.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(final int dx) {
        if (getChildCount() > 0) {
            // Applies the shift, then places the children edge to edge from the first child's
            // left.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, and the gesture detector always sees it too, so scrolls
        // and taps still register over clickable items.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }
}
