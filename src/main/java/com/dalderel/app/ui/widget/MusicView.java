/*
 * Draws an audio waveform as one vertical line per pixel column, with a shaded cut region and a
 * playback line on top. Column x shows the sample at offset - cutLinePosition + x, so the sample
 * at offset sits under the cut line pixel; toViewX and toTrackIndex are the two directions of this
 * mapping. initCut reads getMeasuredWidth to place the cut line, so it needs a measured view.
 * Playback progress arrives as fractions of the track, and advancePlayerPosition moves it only
 * forward, repainting just the strip the line crossed. Touches go to the listener as raw x
 * coordinates.
 */
package com.dalderel.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.AudioWaveform;

import video.shows.videoshow.video.R;

public class MusicView extends View {
    public static enum CutType {
        UNDEFINED, FROM_START, FROM_END
    };

    public static interface TouchListener {
        void onTouchUp();
        void onTouchDown(float x);
        void onTouchMove(float x);
    }

	private Paint graphPaint, playerLinePaint, cutFieldPaint;

	private AudioWaveform track;
	/**
	 * offset is the sample index drawn at the cut line, kept within 0..sample count by setOffset;
	 * playerPosition is a sample index; cutLinePosition is a pixel x and is 0 when no cut is
	 * shown.
	 */
	private int offset, playerPosition, cutLinePosition;

    private CutType cutType;

	TouchListener listener;

	public MusicView(Context context) {
		this(context, null);
	}

	public MusicView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MusicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		playerLinePaint = new Paint();
		playerLinePaint.setAntiAlias(false);
		playerLinePaint.setStrokeWidth(3);
		playerLinePaint.setStyle(Paint.Style.STROKE);
        playerLinePaint.setColor(getResources().getColor(R.color.player_line));

        cutFieldPaint = new Paint();
        cutFieldPaint.setAntiAlias(false);
        cutFieldPaint.setColor(getResources().getColor(R.color.cut_field));

		graphPaint = new Paint();
		graphPaint.setAntiAlias(false);
		graphPaint.setStrokeWidth(1);
		graphPaint.setStyle(Paint.Style.STROKE);
		graphPaint.setColor(getResources().getColor(R.color.graph_color));

		track = null;		
		listener = null;
	}

	
	private void resetWithTrack(AudioWaveform track) {
		this.track = track;
		offset = 0;
		playerPosition = 0;
        cutType = CutType.UNDEFINED;
        cutLinePosition = 0;
	}

	public void initCut(AudioWaveform track, CutType cutType, double cutPosition) {
		resetWithTrack(track);
        setCutType(cutType);
        // cutPosition is a fraction of the view width, e.g. 0.4 of 500 px gives x 200; before
        // measurement the width is 0, so the cut falls back to UNDEFINED.
        setCutLinePosition((int)(getMeasuredWidth() * cutPosition));
	}

    public CutType getCutType() {
        return cutType;
    }

    private void setCutType(CutType cutType) {
        this.cutType = cutType;
        // Moving the offset to the sample count puts the end of the track at the cut line, so the
        // whole waveform lies left of it.
        if (cutType == CutType.FROM_END) {
            setOffset(track.getSamples().size());
        }
    }

    public void setCutLinePosition(int cutLinePosition) {
        // Both 0 and the full width count as out of range, and that also drops the cut type, so a
        // cut needs a line strictly inside the view.
        if (cutLinePosition > 0 && cutLinePosition < getMeasuredWidth()) {
            this.cutLinePosition = cutLinePosition;
        } else {
            this.cutLinePosition = 0;
            cutType = CutType.UNDEFINED;
        }
    }

	public void setListener(TouchListener listener) {
		this.listener = listener;
	}

	public boolean hasTrack() {
		return (track != null);
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			listener.onTouchDown(event.getX());
			break;
		case MotionEvent.ACTION_UP:
			listener.onTouchUp();
			break;
		case MotionEvent.ACTION_MOVE:
			listener.onTouchMove(event.getX());
			break;
		}
		// Returning true for every action keeps the MOVE and UP events of a gesture coming to this
		// view after its DOWN.
		return true;
	}

	protected void drawVerticalLine(Canvas canvas, int x, int top, int bottom, Paint paint) {
		canvas.drawLine(x, top, x, bottom, paint);
	}

	@Override 
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (track != null) {
			final int width = getMeasuredWidth();
			final int height = getMeasuredHeight();

			final int totalSamples = track.getSamples().size();
			// The +1 keeps the divisor nonzero when the maximum and minimum amplitudes are equal.
			final int amplitudeScale = track.getMaxAmplitude() - track.getMinAmplitude() + 1;
			final int centerY = height / 2;

			for (int i = 0; i < width; i ++) {
				final int currentIndex = toTrackIndex(i);
				// Columns that map before or past the track are left blank, and so is index 0.
				if ((currentIndex > 0) && (totalSamples > currentIndex)) {
					// Scales the sample to half the view height; the line is then drawn
					// symmetrically about the centre.
					final float value = (track.getSamples().get(currentIndex) * centerY) / amplitudeScale;
					drawVerticalLine(canvas, 
							i,
							centerY - (int)value, 
							centerY + 1 + (int)value, 
							graphPaint);
				}
			}

            // FROM_START shades everything left of the cut line, FROM_END everything right of it.
            if (cutType == CutType.FROM_START) {
                canvas.drawRect(0, 0,  cutLinePosition, height, cutFieldPaint);
            } else if (cutType == CutType.FROM_END) {
                canvas.drawRect(cutLinePosition, 0, width, height, cutFieldPaint);
            }

			drawVerticalLine(canvas, toViewX(playerPosition), 0, height, playerLinePaint);
		}
	}

	public void invalidatePosition(int lastPosition) {
		// Covers the old to the new player x, widened by 3 px on each side for the 3 px stroke;
		// this assumes the line moved right, which advancePlayerPosition ensures.
		invalidate(toViewX(lastPosition) - 3, 0, toViewX(playerPosition) + 3, getMeasuredHeight());
	}

	public int getOffset() {
		return offset;
	}

	public int setOffset(int offset) {
        if (!hasTrack()) {
			return -1;
		}
		int limit = track.getSamples().size();
		int delta = getMeasuredWidth();

		// The first test reduces to offset >= limit, so values outside 0..limit are clamped, and
		// -1 means the offset already sat at that bound. With 1000 samples, 1200 from 500 sets and
		// returns 1000; a second 1200 returns -1.
		if (!(offset + delta < limit + delta) || (offset < 0)) {
			if (offset < 0) {
				if (this.offset == 0) {
					return -1;
				}
				offset = 0;
			} else {
				if (this.offset == limit) {
					return -1;
				}
				offset = limit;
			}
		}
		this.offset = offset;
		
		return this.offset;
	}
		

	public int getPlayerPosition() {
		return playerPosition;
	}

	private int setPlayerPosition(int position) {
		if (!hasTrack()) {
			return -1;
		}
		int limit = track.getSamples().size(); 

		// Out-of-range positions clamp to 0 or the last valid index.
		if ((position < limit) && (position >= 0)) {
			playerPosition = position;
		} else {
			if (position < 0) {
				playerPosition = 0;
			} else {
				playerPosition = limit - 1;
			}
		}
		return playerPosition;
	}


	public int setPlayerPositionInPercents(double position) {
        if (!hasTrack() || position < 0 || position > 1) {
            return -1;
        }
        // For 1000 samples, 0.25 gives 250 and 1.0 gives 1000, which is clamped to 999; nothing is
        // repainted here.
        final int samplePosition = (int)(track.getSamples().size() * position);
        return setPlayerPosition(samplePosition);
	}

    public int advancePlayerPosition(double position) {
        if (!hasTrack() || position < 0 || position > 1) {
            return -1;
        }
        final int samplePosition = (int)(track.getSamples().size() * position);

        // Only forward moves are applied, returning 0; otherwise -1, so seeking back goes through
        // setPlayerPositionInPercents.
        if (playerPosition < samplePosition) {
            int lastPosition = playerPosition;
            setPlayerPosition(samplePosition);
            invalidatePosition(lastPosition);
            return 0;
        }
        return -1;
    }

	private int toViewX(int trackIndex) {		
        // With offset 500 and the cut at x 100, index 500 maps to x 100, and toTrackIndex maps x 0
        // back to index 400.
        return cutLinePosition - offset + trackIndex;
	}

	private int toTrackIndex(int x) {
        return offset - cutLinePosition + x;
	}

	public double getCutLinePositionOnTrackInPercents() {
        if (!hasTrack())
            return -1;
        // The result is a fraction from 0 to 1, the offset divided by the sample count.
        return (double) getOffset() / track.getSamples().size();

    }

	public void setCutLinePositionOnTrackInPercents(double position) {
        // There is no track check here, so a track must be set; 0.5 of 1000 samples gives offset
        // 500, clamped by setOffset.
        setOffset((int)(track.getSamples().size() * position));
	}
}
