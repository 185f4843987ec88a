/*
 * Connects PhotoBarFragment to its layout: bind finds the duration text, duration seek bar, Done
 * button and caption text by id, casts each to its field type and assigns it to the target, then
 * returns an unbinder. The fragment keeps that unbinder and calls unbind in onDestroyView, which
 * nulls all four fields. The fragment's null checks on mDurationText, mDoneButton and
 * mPhotoCaptionTextView rely on that clearing.
 */
package com.dalderel.app.ui.fragment;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import video.shows.videoshow.video.R;

public class PhotoBarFragment$$ViewBinder<T extends PhotoBarFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        PhotoBarUnbinder<T> unbinder = createUnbinder(target);
        target.mDurationText = finder.castView(finder.findRequiredView(source, R.id.tvPhotoDurationText, "field 'mDurationText'"), R.id.tvPhotoDurationText, "field 'mDurationText'");
        target.mPhotoDurationSeekBar = finder.castView(finder.findRequiredView(source, R.id.sbPhotoDuration, "field 'mPhotoDurationSeekBar'"), R.id.sbPhotoDuration, "field 'mPhotoDurationSeekBar'");
        target.mDoneButton = finder.castView(finder.findRequiredView(source, R.id.buttonDone, "field 'mDoneButton'"), R.id.buttonDone, "field 'mDoneButton'");
        target.mPhotoCaptionTextView = finder.castView(finder.findRequiredView(source, R.id.tvPhotoCaption, "field 'mPhotoCaptionTextView'"), R.id.tvPhotoCaption, "field 'mPhotoCaptionTextView'");
        return unbinder;
    }

    /**
     * Overridable hook that supplies the unbinder that bind returns.
     */
    protected PhotoBarUnbinder<T> createUnbinder(T target) {
        return new PhotoBarUnbinder<>(target);
    }

    protected static class PhotoBarUnbinder<T extends PhotoBarFragment> implements Unbinder {
        private T target;

        protected PhotoBarUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind finds the target already nulled and throws IllegalStateException
            // rather than clearing the fields again.
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            clearFields(this.target);
            this.target = null;
        }

        protected void clearFields(T target) {
            target.mDurationText = null;
            target.mPhotoDurationSeekBar = null;
            target.mDoneButton = null;
            target.mPhotoCaptionTextView = null;
        }
    }
}
