/*
 * Draws a surveillance-style HUD on a Canvas: four L-shaped viewfinder corners, a blinking red
 * dot, a fixed camera label and the clock time. setContext loads the font that setSize measures
 * text with. setSize turns the view size into unit lengths, corner paths, the dot position and
 * text positions, which every draw reuses. When enabled is false, the dot's timer and the clock
 * text both freeze in their last state.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CameraOverlay extends OverlayEffect {
	private Paint whitePaint = new Paint();
	private Paint redPaint = new Paint();
	private Paint blackPaint = new Paint();
	
	private float cornerLength;
	private float unitSize;
	private float circleRadius;
	private float circleX;
	private float circleY;
	
	private long lastTriggerTime;
	private long elapsedMs;
	
	private Path darkCornerPath = new Path();
	private Path lightCornerPath = new Path();
	
	private String timeText;
	private Paint textPaint = new Paint();
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SS", Locale.US);
	private float textHeight;
	private float textWidth;
	private Rect textBounds = new Rect();

	private float labelX;
	private float labelY;
	private float timeX;
	private float timeY;
	
	public CameraOverlay() {
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(11);
		paint.setStyle(Style.STROKE);
		
		whitePaint.setColor(Color.WHITE);
		whitePaint.setAntiAlias(true);
		whitePaint.setStrokeWidth(8);
		whitePaint.setStyle(Style.STROKE);
		
		redPaint.setColor(Color.RED);
		redPaint.setAntiAlias(true);
		redPaint.setStyle(Style.FILL);
		
		blackPaint.setColor(Color.BLACK);
		blackPaint.setAntiAlias(true);
		blackPaint.setStrokeWidth(8);
		blackPaint.setStyle(Style.STROKE);
	}
	
	@Override
	public void setContext(Context context) {
		setupTextPaint(context);
	}
	
	@Override
	public void setSize(int width, int height, int screenRotation) {
		super.setSize(width, height, screenRotation);
		
		computeSizes(width, height);
		buildCorners(darkCornerPath, 0);
		buildCorners(lightCornerPath, 1.5f);
		computeCircle();
		layoutText(width);
	}

	private void computeSizes(int width, int height) {
		// One unit is a fourteenth of the shorter side; for 1080x1920 that gives a unit of about
		// 77.1 px and corner arms of about 154.3 px.
		unitSize = Math.min(width, height) / 14.0f;
		cornerLength = 2 * unitSize;
	}

	/**
	 * Each corner is one open L whose arms run from the point one unit in from both edges out to
	 * the tip, using the width and height set by super.setSize. The offset pulls both arm ends in.
	 * The light path uses 1.5, half the gap between the 11 px dark stroke and the 8 px white
	 * stroke, so the dark line shows as an equal rim at the ends.
	 */
	private void buildCorners(Path path, float offset) {
		float tip = unitSize + cornerLength;
		// A new size replaces the corners of the last one.
		path.reset();
		
		// Top left
		path.moveTo(tip - offset, unitSize);
		path.lineTo(unitSize, unitSize);
		path.lineTo(unitSize, tip - offset);
		
		// Bottom left
		path.moveTo(unitSize, height - tip + offset);
		path.lineTo(unitSize, height - unitSize);
		path.lineTo(tip - offset, height - unitSize);
		
		// Bottom right
		path.moveTo(width - tip + offset, height - unitSize);
		path.lineTo(width - unitSize, height - unitSize);
		path.lineTo(width - unitSize, height - tip + offset);

		// Top right
		path.moveTo(width - tip + offset, unitSize);
		path.lineTo(width - unitSize, unitSize);
		path.lineTo(width - unitSize, tip - offset);
	}

	private void computeCircle() {
		circleRadius = unitSize / 2.0f;

		// The dot sits on the diagonal, centred between the top-left corner's arms; for a 77.1 px
		// unit that is (154.3, 154.3) with radius 38.6.
		circleX = unitSize + cornerLength / 2.0f;
		circleY = circleX;
	}
	
	private void setupTextPaint(Context context) {
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.STROKE);
		textPaint.setStrokeWidth(4.0f);
		textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/VCR_OSD_Mono.ttf"));
	}

	private void layoutText(int screenWidth) {
		timeText = formatTime();
		float textSize = scaleTextToWidth(textPaint, screenWidth / 3.2f, timeText);
		textPaint.setTextSize(textSize);
		textPaint.getTextBounds(timeText, 0, timeText.length(), textBounds);
		textWidth = textBounds.width();
		textHeight = textBounds.height();
		
		final int margin = DensityUtils.dpToPx(20.0f);
		labelX = unitSize + margin;
		labelY = height - unitSize - margin;
		
		// The time's right edge stays two units from the right side, and its baseline sits
		// textHeight below a two-unit top margin, using bounds measured once here.
		timeX = width - unitSize * 2 - textWidth;
		timeY = unitSize * 2 + textHeight;
	}
	
	@Override
	public void draw(Canvas canvas, long timestamp) {
		drawCorners(canvas);
		drawRecordingIndicator(canvas, timestamp);
		drawLabels(canvas);
	}
	
	private void drawCorners(Canvas canvas) {
		canvas.drawPath(darkCornerPath, paint);
		canvas.drawPath(lightCornerPath, whitePaint);
	}

	private void drawRecordingIndicator(Canvas canvas, long timestamp) {
		if (enabled)
		{
			elapsedMs = Math.abs(timestamp - lastTriggerTime);
		}
		
		// Cycle: the dot is visible for under 1000 timestamp units since the trigger, hidden until
		// 3000, and then the trigger resets. With millisecond timestamps, the dot shows for one
		// second of roughly three.
		if (elapsedMs < 1000) {
			// The black stroke goes first so the red fill covers its inner half, leaving a dark
			// rim.
			canvas.drawCircle(circleX, circleY, circleRadius, blackPaint);
			canvas.drawCircle(circleX, circleY, circleRadius, redPaint);
		} else if (elapsedMs >= 3000) {
			lastTriggerTime = timestamp;
		}	
	}

	private void drawLabels(Canvas canvas) {
		// Style and colour are reset on each call because the previous call left the paint white
		// and filled. A black stroke pass followed by a white fill pass gives outlined text.
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Style.STROKE);
		textPaint.setStrokeWidth(4.0f);
		
		if (enabled)
		{
			timeText = formatTime();
		}
		
		canvas.drawText("CAMERA 3", labelX, labelY, textPaint);
		canvas.drawText(timeText, timeX, timeY, textPaint);
		
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(Color.WHITE);
		
		canvas.drawText("CAMERA 3", labelX, labelY, textPaint);
		canvas.drawText(timeText, timeX, timeY, textPaint);
	}

	private String formatTime() {
		return timeFormat.format(Calendar.getInstance().getTime());
	}
}
