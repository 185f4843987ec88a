/*
 * Connects AdjustDisplayActivity's bound fields and click handler to the inflated layout. bind
 * looks up each required view in source. It casts and stores the root view and seek bar on the
 * target, and sends taps on the next button to onClickDone. The returned BoundViews undoes these
 * links through unbind.
 */
package com.dalderel.app.ui.activity;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class AdjustDisplayActivity$$ViewBinder<T extends AdjustDisplayActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    BoundViews<T> views = createBinding(target);
    target.mRootView = finder.castView(finder.findRequiredView(source, R.id.rootView, "field 'mRootView'"), R.id.rootView, "field 'mRootView'");
    target.mSeekBar = finder.castView(finder.findRequiredView(source, R.id.sbAdjustDisplayVolume, "field 'mSeekBar'"), R.id.sbAdjustDisplayVolume, "field 'mSeekBar'");
    views.nextButton = finder.findRequiredView(source, R.id.tvMainNext, "method 'onClickDone'");
    // The debouncing listener keeps a rapid double tap from calling onClickDone twice.
    views.nextButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClickDone();
      }
    });

    return views;
  }

  protected BoundViews<T> createBinding(T target) {
    return new BoundViews<>(target);
  }

  protected static class BoundViews<T extends AdjustDisplayActivity> implements Unbinder {
    View nextButton;
    private T target;

    protected BoundViews(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind throws, because target is set to null after the first one.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearViews(target);
      target = null;
    }

    protected void clearViews(T target) {
      target.mRootView = null;
      target.mSeekBar = null;
      // Removing the listener drops the button's indirect reference to the target, which the
      // anonymous listener captures.
      nextButton.setOnClickListener(null);
    }
  }
}
