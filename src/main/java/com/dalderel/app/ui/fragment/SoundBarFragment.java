/*
 * Shows a volume slider for one audio track and reports changes to the hosting activity, which
 * must implement SoundBarListener. The initial volume, track type and title are read from the
 * fragment arguments when the activity is created, and the type picks the bar's background color.
 * Each user drag reports the new volume with isDone false, and the Done button reports the latest
 * volume with isDone true.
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

import video.shows.videoshow.video.R;

/**
 * Fragment for video sound editing.
 */
public class SoundBarFragment extends Fragment {
    private SoundBarListener listener;
    private SeekBar volumeSeekBar;
    private int volume = 100;


    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casts the activity once; a host without the interface fails here with a descriptive
            // message.
            listener = (SoundBarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SoundBarListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sound_bar, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found by hand through getView, so onCreateView must already have returned the
        // inflated layout.
        volumeSeekBar = getView().findViewById(R.id.sbSoundBarVolume);
        // Runs before the change listener is attached, so setting the loaded volume on the seek
        // bar does not reach the activity.
        loadArguments();
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes update volume and notify the activity; the setProgress calls
                // in loadArguments and onResume are ignored here.
                if (fromUser) {
                    volume = progress;
                    listener.onVolumeChanged(volume, false);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        getView().findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onVolumeChanged(volume, true);
            }
        });
    }

    public void onResume() {
        super.onResume();
        // Reapplies the stored volume, which holds the last user value, each time the fragment
        // resumes.
        volumeSeekBar.setProgress(volume);
    }

    private void loadArguments() {
        // Missing int arguments read as 0, which gives volume 0 and the music background;
        // getArguments must not be null.
        volume = getArguments().getInt("audio_data_volume");
        setBackgroundForType(getArguments().getInt("audio_data_type"));

        String musicTitle = getArguments().getString("audio_data_title", "");
        ((TextView) getView().findViewById(R.id.tvSoundBarTitle)).setText(musicTitle);

        volumeSeekBar.setProgress(volume);
    }

    private void setBackgroundForType(int audioType) {
        View root = getView().findViewById(R.id.llSoundBarRoot);
        // Type 2 selects the sound color, 3 the voice color, and any other value, including 0, the
        // music color.
        if (audioType == 2) {
            root.setBackgroundResource(R.color.background_bar_sound);
        } else if (audioType == 3) {
            root.setBackgroundResource(R.color.background_bar_voice);
        } else {
            root.setBackgroundResource(R.color.background_bar_music);
        }
    }

    public interface SoundBarListener {
        void onVolumeChanged(int volume, boolean isDone);
    }
}
