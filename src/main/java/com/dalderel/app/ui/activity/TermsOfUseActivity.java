/*
 * Shows one bundled HTML document. The caller passes a title and an asset file name as intent
 * extras under the keys title and filesource. onCreate reads them, and initViews loads the file
 * from the app's assets into a WebView shown under that title.
 */
package com.dalderel.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import video.shows.videoshow.video.R;

public class TermsOfUseActivity extends BaseActivity {

    private WebView webView;
    private TextView titleView;

    private String title;
    private String fileSource;

    public static Intent createIntent(Context context, String title, String fileSource) {
        Intent intent = new Intent(context, TermsOfUseActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("filesource", fileSource);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        title = getIntent().getStringExtra("title");
        fileSource = getIntent().getStringExtra("filesource");
        initViews();
    }

    @Override
    public boolean isLowDiskCheckEnabled() { return false; }

    private void initViews() {
        webView = findViewById(R.id.wvTermsText);
        titleView = findViewById(R.id.tvTitle);
        webView.loadUrl(String.format("file:///android_asset/%s",fileSource));
        titleView.setText(title);
    }
}
