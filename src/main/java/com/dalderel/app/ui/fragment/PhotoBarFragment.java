/*
 * Edits how long a photo is shown and passes the choice to the hosting activity, which must
 * implement PhotoBarListener. A seek bar wrapped in a RangedSeekBar over 0 to 10000 updates
 * durationMs and the formatted text as it moves. The value is reported through onDurationChosen
 * when the Done button is clicked or, while Done is hidden, each time a drag ends. setDuration,
 * setCaption and setDoneHidden can be called whether or not the views exist, and they touch the
 * views only when bound.
 */
package com.dalderel.app.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dalderel.app.ui.widget.RangedSeekBar;

import unnamed.Clock;

import video.shows.videoshow.video.R;

public class PhotoBarFragment extends Fragment {
    private PhotoBarListener listener;
    private int durationMs = 0;
    @BindView(R.id.tvPhotoDurationText)
    TextView mDurationText;
    @BindView(R.id.sbPhotoDuration)
    SeekBar mPhotoDurationSeekBar;
    @BindView(R.id.buttonDone)
    Button mDoneButton;
    @BindView(R.id.tvPhotoCaption)
    TextView mPhotoCaptionTextView;
    private boolean doneHidden;
    private RangedSeekBar durationController;
    private Unbinder unbinder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clearer message if the activity lacks the callback,
            // since every report goes through listener.
            listener = (PhotoBarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PhotoBarListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_bar, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The controller maps the seek bar to 0 to 10000; setDuration moves the bar through it.
        durationController = new RangedSeekBar(mPhotoDurationSeekBar, 0, 10000);

        durationController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int duration, boolean fromUser) {
                durationMs = duration;
                // Stored durations below 100 are raised to 100. A progress of 40 stores 100, while
                // the text formats the raw 40.
                if (durationMs < 100) {
                    durationMs = 100;
                }
                mDurationText.setText(Clock.formatDuration(duration));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // With Done hidden there is no button to confirm, so each finished drag reports
                // the value at once.
                if (doneHidden) {
                    listener.onDurationChosen(durationMs, doneHidden);
                }
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDurationChosen(durationMs, doneHidden);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views, which the null checks in the setters below rely on.
        unbinder.unbind();
    }

    public void setDuration(int durationMs) {
        this.durationMs = durationMs;
        // Before the activity is attached, or while the view is destroyed, only the field is
        // updated and the views are left alone.
        if (getActivity() != null && mDurationText != null) {
            durationController.setProgress(durationMs);
            mDurationText.setText(Clock.formatDuration(durationMs));
        }
    }

    public void setCaption(String caption) {
        if (mPhotoCaptionTextView != null) {
            mPhotoCaptionTextView.setText(caption);
        }
    }

    public void setDoneHidden(boolean doneHidden) {
        // The flag is kept even when no view exists, so onStopTrackingTouch and the Done callback
        // still see it.
        this.doneHidden = doneHidden;

        if (mDoneButton != null) {
            // GONE rather than INVISIBLE, so the hidden button takes no space.
            mDoneButton.setVisibility(doneHidden ? View.GONE : View.VISIBLE);
        }
    }

    public interface PhotoBarListener {
        /**
         * Receives the duration in milliseconds and the doneHidden flag in force when the value
         * was reported.
         */
        public void onDurationChosen(int duration, boolean doneHidden);
    }
}
