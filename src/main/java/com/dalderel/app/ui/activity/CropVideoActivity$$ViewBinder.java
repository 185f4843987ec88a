/*
 * Binds the crop activity's view fields from a view source and returns an unbinder that nulls them
 * again. The root and crop views are required lookups, while every other field uses an optional
 * lookup, so a layout without those ids leaves the matching field null. The unbinder keeps a
 * reference to the target until unbind clears all seven fields, and it rejects a second unbind.
 */
package com.dalderel.app.ui.activity;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import video.shows.videoshow.video.R;

public class CropVideoActivity$$ViewBinder<T extends CropVideoActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    ActivityUnbinder<T> unbinder = createUnbinder(target);

    target.mRootView = finder.castView(finder.findRequiredView(source, R.id.rootView, "field 'mRootView'"),
        R.id.rootView, "field 'mRootView'");

    target.mCropView = finder.castView(finder.findRequiredView(source, R.id.vCropView, "field 'mCropView'"),
        R.id.vCropView, "field 'mCropView'");

    // From here on each lookup is optional with no description, which is why the activity
    // null-checks the letterbox list and the texture view before using them.
    target.mLetterboxRecyclerView = finder.castView(finder.findOptionalView(source, R.id.rvLetterBox, null),
        R.id.rvLetterBox, "field 'mLetterboxRecyclerView'");

    target.mVideoLayout = finder.findOptionalView(source, R.id.flCropVideoLayout, null);

    target.mVideoView = finder.castView(finder.findOptionalView(source, R.id.textureViewCropVideo, null),
        R.id.textureViewCropVideo, "field 'mVideoView'");

    target.mPlayButton = finder.findOptionalView(source, R.id.buttonCropPlay, null);

    target.mTopAdLayout = finder.castView(finder.findOptionalView(source, R.id.llCropVideoTopAd, null),
        R.id.llCropVideoTopAd, "field 'mTopAdLayout'");

    return unbinder;
  }

  /**
   * Subclasses can override this to supply an unbinder that clears more fields.
   */
  protected ActivityUnbinder<T> createUnbinder(T target) {
    return new ActivityUnbinder<>(target);
  }

  protected static class ActivityUnbinder<T extends CropVideoActivity> implements Unbinder {
    private T target;

    protected ActivityUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Clearing the target after the first unbind makes any repeated call fail here rather than
      // touch a released activity.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearBindings(target);
      target = null;
    }

    protected void clearBindings(T target) {
      target.mRootView = null;
      target.mCropView = null;
      target.mLetterboxRecyclerView = null;
      target.mVideoLayout = null;
      target.mVideoView = null;
      target.mPlayButton = null;
      target.mTopAdLayout = null;
    }
  }
}
