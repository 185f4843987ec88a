/*
 * Connects MoviePlayerFragment to its layout: bind finds the play button and texture view by id,
 * casts each to its field type and stores it on the target, then returns an unbinder that later
 * nulls the same two fields. The unbinder holds the target only until its first unbind call.
 */
package com.dalderel.app.ui.fragment;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import video.shows.videoshow.video.R;

public class MoviePlayerFragment$$ViewBinder<T extends MoviePlayerFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        MoviePlayerUnbinder<T> unbinder = createUnbinder(target);
        target.mPlayBtn = finder.castView(finder.findRequiredView(source, R.id.ivPlayerActionPlay, "field 'mPlayBtn'"), R.id.ivPlayerActionPlay, "field 'mPlayBtn'");
        target.mTextureView = finder.castView(finder.findRequiredView(source, R.id.movie_texture_view, "field 'mTextureView'"), R.id.movie_texture_view, "field 'mTextureView'");
        return unbinder;
    }

    protected MoviePlayerUnbinder<T> createUnbinder(T target) {
        return new MoviePlayerUnbinder<>(target);
    }

    protected static class MoviePlayerUnbinder<T extends MoviePlayerFragment> implements Unbinder {
        private T target;

        protected MoviePlayerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind finds the target already nulled and throws IllegalStateException, so
            // the fields are cleared exactly once.
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            clearFields(this.target);
            this.target = null;
        }

        protected void clearFields(T target) {
            target.mPlayBtn = null;
            target.mTextureView = null;
        }
    }
}
