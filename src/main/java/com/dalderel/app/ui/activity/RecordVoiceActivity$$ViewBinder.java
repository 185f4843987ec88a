/*
 * Finds the record-voice screen's views by id in the given source, casts them where needed, and
 * stores them in the activity's fields. It also wires the record button to onClickRecord through a
 * debouncing click listener. bind returns an unbinder that keeps the target and the record button
 * view. The first call to unbind nulls those fields and removes the listener; a second call throws
 * IllegalStateException.
 */
package com.dalderel.app.ui.activity;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import video.shows.videoshow.video.R;

public class RecordVoiceActivity$$ViewBinder<T extends RecordVoiceActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    ActivityUnbinder<T> unbinder = createUnbinder(target);

    View view;
    view = finder.findRequiredView(source, R.id.rootView, "field 'mRootView'");
    target.mRootView = finder.castView(view, R.id.rootView, "field 'mRootView'");
    view = finder.findRequiredView(source, R.id.tvRecordVoiceCaption, "field 'mCaptionView'");
    target.mCaptionView = finder.castView(view, R.id.tvRecordVoiceCaption, "field 'mCaptionView'");
    // The top bar is stored as a plain View, so no cast is needed.
    target.mTopBarView = finder.findRequiredView(source, R.id.rlTopBar, "field 'mTopBarView'");
    view = finder.findRequiredView(source, R.id.tvRecordVoiceTime, "field 'mTimeView'");
    target.mTimeView = finder.castView(view, R.id.tvRecordVoiceTime, "field 'mTimeView'");
    view = finder.findRequiredView(source, R.id.ivRecordVoiceStart, "field 'mRecordButton' and method 'onClickRecord'");
    target.mRecordButton = finder.castView(view, R.id.ivRecordVoiceStart, "field 'mRecordButton'");
    // The record button view is kept so that clearTarget can remove the click listener from
    // exactly this view.
    unbinder.view = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRecord();
      }
    });

    return unbinder;
  }

  protected ActivityUnbinder<T> createUnbinder(T target) {
    return new ActivityUnbinder<>(target);
  }

  protected static class ActivityUnbinder<T extends RecordVoiceActivity> implements Unbinder {
    private T target;
    View view;

    protected ActivityUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled right after clearing, which makes unbind usable only once.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearTarget(target);
      target = null;
    }

    protected void clearTarget(T target) {
      target.mRootView = null;
      target.mCaptionView = null;
      target.mTopBarView = null;
      target.mTimeView = null;
      view.setOnClickListener(null);
      target.mRecordButton = null;
    }
  }
}
