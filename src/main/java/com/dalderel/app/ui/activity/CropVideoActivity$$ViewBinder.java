package com.dalderel.app.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import com.dalderel.app.ui.widget.TouchImageView;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import video.shows.videoshow.video.R;

/**
 * rootView and vCropView are required. Every other view is optional and stays null when the
 * current layout lacks it.
 */
public class CropVideoActivity$$ViewBinder<T extends CropVideoActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    ActivityUnbinder<T> unbinder = createUnbinder(target);

    target.mRootView = (ViewGroup) finder.castView((View) finder.findRequiredView(source, R.id.rootView, "field 'mRootView'"),
        R.id.rootView, "field 'mRootView'");

    target.mCropView = (TouchImageView) finder.castView((View) finder.findRequiredView(source, R.id.vCropView, "field 'mCropView'"),
        R.id.vCropView, "field 'mCropView'");

    target.mLetterboxRecyclerView = (RecyclerView) finder.castView((View) finder.findOptionalView(source, R.id.rvLetterBox, null),
        R.id.rvLetterBox, "field 'mLetterboxRecyclerView'");

    target.mVideoLayout = (View) finder.findOptionalView(source, R.id.flCropVideoLayout, null);

    target.mVideoView = (TextureView) finder.castView((View) finder.findOptionalView(source, R.id.textureViewCropVideo, null),
        R.id.textureViewCropVideo, "field 'mVideoView'");

    target.mPlayButton = (View) finder.findOptionalView(source, R.id.buttonCropPlay, null);

    target.mTopAdLayout = (ViewGroup) finder.castView((View) finder.findOptionalView(source, R.id.llCropVideoTopAd, null),
        R.id.llCropVideoTopAd, "field 'mTopAdLayout'");

    return unbinder;
  }

  /**
   * Overridable so a subclass binder can supply an unbinder that clears more fields.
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
      // A second unbind is rejected, because target is nulled after the first one.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearBindings(target);
      target = null;
    }

    /**
     * Nulls every bound view so the activity no longer holds references to them.
     */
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
