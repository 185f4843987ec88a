/*
 * Binds three views of AdjustSpeedVideoActivity to its fields and hands back an unbinder that
 * clears them again. bind looks up each id as a required view, casts it to the field's type and
 * assigns it. The unbinder made by createHolder nulls the same three fields on its first unbind
 * and throws on any later call.
 */
package com.dalderel.app.ui.activity;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class AdjustSpeedVideoActivity$$ViewBinder<T extends AdjustSpeedVideoActivity> implements ViewBinder<T> {
    @Override public Unbinder bind(final Finder finder, final T target, Object source) {
        // Obtained through createHolder, so a subclass binder can return an unbinder that clears
        // more fields.
        ActivityUnbinder<T> unbinder = createHolder(target);

        View view;
        view = finder.findRequiredView(source, R.id.psTrimScreenshots, "field 'mListScreenshots'");
        target.mListScreenshots = finder.castView(view, R.id.psTrimScreenshots, "field 'mListScreenshots'");
        view = finder.findRequiredView(source, R.id.cvTrimView, "field 'mTrimView'");
        target.mTrimView = finder.castView(view, R.id.cvTrimView, "field 'mTrimView'");
        view = finder.findRequiredView(source, R.id.tvSpeedValue, "field 'mTvSpeedValue'");
        target.mTvSpeedValue = finder.castView(view, R.id.tvSpeedValue, "field 'mTvSpeedValue'");

        return unbinder;
    }

    protected ActivityUnbinder<T> createHolder(T target) {
        return new ActivityUnbinder<>(target);
    }

    @SuppressWarnings("unused")
    protected static class ActivityUnbinder<T extends AdjustSpeedVideoActivity> implements Unbinder {
        private T target;

        protected ActivityUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }

            unbindTarget(target);

            // With target cleared, a second unbind fails the null check above instead of touching
            // the activity again.
            target = null;
        }

        /**
         * Must null each field that bind assigns, so a new binding needs a matching line here.
         */
        protected void unbindTarget(T target) {
            target.mListScreenshots = null;
            target.mTrimView = null;
            target.mTvSpeedValue = null;
        }
    }
}
