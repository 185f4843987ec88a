/*
 * Connects the views of SettingsActivity to its fields and click handlers, and undoes that on
 * request. bind looks up each required view by id in the source through the Finder and casts it
 * into the matching target field. It wires the next and terms views to onClickDone and
 * onClickTermsOfUse. It returns a Bindings object that keeps the target and those two clicked
 * views. Calling its unbind once clears every bound field and detaches both listeners; calling it
 * again throws.
 */
package com.dalderel.app.ui.activity;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The Bindings is created before any lookup so the two click views can be stored in it as they
    // are found, ready for unbind.
    Bindings<T> bindings = createBinding(target);

    // Each lookup passes the Finder a description of the field along with the id, and castView
    // then converts the found view to the field's declared type.
    target.mRootView = finder.castView(finder.findRequiredView(source, R.id.rootView, "field 'mRootView'"), R.id.rootView, "field 'mRootView'");
    target.mTvDuration = finder.castView(finder.findRequiredView(source, R.id.tvSettingsDuration, "field 'mTvDuration'"), R.id.tvSettingsDuration, "field 'mTvDuration'");
    target.mButtonLandscape = finder.castView(finder.findRequiredView(source, R.id.rbSettingsOrientaionLandscape, "field 'mButtonLandscape'"), R.id.rbSettingsOrientaionLandscape, "field 'mButtonLandscape'");
    target.mButtonPortrait = finder.castView(finder.findRequiredView(source, R.id.rbSettingsOrientaionPortrait, "field 'mButtonPortrait'"), R.id.rbSettingsOrientaionPortrait, "field 'mButtonPortrait'");
    target.mButtonSquare = finder.castView(finder.findRequiredView(source, R.id.rbSettingsOrientaionSquare, "field 'mButtonSquare'"), R.id.rbSettingsOrientaionSquare, "field 'mButtonSquare'");
    target.mSwitchDisplayAdBanners = finder.castView(finder.findRequiredView(source, R.id.sSettingsDisplayAdBanners, "field 'mSwitchDisplayAdBanners'"), R.id.sSettingsDisplayAdBanners, "field 'mSwitchDisplayAdBanners'");
    target.mSwitchToolbarCopy = finder.castView(finder.findRequiredView(source, R.id.sSettingsToolbarCopy, "field 'mSwitchToolbarCopy'"), R.id.sSettingsToolbarCopy, "field 'mSwitchToolbarCopy'");
    target.mSwitchToolbarDisplay = finder.castView(finder.findRequiredView(source, R.id.sSettingsToolbarDisplay, "field 'mSwitchToolbarDisplay'"), R.id.sSettingsToolbarDisplay, "field 'mSwitchToolbarDisplay'");
    target.mSwitchToolbarTiltShift = finder.castView(finder.findRequiredView(source, R.id.sSettingsToolbarTiltShift, "field 'mSwitchToolbarTiltShift'"), R.id.sSettingsToolbarTiltShift, "field 'mSwitchToolbarTiltShift'");
    target.mSwitchToolbarVoice = finder.castView(finder.findRequiredView(source, R.id.sSettingsToolbarVoice, "field 'mSwitchToolbarVoice'"), R.id.sSettingsToolbarVoice, "field 'mSwitchToolbarVoice'");
    target.mSeekBar = finder.castView(finder.findRequiredView(source, R.id.sbSettingsDuration, "field 'mSeekBar'"), R.id.sbSettingsDuration, "field 'mSeekBar'");
    bindings.nextButton = finder.findRequiredView(source, R.id.tvMainNext, "method 'onClickDone'");
    // The debouncing listener filters rapid repeated taps, so a double tap on next does not call
    // onClickDone twice.
    bindings.nextButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDone();
      }
    });
    bindings.termsButton = finder.findRequiredView(source, R.id.tvSettingsTermsOfUse, "method 'onClickTermsOfUse'");
    bindings.termsButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTermsOfUse();
      }
    });
    return bindings;
  }

  /**
   * Kept as a separate hook so a binder for a subclass can return its own Bindings subclass with
   * extra views to release.
   */
  protected Bindings<T> createBinding(T target) {
    return new Bindings<>(target);
  }

  protected static class Bindings<T extends SettingsActivity> implements Unbinder {
    /**
     * Set to null by unbind; a null target is how a second unbind call is detected.
     */
    private T target;

    /**
     * Kept only so unbind can remove the click listener that bind set on this view.
     */
    View nextButton;

    View termsButton;

    protected Bindings(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }
      // Views are released before the target reference is dropped, because releaseViews needs the
      // target to null its fields.
      releaseViews(target);
      target = null;
    }

    protected void releaseViews(T target) {
      target.mRootView = null;
      target.mTvDuration = null;
      target.mButtonLandscape = null;
      target.mButtonPortrait = null;
      target.mButtonSquare = null;
      target.mSwitchDisplayAdBanners = null;
      target.mSwitchToolbarCopy = null;
      target.mSwitchToolbarDisplay = null;
      target.mSwitchToolbarTiltShift = null;
      target.mSwitchToolbarVoice = null;
      target.mSeekBar = null;

      // Detaching the listener drops the view's reference to the anonymous listener, which in turn
      // holds the activity.
      nextButton.setOnClickListener(null);

      termsButton.setOnClickListener(null);
    }
  }
}
