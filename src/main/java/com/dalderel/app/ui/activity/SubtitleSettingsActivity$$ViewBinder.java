/*
 * Butter Knife binding for the subtitle settings screen. bind finds six views by id in the source,
 * casts the text field and the two horizontal lists to their field types, and stores all six in
 * the activity. The unbinder it returns later sets those same six fields back to null, so the
 * views are not referenced after unbinding.
 */
package com.dalderel.app.ui.activity;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class SubtitleSettingsActivity$$ViewBinder<T extends SubtitleSettingsActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        SubtitleUnbinder<T> unbinder = createUnbinder(target);
        target.mSubtitleEditText = finder.castView(finder.findRequiredView(source, R.id.etSubtitleTextField, "field 'mSubtitleEditText'"), R.id.etSubtitleTextField, "field 'mSubtitleEditText'");
        // The clear icon, the text background and the root are stored as plain View, so they need
        // no cast.
        target.mImageViewClearFieldTitle = finder.findRequiredView(source, R.id.ivVideoFieldClearValue, "field 'mImageViewClearFieldTitle'");
        target.mSubtitleBackground = finder.findRequiredView(source, R.id.llSubtitleTextBackground, "field 'mSubtitleBackground'");
        target.mListFonts = finder.castView(finder.findRequiredView(source, R.id.hlSubtitleFonts, "field 'mListFonts'"), R.id.hlSubtitleFonts, "field 'mListFonts'");
        target.mListColors = finder.castView(finder.findRequiredView(source, R.id.hlSubtitleColors, "field 'mListColors'"), R.id.hlSubtitleColors, "field 'mListColors'");
        target.mRootView = finder.findRequiredView(source, R.id.root_subtitle_settings, "field 'mRootView'");

        return unbinder;
    }

    protected SubtitleUnbinder<T> createUnbinder(T target) {
        return new SubtitleUnbinder<>(target);
    }

    protected static class SubtitleUnbinder<T extends SubtitleSettingsActivity> implements Unbinder {

        private T target;

        protected SubtitleUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // Unbinding works only once: the target is dropped after the first call, so any later
            // call throws instead of clearing again.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            releaseViews(target);
            target = null;
        }

        /**
         * Subclasses can override this to clear more fields, while unbind stays final so the
         * once-only check always runs.
         */
        protected void releaseViews(T target) {
            target.mSubtitleEditText = null;
            target.mImageViewClearFieldTitle = null;
            target.mSubtitleBackground = null;
            target.mListFonts = null;
            target.mListColors = null;
            target.mRootView = null;
        }
    }
}
