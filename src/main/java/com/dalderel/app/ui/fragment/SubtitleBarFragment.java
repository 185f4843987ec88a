/*
 * Lets the user set a subtitle's duration and fade and reports both to the hosting activity, which
 * must implement SubtitleBarListener. duration and fadeEnabled hold the current values.
 * setSubtitleData writes them, and also writes the views once the activity exists.
 * onActivityCreated pushes the values into the views after wiring the listeners, and the seek bar
 * and toggle write user changes back. The Done click bound in onCreateView sends the current pair
 * through onSubtitleDone.
 */
package com.dalderel.app.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.ui.widget.ToggleButton;

import unnamed.Clock;

import video.shows.videoshow.video.R;

/**
 * Fragment for editing a subtitle's duration and fade.
 */
public class SubtitleBarFragment extends Fragment {

    private SubtitleBarListener listener;
    @BindView(R.id.sbSubtitleDuration)
    SeekBar mDurationSeekBar;
    private int duration = 0;
    private boolean fadeEnabled;
    @BindView(R.id.switchSubtitleAbc)
    ToggleButton mSwitchFade;
    @BindView(R.id.tvSubtitleDurationText)
    TextView mDurationText;
    private Unbinder unbinder;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SubtitleBarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SubtitleBarListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subtitle_bar, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Max is set before any progress is applied, so values up to 10000 are not cut to the seek
        // bar's default maximum of 100.
        mDurationSeekBar.setMax(10000);
        mDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for programmatic setProgress calls, so duration ends up as the value
                // the seek bar accepted and the text stays in step.
                duration = progress;
                mDurationText.setText(Clock.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mSwitchFade.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                fadeEnabled = checked;
            }
        });
        // Values given before the view existed are shown now, clamped as setSubtitleData does.
        mDurationSeekBar.setProgress(duration);
        mSwitchFade.setChecked(fadeEnabled);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views and removes the Done listener, so onClickDone cannot fire once the
        // view is gone.
        unbinder.unbind();
    }

    @OnClick
    void onClickDone() {
        // Reports the stored values even if the user changed nothing.
        listener.onSubtitleDone(duration, fadeEnabled);
    }

    public void setSubtitleData(SubtitleData data) {
        // null data is ignored, and the previous values stay.
        if (data != null) {
            duration = data.getDuration();
            fadeEnabled = data.isFadeFlag();

            // Before attach only the fields change; onActivityCreated shows them later.
            if (getActivity() != null) {
                mDurationSeekBar.setProgress(duration);
                mSwitchFade.setChecked(fadeEnabled);
            }
        }
    }

    public interface SubtitleBarListener {
        void onSubtitleDone(int duration, boolean fadeEnabled);
    }
}
