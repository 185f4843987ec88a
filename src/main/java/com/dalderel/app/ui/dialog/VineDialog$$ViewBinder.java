/*
 * Binds a VineDialog to its inflated layout through Butterknife. Each form field is looked up by
 * id and cast into the dialog's field. The two category arrows, the share button and the cancel
 * button get click listeners. VineBinding keeps those four views so unbind can remove their
 * listeners after clearing the dialog's fields, and a second unbind throws.
 */
package com.dalderel.app.ui.dialog;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class VineDialog$$ViewBinder<T extends VineDialog> implements ViewBinder<T> {
    @Override public Unbinder bind(Finder finder, final T target, Object source) {
        VineBinding<T> unbinder = createBinding(target);
        View view;
        view = finder.findRequiredView(source, R.id.etDialogEmail, "field 'mEmail'");
        target.mEmail = finder.castView(view, R.id.etDialogEmail, "field 'mEmail'");
        view = finder.findRequiredView(source, R.id.etDialogPass, "field 'mPassword'");
        target.mPassword = finder.castView(view, R.id.etDialogPass, "field 'mPassword'");
        view = finder.findRequiredView(source, R.id.etDialogCaption, "field 'mCaption'");
        target.mCaption = finder.castView(view, R.id.etDialogCaption, "field 'mCaption'");
        view = finder.findRequiredView(source, R.id.etDialogCategory, "field 'mCategory'");
        target.mCategory = finder.castView(view, R.id.etDialogCategory, "field 'mCategory'");
        // Each arrow goes into the dialog's field, used to show the arrows once categories load,
        // and into the binding, used to detach the listener.
        view = finder.findRequiredView(source, R.id.ivDialogArrowL, "field 'mCategoryLeftView' and method 'onClickCategoryArrow'");
        target.mCategoryLeftView = view;
        unbinder.leftArrowView = view;
        // Both arrows call the same handler with the clicked view, so the handler tells left from
        // right by the view's id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onClickCategoryArrow(v);
            }
        });
        view = finder.findRequiredView(source, R.id.ivDialogArrowR, "field 'mCategoryRightView' and method 'onClickCategoryArrow'");
        target.mCategoryRightView = view;
        unbinder.rightArrowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onClickCategoryArrow(v);
            }
        });
        // Share and cancel have no dialog field; only the binding holds them.
        view = finder.findRequiredView(source, R.id.bSharePost, "method 'onClickShare'");
        unbinder.shareButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onClickShare();
            }
        });
        view = finder.findRequiredView(source, R.id.bShareCancel, "method 'onClickCancel'");
        unbinder.cancelButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onClickCancel();
            }
        });
        return unbinder;
    }

    /**
     * Protected factory, so a subclass binder can supply its own binding.
     */
    protected VineBinding<T> createBinding(T target) {
        return new VineBinding<T>(target);
    }

    protected static class VineBinding<T extends VineDialog> implements Unbinder {
        private T target;
        View leftArrowView;
        View rightArrowView;
        View shareButton;
        View cancelButton;

        protected VineBinding(T target) {
            this.target = target;
        }

        /**
         * Fields are cleared while target is still set; target is then nulled, so a repeat call
         * throws.
         */
        @Override public final void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            clearFields(target);
            target = null;
        }

        protected void clearFields(T target) {
            target.mEmail = null;
            target.mPassword = null;
            target.mCaption = null;
            target.mCategory = null;

            // Listeners are removed so these views no longer call into the dialog after unbind.
            leftArrowView.setOnClickListener(null);
            target.mCategoryLeftView = null;
            rightArrowView.setOnClickListener(null);
            target.mCategoryRightView = null;
            shareButton.setOnClickListener(null);
            cancelButton.setOnClickListener(null);
        }
    }
}
