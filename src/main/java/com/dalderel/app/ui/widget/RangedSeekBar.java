/*
 * Offsets a SeekBar, which always counts from 0, into the range min..max. The bar's max becomes
 * max - min, values passed to setProgress are shifted down by min and values reported to the
 * wrapped listener are shifted up by it. With min 10 and max 50 the bar runs 0..40,
 * setProgress(25) puts it at 15, and progress 15 is reported as 25.
 */
package com.dalderel.app.ui.widget;

import android.widget.SeekBar;

/**
 * A seek bar that runs from min to max: its listener and setProgress speak in that range.
 */
public class RangedSeekBar {

    private final SeekBar bar;
    private final int min;

    public RangedSeekBar(SeekBar bar, int min, int max) {
        this.bar = bar;
        this.min = min;
        bar.setMax(max - min);
    }

    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener listener) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(seekBar, progress + min, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    public void setProgress(int value) {
        bar.setProgress(value - min);
    }
}
