/*
 * Connects SubtitleBarFragment to its layout: bind assigns the duration seek bar, fade toggle and
 * duration text found by id to the target. It also attaches a click listener on the Done button
 * that calls the target's onClickDone. The returned unbinder keeps the Done view, so unbind can
 * remove that listener while nulling the three fields.
 */
package com.dalderel.app.ui.fragment;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import video.shows.videoshow.video.R;

public class SubtitleBarFragment$$ViewBinder<T extends SubtitleBarFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        SubtitleBarUnbinder<T> unbinder = createUnbinder(target);
        target.mDurationSeekBar = finder.castView(finder.findRequiredView(source, R.id.sbSubtitleDuration, "field 'mDurationSeekBar'"), R.id.sbSubtitleDuration, "field 'mDurationSeekBar'");
        target.mSwitchFade = finder.castView(finder.findRequiredView(source, R.id.switchSubtitleAbc, "field 'mSwitchFade'"), R.id.switchSubtitleAbc, "field 'mSwitchFade'");
        target.mDurationText = finder.castView(finder.findRequiredView(source, R.id.tvSubtitleDurationText, "field 'mDurationText'"), R.id.tvSubtitleDurationText, "field 'mDurationText'");
        unbinder.doneButton = finder.findRequiredView(source, R.id.buttonDone, "method 'onClickDone'");
        // The debouncing listener drops repeat clicks that arrive in quick succession, so one tap
        // reports once.
        unbinder.doneButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickDone();
            }
        });
        return unbinder;
    }

    protected SubtitleBarUnbinder<T> createUnbinder(T target) {
        return new SubtitleBarUnbinder<>(target);
    }

    protected static class SubtitleBarUnbinder<T extends SubtitleBarFragment> implements Unbinder {
        View doneButton;
        private T target;

        protected SubtitleBarUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind throws IllegalStateException, since the first one nulled the target.
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            clearFields(this.target);
            this.target = null;
        }

        protected void clearFields(T target) {
            target.mDurationSeekBar = null;
            target.mSwitchFade = null;
            target.mDurationText = null;
            // Detaching the listener stops a click on the kept view from reaching the fragment
            // after unbind.
            this.doneButton.setOnClickListener(null);
        }
    }
}
