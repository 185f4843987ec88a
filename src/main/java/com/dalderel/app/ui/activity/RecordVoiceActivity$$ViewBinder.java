package com.dalderel.app.ui.activity;

import android.view.View;

import butterknife.Unbinder;

import unnamed.cb;
import unnamed.cc;
import unnamed.cd;

import video.shows.videoshow.video.R;

public class RecordVoiceActivity$$ViewBinder<T extends RecordVoiceActivity> implements cd<T> {
  @Override
  public Unbinder a(final cc finder, final T target, Object source) {
    ActivityUnbinder<T> unbinder = createUnbinder(target);

    View view;
    view = finder.a(source, R.id.rootView, "field 'mRootView'");
    target.mRootView = finder.a(view, R.id.rootView, "field 'mRootView'");
    view = finder.a(source, R.id.tvRecordVoiceCaption, "field 'mCaptionView'");
    target.mCaptionView = finder.a(view, R.id.tvRecordVoiceCaption, "field 'mCaptionView'");
    target.mTopBarView = finder.a(source, R.id.rlTopBar, "field 'mTopBarView'");
    view = finder.a(source, R.id.tvRecordVoiceTime, "field 'mTimeView'");
    target.mTimeView = finder.a(view, R.id.tvRecordVoiceTime, "field 'mTimeView'");
    view = finder.a(source, R.id.ivRecordVoiceStart, "field 'mRecordButton' and method 'onClickRecord'");
    target.mRecordButton = finder.a(view, R.id.ivRecordVoiceStart, "field 'mRecordButton'");
    // The record button's view is kept so unbinding can remove its click listener.
    unbinder.view = view;
    view.setOnClickListener(new cb() {
      @Override
      public void a(View v) {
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
      // A second unbind is rejected; target is nulled after the first one.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearTarget(target);
      target = null;
    }

    /**
     * Nulls every bound field and detaches the record click listener, so the activity is no longer
     * reachable through the view.
     */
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
