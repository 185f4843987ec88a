/*
 * Wires a TermsAndConditionsActivity to its inflated views. bind looks up the root view into the
 * activity's mRootView field and attaches click listeners to the two document links; those
 * listeners call the activity's handlers. The returned unbinder keeps both link views so unbind
 * can later detach their listeners and clear mRootView. bind must run after the layout is set, and
 * unbind may run only once.
 */
package com.dalderel.app.ui.activity;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import video.shows.videoshow.video.R;

public class TermsAndConditionsActivity$$ViewBinder<T extends TermsAndConditionsActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        TermsAndConditionsUnbinder<T> unbinder = createBinding(target);

        // findRequiredView fails when the id is not in the source view tree, and the quoted text
        // names the field in that failure.
        target.mRootView = finder.castView(finder.findRequiredView(
                source, R.id.rootView, "field 'mRootView'"),
                R.id.rootView, "field 'mRootView'");
        View view = finder.findRequiredView(
                source, R.id.tvTermsTerms, "method 'onClickTermsOfUse'");
        unbinder.termsButton = view;
        // DebouncingOnClickListener drops a click that arrives right after another, so a quick
        // double tap opens one document, not two.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClickTermsOfUse();
            }
        });
        view = finder.findRequiredView(
                source, R.id.tvTermsPrivacy, "method 'onClickPrivacyPolicy'");
        unbinder.privacyButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClickPrivacyPolicy();
            }
        });
        return unbinder;
    }

    protected TermsAndConditionsUnbinder<T> createBinding(T target) {
        return new TermsAndConditionsUnbinder<>(target);
    }

    protected static class TermsAndConditionsUnbinder<T extends TermsAndConditionsActivity> implements Unbinder {
        private T target;

        View termsButton;
        View privacyButton;

        protected TermsAndConditionsUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A second unbind finds target already null and throws instead of touching the views
            // again.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            clearViews(target);
            target = null;
        }

        protected void clearViews(T target) {
            target.mRootView = null;
            termsButton.setOnClickListener(null);
            privacyButton.setOnClickListener(null);
        }
    }
}
