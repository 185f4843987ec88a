/*
 * Looks up the three views of a ClipColorsAdapter.ColorViewHolder by id in source, stores them in
 * its fields and returns an unbinder that later clears those same fields. bind creates the
 * unbinder before the lookups. findRequiredView is given the field name so its error can say which
 * view is missing.
 */
package com.dalderel.app.ui.adapter;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class ClipColorsAdapter$ColorViewHolder$$ViewBinder<T extends ClipColorsAdapter.ColorViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    ColorViewHolderUnbinder<T> unbinder = createUnbinder(target);
    target.itemLayout = finder.findRequiredView(source, R.id.colorItemLayout, "field 'itemLayout'");
    target.itemIconView = finder.findRequiredView(source, R.id.colorIconView, "field 'itemIconView'");
    target.itemFrameView = finder.findRequiredView(source, R.id.colorSelectedFrameView, "field 'itemFrameView'");
    return unbinder;
  }

  protected ColorViewHolderUnbinder<T> createUnbinder(T target) {
    return new ColorViewHolderUnbinder<>(target);
  }

  protected static class ColorViewHolderUnbinder<T extends ClipColorsAdapter.ColorViewHolder> implements Unbinder {
    private T target;

    protected ColorViewHolderUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is null only after a completed unbind, so a second call throws instead of clearing
      // the fields again, and each unbinder releases its views one time only.
      if(this.target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }

      releaseViews(target);
      this.target = null;
    }

    protected void releaseViews(T target) {
      target.itemLayout = null;
      target.itemIconView = null;
      target.itemFrameView = null;
    }
  }
}
