/*
 * Butter Knife binding for the sound picker: bind looks up the root layout and the expandable list
 * by id in the source, casts them and stores them in the activity's fields. It then returns an
 * unbinder that later sets both fields back to null.
 */
package com.dalderel.app.ui.activity;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class SoundPickerActivity$$ViewBinder<T extends SoundPickerActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        SoundPickerUnbinder<T> unbinder = createUnbinder(target);
        target.mRootView = finder.castView(finder.findRequiredView(source, R.id.rootView, "field 'mRootView'"), R.id.rootView, "field 'mRootView'");
        target.mExpListView = finder.castView(finder.findRequiredView(source, R.id.elistSoundPicker, "field 'mExpListView'"), R.id.elistSoundPicker, "field 'mExpListView'");

        return unbinder;
    }

    protected SoundPickerUnbinder<T> createUnbinder(T target) {
        return new SoundPickerUnbinder<>(target);
    }

    protected static class SoundPickerUnbinder<T extends SoundPickerActivity> implements Unbinder {

        private T target;

        protected SoundPickerUnbinder(T target) {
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
            target.mRootView = null;
            target.mExpListView = null;
        }
    }
}
