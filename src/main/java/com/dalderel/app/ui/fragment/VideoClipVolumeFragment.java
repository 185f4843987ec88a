/*
 * Holds one volume value for a clip, shows it on a SeekBar with up and down buttons, and reports
 * each change made through them to the attaching activity, which must implement SoundBarListener.
 * setVolume can set the value from outside at any time. The value is written to the bar right away
 * when the fragment is attached and again in onResume, so a value set earlier still appears.
 */
package com.dalderel.app.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import video.shows.videoshow.video.R;

public class VideoClipVolumeFragment extends Fragment {
    private SeekBar volumeBar;
    private SoundBarListener listener;
    /**
     * Starts at 100; kept in step with the bar and reapplied to it in onResume.
     */
    private int volume = 100;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (SoundBarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SoundBarListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_clip_volume, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        volumeBar = getView().findViewById(R.id.sbSoundValueOriginal);

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are reported, so the setProgress calls from setVolume and
                // onResume do not echo back to the listener.
                if (fromUser) {
                    volume = progress;
                    listener.onVolumeChanged(volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });

        getView().findViewById(R.id.buttonSoundOrigValueUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps by 10. The SeekBar keeps the result within its own range, and the
                // step is reported as a drag of the bar is.
                volumeBar.incrementProgressBy(10);
                // Read back from the bar rather than computed as volume plus 10, so the stored and
                // reported value is the one the bar shows.
                volume = volumeBar.getProgress();
                listener.onVolumeChanged(volume);
            }
        });
        getView().findViewById(R.id.buttonSoundOrigValueDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeBar.incrementProgressBy(-10);
                volume = volumeBar.getProgress();
                listener.onVolumeChanged(volume);
            }
        });
    }

    public void setVolume(int volume) {
        this.volume = volume;
        // Before attach the bar may not exist yet, so the value is only stored and onResume
        // applies it.
        if (getActivity() != null)
            volumeBar.setProgress(this.volume);
    }

    @Override
    public void onResume() {
        super.onResume();
        volumeBar.setProgress(volume);
    }

    public interface SoundBarListener {
        void onVolumeChanged(int volume);
    }
}
