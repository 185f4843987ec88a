/*
 * Connects the gallery picker's layout views to the activity's fields and click methods, and
 * undoes that connection later. bind looks up each view by id in the given source, writes it into
 * the target's fields and attaches listeners that forward clicks to onClickAll, onClickVideos,
 * onClickPhotos and onClickDone. The clickable views are also kept in a GalleryPickerBindings
 * holder, which bind returns, so that unbind can later detach their listeners. unbind may be
 * called only once per bind.
 */
package com.dalderel.app.ui.activity;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class GalleryPickerActivity$$ViewBinder<T extends GalleryPickerActivity>
        implements ViewBinder<T>
{
    @Override
    public Unbinder bind(Finder finder, T target, Object source)
    {
        // createBinding is protected, so a subclass binder can supply its own holder type; the
        // holder is made first so each clickable view can be recorded in it as it is found.
        GalleryPickerBindings<T> bindings = createBinding(target);

        View view;
        view = finder.findRequiredView(source, R.id.rootView, "field 'mRootView'");
        target.mRootView = finder.castView(view, R.id.rootView, "field 'mRootView'");

        // findRequiredView fails when the id is absent from the layout, and this description text
        // names the field and method in that failure.
        view = finder.findRequiredView(source, R.id.buttonGalleryAll, "field 'mButtonAll' and method 'onClickAll'");
        target.mButtonAll = view;
        bindings.buttonAll = view;
        // DebouncingOnClickListener suppresses repeated clicks until it re-enables itself, so a
        // fast double tap reaches onClickAll only once.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onClickAll();
            }
        });

        view = finder.findRequiredView(source, R.id.buttonGalleryVideos, "field 'mButtonVideos' and method 'onClickVideos'");
        target.mButtonVideos = view;
        bindings.buttonVideos = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onClickVideos();
            }
        });

        view = finder.findRequiredView(source, R.id.buttonGalleryPhotos, "field 'mButtonPhotos' and method 'onClickPhotos'");
        target.mButtonPhotos = view;
        bindings.buttonPhotos = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onClickPhotos();
            }
        });

        view = finder.findRequiredView(source, R.id.gvGallery, "field 'mGalleryGridView'");
        target.mGalleryGridView = finder.castView(view, R.id.gvGallery, "field 'mGalleryGridView'");

        // The done button has no field on the activity, so this holder reference is the only way
        // unbind can later remove its listener.
        view = finder.findRequiredView(source, R.id.tvMainNext, "method 'onClickDone'");
        bindings.buttonDone = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onClickDone();
            }
        });

        return bindings;
    }

    protected GalleryPickerBindings<T> createBinding(T target)
    {
        return new GalleryPickerBindings<>(target);
    }

    protected static class GalleryPickerBindings<T extends GalleryPickerActivity>
            implements Unbinder
    {
        private T boundActivity;

        View buttonAll;
        View buttonVideos;
        View buttonPhotos;
        View buttonDone;

        protected GalleryPickerBindings(T target)
        {
            boundActivity = target;
        }

        @Override
        public final void unbind()
        {
            // A null activity marks a holder that was already cleared, so a second unbind fails
            // instead of clearing the fields twice.
            if (boundActivity == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }

            unbindViews(boundActivity);

            boundActivity = null;
        }

        /**
         * Listeners are removed through the holder's stored views rather than the target's fields,
         * because mButtonAll and the other fields are set to null in the same step.
         */
        protected void unbindViews(T target)
        {
            target.mRootView = null;

            buttonAll.setOnClickListener(null); target.mButtonAll = null;
            buttonVideos.setOnClickListener(null); target.mButtonVideos = null;
            buttonPhotos.setOnClickListener(null); target.mButtonPhotos = null;
            target.mGalleryGridView = null;
            buttonDone.setOnClickListener(null);
        }
    }
}
