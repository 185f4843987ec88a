/*
 * A no-title progress dialog that shows a message, a bar, and the value both as a percent and as a
 * count out of 100. The message can be set before the views exist: setMessage stores it, and
 * onCreate applies it after binding and then resets progress to 0. onStart widens the window on
 * wide screens.
 */
package com.dalderel.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Locale;

import unnamed.DensityUtils;

import video.shows.videoshow.video.R;

public class AdProgressDialog extends Dialog {

    @BindView(R.id.ad_progress_text_view_message)
    TextView messageTextView;
    @BindView(R.id.ad_progress_text_view_percentage)
    TextView percentageTextView;
    @BindView(R.id.ad_progress_text_view_progress_value)
    TextView valueTextView;
    @BindView(R.id.ad_progress_bar)
    ProgressBar progressBar;

    /**
     * Kept so setMessage works before onCreate, while messageTextView is still null.
     */
    private CharSequence message;

    public AdProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ad_progress);
        ButterKnife.bind(this);
        messageTextView.setText(message);
        updateProgress(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Use 95% of the screen width, but only when that is at least 350dp
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.95);
        if (width >= DensityUtils.dpToPx(350.0F)) {
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void show() {
        super.show();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @OnClick
    void onClickCancel() {
        // cancel() runs any cancel listener set on the dialog before dismissing it.
        cancel();
    }

    public void setMaxValue(int max) {

    }

    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageTextView != null)
            messageTextView.setText(message);
    }

    /**
     * Needs the views bound, so call it only after onCreate. The text assumes a 0 to 100 scale: 42
     * shows as "42%" and "42/100".
     */
    public void updateProgress(int value) {
        progressBar.setProgress(value);
        percentageTextView.setText(String.format(Locale.getDefault(), "%d%%", value));
        valueTextView.setText(String.format(Locale.getDefault(), "%d/100", value));
    }

    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {

    }
}
