/*
 * Connects TrimMusicActivity's view fields to the views in its layout, and later clears them. bind
 * looks up each required id in the source through the Finder, casts the view to the field's type
 * and stores it on the target. It then returns an unbinder that holds the target. Calling unbind
 * on that unbinder nulls the same nine fields, and a second call is rejected.
 */
package com.dalderel.app.ui.activity;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class TrimMusicActivity$$ViewBinder<T extends TrimMusicActivity> implements ViewBinder<T> {
    /**
     * The unbinder is created before any lookup and keeps the target. If a required id is missing,
     * the Finder throws partway through and the remaining fields stay unset.
     */
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        ViewUnbinder<T> unbinder = createUnbinder(target);
        // The field description string is only used by the Finder to word its error when the view
        // is absent or has the wrong type.
        target.mRootView = finder.castView(finder.findRequiredView(source, R.id.rootView, "field 'mRootView'"), R.id.rootView, "field 'mRootView'");
        target.mStartMusicView = finder.castView(finder.findRequiredView(source, R.id.start_audio_view, "field 'mStartMusicView'"), R.id.start_audio_view, "field 'mStartMusicView'");
        target.mStopMusicView = finder.castView(finder.findRequiredView(source, R.id.end_audio_view, "field 'mStopMusicView'"), R.id.end_audio_view, "field 'mStopMusicView'");
        target.mStartTimeTV = finder.castView(finder.findRequiredView(source, R.id.start_time_tv, "field 'mStartTimeTV'"), R.id.start_time_tv, "field 'mStartTimeTV'");
        target.mStopTimeTV = finder.castView(finder.findRequiredView(source, R.id.stop_time_tv, "field 'mStopTimeTV'"), R.id.stop_time_tv, "field 'mStopTimeTV'");
        target.mSwitchFadeIn = finder.castView(finder.findRequiredView(source, R.id.fade_in_toggle_button, "field 'mSwitchFadeIn'"), R.id.fade_in_toggle_button, "field 'mSwitchFadeIn'");
        target.mSwitchFadeOut = finder.castView(finder.findRequiredView(source, R.id.fade_out_toggle_button, "field 'mSwitchFadeOut'"), R.id.fade_out_toggle_button, "field 'mSwitchFadeOut'");
        target.mPlayButton = finder.castView(finder.findRequiredView(source, R.id.play_btn, "field 'mPlayButton'"), R.id.play_btn, "field 'mPlayButton'");
        target.mStopButton = finder.castView(finder.findRequiredView(source, R.id.stop_btn, "field 'mStopButton'"), R.id.stop_btn, "field 'mStopButton'");
        return unbinder;
    }

    /**
     * Protected so a subclass binder can return its own unbinder, for instance one whose
     * unbindFields clears extra fields.
     */
    protected ViewUnbinder<T> createUnbinder(final T target) {
        return new ViewUnbinder<>(target);
    }

    /**
     * Holds the bound target until unbind runs; a null target means the bindings were already
     * cleared.
     */
    protected static class ViewUnbinder<T extends TrimMusicActivity> implements Unbinder {
        private T target;

        protected ViewUnbinder(final T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // Unbinding twice is treated as an error rather than ignored.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            unbindFields(target);
            // Dropping the reference lets the activity be collected and makes the guard above fire
            // on any later call.
            target = null;
        }

        /**
         * Clears exactly the fields that bind filled; a subclass that binds more fields overrides
         * this.
         */
        protected void unbindFields(final T target) {
            target.mRootView = null;
            target.mStartMusicView = null;
            target.mStopMusicView = null;
            target.mStartTimeTV = null;
            target.mStopTimeTV = null;
            target.mSwitchFadeIn = null;
            target.mSwitchFadeOut = null;
            target.mPlayButton = null;
            target.mStopButton = null;
        }
    }
}
