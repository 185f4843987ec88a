/*
 * Fills the editor activity's nine view fields from the layout and returns an unbinder that sets
 * them back to null. bind first gets the unbinder from createUnbinder, then looks up each view by
 * id in source, with each one required. Fields typed more narrowly than View go through castView.
 * The unbinder keeps the target until unbind is called, so it can clear the fields only once.
 */
package com.dalderel.app.ui.activity;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class EditVideoActivity$$ViewBinder<T extends EditVideoActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // Created before any lookup, through an overridable factory, so a subclass can return its own
    // unbinder that clears extra fields.
    ActivityUnbinder<T> unbinder = createUnbinder(target);
    target.mRootView = finder.castView(finder.findRequiredView(source, R.id.rlRootView, "field 'mRootView'"), R.id.rlRootView, "field 'mRootView'");
    target.mListClips = finder.castView(finder.findRequiredView(source, R.id.hlVideoClips, "field 'mListClips'"), R.id.hlVideoClips, "field 'mListClips'");
    target.mListScreenshots = finder.castView(finder.findRequiredView(source, R.id.psVideoScreenshots, "field 'mListScreenshots'"), R.id.psVideoScreenshots, "field 'mListScreenshots'");
    target.mExpandVideo = finder.findRequiredView(source, R.id.ivVideoExpand, "field 'mExpandVideo'");
    target.mTimeLineValue = finder.castView(finder.findRequiredView(source, R.id.tvTimelineValue, "field 'mTimeLineValue'"), R.id.tvTimelineValue, "field 'mTimeLineValue'");
    target.mFullscreenBar = finder.findRequiredView(source, R.id.llFullscreenBar, "field 'mFullscreenBar'");
    target.mFullscreenSeekBar = finder.castView(finder.findRequiredView(source, R.id.sbFullscreenDuration, "field 'mFullscreenSeekBar'"), R.id.sbFullscreenDuration, "field 'mFullscreenSeekBar'");
    target.mEditVideoLayout = finder.findRequiredView(source, R.id.llEditVideoBlock, "field 'mEditVideoLayout'");
    target.mEditItemsRecyclerView = finder.castView(finder.findRequiredView(source, R.id.rvEditVideoItems, "field 'mEditItemsRecyclerView'"), R.id.rvEditVideoItems, "field 'mEditItemsRecyclerView'");
    return unbinder;
  }

  /**
   * Subclasses can override this to return an ActivityUnbinder subclass whose clearViews also
   * nulls their own views.
   */
  protected ActivityUnbinder<T> createUnbinder(T target) {
    return new ActivityUnbinder<>(target);
  }

  protected static class ActivityUnbinder<T extends EditVideoActivity> implements Unbinder {
    private T target;

    protected ActivityUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is dropped after the first unbind, so a second call throws instead of silently
      // doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearViews(target);
      target = null;
    }

    /**
     * Must null the same fields that bind assigns, so the two lists have to be kept in step.
     */
    protected void clearViews(T target) {
      target.mRootView = null;
      target.mListClips = null;
      target.mListScreenshots = null;
      target.mExpandVideo = null;
      target.mTimeLineValue = null;
      target.mFullscreenBar = null;
      target.mFullscreenSeekBar = null;
      target.mEditVideoLayout = null;
      target.mEditItemsRecyclerView = null;
    }
  }
}
