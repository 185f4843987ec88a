/*
 * Finds the view with id edit_item_image_view in source, casts it to the holder's ImageView field
 * and returns an unbinder that nulls that field. findRequiredView names the field when the view is
 * absent, and castView names it when the view has another type.
 */
package com.dalderel.app.ui.adapter;

import android.widget.ImageView;

import butterknife.Unbinder;

import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class EditItemsAdapter$EditItemViewHolder$$ViewBinder<T extends EditItemsAdapter.EditItemViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    EditItemViewHolderUnbinder<T> unbinder = createUnbinder(target);
    target.editItemImageView = finder.castView(finder.findRequiredView(source, R.id.edit_item_image_view, "field 'editItemImageView'"), R.id.edit_item_image_view, "field 'editItemImageView'");
    return unbinder;
  }

  protected EditItemViewHolderUnbinder<T> createUnbinder(T target) {
    return new EditItemViewHolderUnbinder<>(target);
  }

  protected static class EditItemViewHolderUnbinder<T extends EditItemsAdapter.EditItemViewHolder> implements Unbinder {
    private T target;

    protected EditItemViewHolderUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Once unbind has cleared target, a repeat call throws rather than touching the holder
      // again.
      if(this.target == null) {
        throw new IllegalStateException("Bindings already cleared.");
      }

      releaseViews(target);
      this.target = null;
    }

    protected void releaseViews(T target) {
      target.editItemImageView = null;
    }
  }
}
