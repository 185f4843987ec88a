/*
 * Binds the icon ImageView and name TextView of a VideoFiltersAdapter.VideoEffectViewHolder by id
 * from source, casting each found view to its field type, and returns an unbinder that releases
 * them. If a view is missing or has the wrong type, findRequiredView or castView fails with a
 * message naming the field.
 */
package com.dalderel.app.ui.adapter;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class VideoFiltersAdapter$VideoEffectViewHolder$$ViewBinder<T extends VideoFiltersAdapter.VideoEffectViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    VideoEffectViewHolderUnbinder<T> unbinder = createUnbinder(target);
    target.itemIconImageView = finder.castView(finder.findRequiredView(source, R.id.filterIconImageView, "field 'itemIconImageView'"), R.id.filterIconImageView, "field 'itemIconImageView'");
    target.itemNameTextView = finder.castView(finder.findRequiredView(source, R.id.filterNameTextView, "field 'itemNameTextView'"), R.id.filterNameTextView, "field 'itemNameTextView'");
    return unbinder;
  }

  protected VideoEffectViewHolderUnbinder<T> createUnbinder(T target) {
    return new VideoEffectViewHolderUnbinder<>(target);
  }

  protected static class VideoEffectViewHolderUnbinder<T extends VideoFiltersAdapter.VideoEffectViewHolder> implements Unbinder {
    private T target;

    protected VideoEffectViewHolderUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target doubles as the bound flag. It is null only after a completed unbind, so a second
      // call throws instead of clearing the fields again.
      if(this.target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }

      releaseViews(target);
      this.target = null;
    }

    protected void releaseViews(T target) {
      target.itemIconImageView = null;
      target.itemNameTextView = null;
    }
  }
}
