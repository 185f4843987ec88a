/*
 * Screen that lists two legal documents. After the layout is set, ButterKnife binding attaches the
 * companion binder's listeners to tvTermsTerms and tvTermsPrivacy. Tapping either link opens the
 * matching bundled HTML file with a localized title through ActivityLauncher.
 */
package com.dalderel.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import unnamed.ActivityLauncher;
import unnamed.Logger;

import video.shows.videoshow.video.R;

public class TermsAndConditionsActivity extends BaseActivity {
    @BindView(R.id.rootView)
    ViewGroup mRootView;

    public static Intent createIntent(Context context) {
        return new Intent(context, TermsAndConditionsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        // Binding must follow setContentView, because the required views are looked up in the
        // inflated layout and binding fails if they are absent.
        ButterKnife.bind(this);
        Logger.trace();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean isLowDiskCheckEnabled() {
        return false;
    }

    @OnClick
    void onClickTermsOfUse() {
        ActivityLauncher.openDocument(this, getString(R.string.terms_of_use), "termsofUsePaca.html");
    }

    @OnClick
    void onClickPrivacyPolicy() {
        ActivityLauncher.openDocument(this, getString(R.string.privacy_policy), "privacyPolicyPaca.html");
    }

    private void initViews() {
        setTitleResource(R.string.terms_and_conditions);
        // The tvMainNext action is hidden here, which leaves only the two document links as
        // actions on this screen.
        findViewById(R.id.tvMainNext).setVisibility(View.GONE);
    }
}
