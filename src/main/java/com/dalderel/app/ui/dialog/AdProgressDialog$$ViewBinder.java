/*
 * Wires an AdProgressDialog to its layout through Butterknife. bind looks up each required view by
 * id and casts it into the matching package-private field of the dialog. It also hooks the cancel
 * button to onClickCancel. The returned AdProgressBinding keeps the target and the button, so
 * unbind can later null the fields and detach the listener; unbind may be called only once.
 */
package com.dalderel.app.ui.dialog;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class AdProgressDialog$$ViewBinder<T extends AdProgressDialog> implements ViewBinder<T> {
    @Override public Unbinder bind(Finder finder, final T target, Object source) {
        AdProgressBinding<T> unbinder = createBinding(target);
        View view;
        view = finder.findRequiredView(source, R.id.ad_progress_text_view_message, "field 'messageTextView'");
        target.messageTextView = finder.castView(view, R.id.ad_progress_text_view_message, "field 'messageTextView'");
        view = finder.findRequiredView(source, R.id.ad_progress_text_view_percentage, "field 'percentageTextView'");
        target.percentageTextView = finder.castView(view, R.id.ad_progress_text_view_percentage, "field 'percentageTextView'");
        view = finder.findRequiredView(source, R.id.ad_progress_text_view_progress_value, "field 'valueTextView'");
        target.valueTextView = finder.castView(view, R.id.ad_progress_text_view_progress_value, "field 'valueTextView'");
        view = finder.findRequiredView(source, R.id.ad_progress_bar, "field 'progressBar'");
        target.progressBar = finder.castView(view, R.id.ad_progress_bar, "field 'progressBar'");
        // The button has no field on the dialog, so only the binding holds its reference, and that
        // is what lets clearFields remove the listener later.
        view = finder.findRequiredView(source, R.id.ad_progress_button_cancel, "method 'onClickCancel'");
        unbinder.cancelButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onClickCancel();
            }
        });
        return unbinder;
    }

    /**
     * Protected factory, so a subclass binder can return its own binding type.
     */
    protected AdProgressBinding<T> createBinding(T target) {
        return new AdProgressBinding<T>(target);
    }

    protected static class AdProgressBinding<T extends AdProgressDialog> implements Unbinder {
        private T target;
        View cancelButton;

        protected AdProgressBinding(T target) {
            this.target = target;
        }

        /**
         * Fields are cleared while target is still set; a second call then finds target null and
         * throws.
         */
        @Override public final void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            clearFields(target);
            target = null;
        }

        protected void clearFields(T target) {
            target.messageTextView = null;
            target.percentageTextView = null;
            target.valueTextView = null;
            target.progressBar = null;

            cancelButton.setOnClickListener(null);
        }
    }
}
