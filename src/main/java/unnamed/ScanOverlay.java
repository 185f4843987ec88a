/*
 * Draws an animated heads-up display on a Canvas over video: outlined titles, a match readout
 * whose percentage changes each time a target icon finishes gliding between random positions, five
 * growing lines of random characters, and two framed line graphs of random values. setContext must
 * come before setSize, since the fonts and the target bitmap come from the context, and setSize
 * lays out every element from the frame size. draw then runs once per frame, sharing titlePaint
 * across steps that each reset its style, colour and size; the character lines and graphs change
 * only while the effect is enabled.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Locale;
import java.util.Random;

import video.shows.videoshow.video.R;

public class ScanOverlay extends OverlayEffect {
    
    private static final int LIGHT_GRAY = Color.rgb(217, 217, 217);
    /**
     * Black at alpha (int)(0.25*256) = 64, roughly a quarter opacity, used to fill the graph
     * boxes.
     */
    private static final int SHADOW_COLOR = Color.argb((int)(0.25*256), 0, 0, 0);
    
    private Paint boxStrokePaint = new Paint();
    private Paint graphPaint = new Paint();
    private Paint titlePaint = new Paint();
    private Paint percentPaint = new Paint();
    private Paint hashPaint = new Paint();

    private float[] scanTextBounds = new float[2];
    private float scanTextSize;
    private float[] scanTextPos = new float[2];

    private float matchTextSize;
    private float[] matchTextPos = new float[2];

    private Rect textBounds = new Rect();
    private float[] hashLinePos = new float[2];
    private float smallTextSize;
    private String[] hashLines;
    private String percentText;
    private float matchTextY;
    private int lineHeight;
    private Point textOffset;
    private int targetSize;

    /**
     * Set true each time the target is drawn and toggled during the blink phase; the hash label
     * and percentage are drawn only while it is true.
     */
    private boolean targetDrawn;
    private float[] audioTextPos = new float[2];
    RectF envRect;
    float envRadius;
    /**
     * Fifty graph samples, each a fraction of the box height measured down from its top.
     */
    float[] envPoints = new float[50];
    private Path linePath = new Path();
    private float[] envTextPos = new float[2];

    RectF audioRect;
    float audioRadius;
    float[] audioPoints = new float[50];
    private float envTextSize;
    private float audioTextSize;
    private String hashText;

    private Matrix targetMatrix;
    private Bitmap targetBitmap;

    /**
     * progress runs from 0 at the previous position to 1 at the target, measured from startTime.
     */
    private float startTime;
    private float progress;

    /**
     * prevX/prevY and targetX/targetY are fractions of width and height; each glide runs from prev
     * to target.
     */
    private float prevX;
    private float prevY;
    /**
     * Accumulates spinSpeed after each finished glide, so every glide starts at the angle the
     * previous one ended on.
     */
    private float rotation;
    private float targetX;
    private float targetY;
    private float spinSpeed;
    private int lineGap;
    private float topOffset;
    private Path backupPath = new Path();
    private float padding;
    private float margin;

    private Random random = new Random();

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        initPaints(context);
    }
    
    @Override
    public void setSize(int width, int height, int rotation) {
        // Order matters: margins feed the text positions, and initTexts needs envRect and
        // audioRect from initBoxes.
        super.setSize(width, height, rotation);
        updateMargins(width, height);
        initBoxes(width, height);
        initTexts(width, height);
        initTarget(width, height);
    }

    private void updateMargins(int width, int height) {
        // Example: a 1080x1920 frame gives 1080/14 ≈ 77.1 pixels for both margin and padding.
        margin = Math.min(width, height) / 14f;
        padding = Math.min(width, height) / 14f;
    }

    private void initTarget(int width, int height) {
        // Copying the new target into prev makes the next drawTarget call see prev equal to target
        // and pick a fresh destination with a new spin speed.
        pickNewTarget();
        prevX = targetX;
        prevY = targetY;
        rotation = 0;
        spinSpeed = 0;
        startTime = 0;
        progress = 0;
        float baseSize = Math.min(width, height);
        // Example: a 1080-pixel shorter side gives a 216-pixel square target and a textOffset.y of
        // 32.
        targetSize = (int) (baseSize * 0.2f);
        targetBitmap = BitmapLoader.decodeResource(getContext().getResources(),
                R.drawable.filter_nader_target);
        // If decoding fails the bitmap stays null and drawTarget draws neither the target nor its
        // labels.
        if (targetBitmap != null) {
            targetBitmap = BitmapLoader.scaleBitmap(
                    targetBitmap, targetSize, targetSize, true);
        }
        targetMatrix = new Matrix();
        textOffset = new Point((int) baseSize, (int) (baseSize * 0.03f));

        // Sizes the hash label so ten characters fit in a third of the width divided by 3.5.
        hashPaint.setTextSize(scaleTextToWidth(hashPaint, (width * 1f) / 3.5f, "ABCDEFGHGK"));
    }

    private void initBoxes(int width, int height) {
        topOffset = height * 0.03f;
        // envRect sits near the top-left and audioRect near the bottom-right, both as fractions of
        // the frame; their values start in different ranges but shiftRandom refills both from 0.2
        // to 0.6.
        envRect = new RectF(width * 0.03f, topOffset, width * 0.3f, height * 0.2f);
        envRadius = Math.min(envRect.width(), envRect.height()) * 0.1f;
        fillRandom(envPoints, 50, 0.4f, 0.8f);

        audioRect = new RectF(width * 0.75f, height * 0.78f, width * 0.97f, height * 0.97f);
        audioRadius = Math.min(audioRect.width(), audioRect.height()) * 0.1f;
        fillRandom(audioPoints, 50, 0.2f, 0.6f);
    }

    private void pickNewTarget() {
        float dx, dy;
        // Repeats until the new point is at least 0.3 away (squared distance 0.09), e.g. from
        // (0.5, 0.3) a pick at (0.6, 0.4) is rejected since 0.01 + 0.01 = 0.02.
        while (true) {
            targetX = randomFloat(0.01f, 0.85f);
            targetY = randomFloat(0.15f, 0.55f);
            dx = (targetX - prevX);
            dy = (targetY - prevY);

            if (dx * dx + dy * dy >= 0.09f) break;
        }

        // Each new destination also gets a fresh ten-character label.
        hashText = randomString(10);
    }

    private void initPaints(Context context) {
        boxStrokePaint.setColor(Color.WHITE);
        boxStrokePaint.setAntiAlias(true);
        boxStrokePaint.setStrokeWidth(6);
        boxStrokePaint.setStyle(Paint.Style.STROKE);

        graphPaint.setColor(Color.WHITE);
        graphPaint.setAntiAlias(true);
        graphPaint.setStrokeWidth(3);
        graphPaint.setStyle(Paint.Style.STROKE);

        titlePaint.setAntiAlias(true);
        titlePaint.setStyle(Paint.Style.STROKE);
        titlePaint.setStrokeWidth(5);
        titlePaint.setTypeface(Typeface.createFromAsset(
                context.getAssets(), "Fonts/Themes/terminator_real_nfi.otf"));

        percentPaint.setAntiAlias(true);
        percentPaint.setStyle(Paint.Style.STROKE);
        percentPaint.setStrokeWidth(5);
        percentPaint.setTypeface(Typeface.createFromAsset(
                context.getAssets(), "Fonts/Themes/terminator_real_nfi.otf"));

        // hashPaint keeps the default fill style, unlike the stroked title and percent paints.
        hashPaint.setAntiAlias(true);
        hashPaint.setTypeface(Typeface.createFromAsset(
                context.getAssets(), "Fonts/Themes/terminator_real_nfi.otf"));
        hashPaint.setColor(Color.WHITE);
    }
    
    private void initTexts(int width, int height) {
        // Each title is sized with scaleTextToWidth and measured with getTextBounds, whose end
        // index must equal the string length (11, 11, 14, 17) if a label is changed.
        scanTextSize = scaleTextToWidth(titlePaint, (width * 1.0f) / 3.0f, "SCANNING...");
        titlePaint.setTextSize(scanTextSize);
        titlePaint.getTextBounds("SCANNING...", 0, 11, textBounds);

        scanTextBounds[0] = textBounds.width();
        scanTextBounds[1] = textBounds.height();
        // Centres the scanning title with its baseline one text height plus padding above the
        // bottom edge.
        scanTextPos[0] = (width - scanTextBounds[0]) / 2;
        scanTextPos[1] = height - textBounds.height() - padding;

        envTextSize = scaleTextToWidth(titlePaint, envRect.width() * 0.7f, "ENVIRONMENT");
        titlePaint.setTextSize(envTextSize);
        titlePaint.getTextBounds("ENVIRONMENT", 0, 11, textBounds);
        envTextPos[0] = envRect.left + (envRect.width() - textBounds.width()) / 2;
        // The baseline sits 1.75 text heights below the box top, leaving room above the title
        // inside the box.
        envTextPos[1] = envRect.top + textBounds.height() + textBounds.height() * 0.75f;

        audioTextSize = scaleTextToWidth(titlePaint, audioRect.width() * 0.8f, "AUDIO ANALYSIS");
        titlePaint.setTextSize(audioTextSize);
        titlePaint.getTextBounds("AUDIO ANALYSIS", 0, 14, textBounds);
        audioTextPos[0] = audioRect.left + (audioRect.width() - textBounds.width()) / 2;
        audioTextPos[1] = audioRect.top + textBounds.height() + textBounds.height() * 0.75f;

        matchTextSize = scaleTextToWidth(titlePaint, (width * 1.0f) / 2.3f, "MATCH PROBABILITY");
        titlePaint.setTextSize(matchTextSize);
        titlePaint.getTextBounds("MATCH PROBABILITY", 0, 17, textBounds);
        // Right-aligned against margin; matchTextY places the percentage baseline one title height
        // plus half the padding below the title's baseline.
        matchTextPos[0] = width - textBounds.width() - margin;
        matchTextPos[1] = padding;
        matchTextY = padding + textBounds.height() + padding / 2;

        // Shown until a glide finishes and drawTarget formats a new value.
        percentText = " 21 PERCENT";
        percentPaint.setTextSize(matchTextSize);

        smallTextSize = matchTextSize * 0.7f;
        titlePaint.setTextSize(smallTextSize);
        titlePaint.getTextBounds("MATCH PROBABILITY", 0, 17, textBounds);
        lineHeight = textBounds.height();
        hashLinePos[0] = margin;
        // The five hash lines start five small-text heights above the bottom padding and are
        // spaced lineHeight plus a third of it.
        hashLinePos[1] = this.height - padding - lineHeight * 5;
        // Resizing empties the hash lines so they grow again from nothing.
        clearLines();
        lineGap = lineHeight / 3;
    }

    @Override
    public void draw(Canvas canvas, long timeNanos) {
        // Call order sets stacking: titles, then match text, then the target, with the boxes drawn
        // on top.
        drawTitles(canvas);
        drawMatch(canvas, timeNanos);
        drawTarget(canvas, timeNanos);
        drawBoxes(canvas);
    }

    private void drawTitles(Canvas canvas) {
        // Each title is stroked in black first and then filled in light gray at the same spot,
        // giving outlined text.
        titlePaint.setColor(Color.BLACK);
        titlePaint.setStyle(Paint.Style.STROKE);
        titlePaint.setStrokeWidth(5);
        titlePaint.setTextSize(scanTextSize);
        canvas.drawText("SCANNING...", scanTextPos[0], scanTextPos[1], titlePaint);

        titlePaint.setTextSize(envTextSize);
        canvas.drawText("ENVIRONMENT", envTextPos[0], envTextPos[1], titlePaint);

        titlePaint.setTextSize(audioTextSize);
        canvas.drawText("AUDIO ANALYSIS", audioTextPos[0], audioTextPos[1], titlePaint);

        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setColor(LIGHT_GRAY);

        titlePaint.setTextSize(scanTextSize);
        canvas.drawText("SCANNING...", scanTextPos[0], scanTextPos[1], titlePaint);

        titlePaint.setTextSize(envTextSize);
        canvas.drawText("ENVIRONMENT", envTextPos[0], envTextPos[1], titlePaint);

        titlePaint.setTextSize(audioTextSize);
        canvas.drawText("AUDIO ANALYSIS", audioTextPos[0], audioTextPos[1], titlePaint);
    }

    private void drawMatch(Canvas canvas, long timeNanos) {
        // While disabled the lines stop changing but are still drawn.
        if (enabled) {
            appendRandomChar();
        }
        titlePaint.setColor(Color.BLACK);
        titlePaint.setStyle(Paint.Style.STROKE);
        titlePaint.setStrokeWidth(5);
        titlePaint.setTextSize(matchTextSize);
        canvas.drawText("MATCH PROBABILITY", matchTextPos[0], matchTextPos[1], titlePaint);

        titlePaint.setTextSize(smallTextSize);
        drawHashLines(canvas, titlePaint);

        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setColor(LIGHT_GRAY);

        titlePaint.setTextSize(matchTextSize);
        canvas.drawText("MATCH PROBABILITY", matchTextPos[0], matchTextPos[1], titlePaint);

        titlePaint.setTextSize(smallTextSize);
        drawHashLines(canvas, titlePaint);
    }

    private void drawHashLines(Canvas canvas, Paint paint) {
        for (int i = 0; i < 5; ++i) {
            canvas.drawText(hashLines[i], hashLinePos[0],
                    hashLinePos[1] + (lineHeight + lineGap) * i, paint);
        }
    }

    private void clearLines() {
        hashLines = new String[5];
        for (int i = 0; i < 5; ++i) {
            hashLines[i] = "";
        }
    }

    private void appendRandomChar() {
        int line = random.nextInt(5);
        // A chosen line gains one random character, and once it holds 11 characters its next pick
        // empties it.
        if (hashLines[line].length() > 10) {
            hashLines[line] = "";
        } else {
            hashLines[line] += randomString(1);
        }
    }

    private void drawTarget(Canvas canvas, long timestamp) {
        if (targetBitmap != null) {
            // dx and dy are read before any branch changes prev or target, so in the first two
            // branches the drawn position is prev itself.
            float dx = (targetX - prevX);
            float dy = (targetY - prevY);

            // Three phases cycle: prev equals target, so a new target and a spin speed from 6 to
            // just under 12 are chosen; the glide advances; once progress is 1 the target becomes
            // prev, the glide restarts from this timestamp and a percentage from 6 to 96 is
            // formatted, e.g. 7 as " 07 PERCENT".
            if (prevX == targetX && prevY == targetY) {
                pickNewTarget();
                spinSpeed = 6 + (random.nextInt(1000) / 1000f) * 6;
            } else if (progress == 1 && (prevX != targetX || prevY != targetY)) {
                startTime = timestamp / 1000f;
                prevX = targetX;
                prevY = targetY;
                progress = 0;
                rotation += spinSpeed;

                int percent = random.nextInt(91) + 6;
                percentText = String.format(Locale.US, " %02d PERCENT", percent);
            } else {
                float elapsedTime = timestamp / 1000.0f - startTime;
                // A timestamp earlier than startTime resets the start to 0 and holds progress at 0
                // for this frame.
                if (elapsedTime < 0) {
                    startTime = 0;
                    elapsedTime = 0;
                }
                // Progress advances 0.2 normalised units per unit of timestamp/1000, so a 0.5
                // distance takes 2.5 units; capping at exactly 1 lets the arrival branch's
                // equality test match.
                progress = elapsedTime * 0.2f / (float) Math.sqrt(dx * dx + dy * dy);
                if (progress >= 1) progress = 1;
            }
            float x = (prevX + dx * progress) * width;
            float y = (prevY + dy * progress) * height;

            // Scale is 1.0 at both ends of a glide and 0.7 halfway, e.g. progress 0.25 gives
            // 0.5*0.3+0.7 = 0.85.
            float scale = Math.abs(progress - 0.5f) * 2 * (1 - 0.7f) + 0.7f;
            double angle = (rotation + progress * spinSpeed) * Math.PI * 2;
            // Scales, rotates about the half-size point, then moves the bitmap's top-left to the
            // glide position.
            targetMatrix.setScale(scale, scale);
            targetMatrix.postRotate((float)angle, targetSize / 2, targetSize / 2);
            targetMatrix.postTranslate(x, y);

            canvas.drawBitmap(targetBitmap, targetMatrix, titlePaint);
            targetDrawn = true;

            // The label goes a target height below the target plus 1.5*textOffset.y, or is raised
            // by a target height without the shift when it would pass the bottom edge; x is
            // clamped to [0, width - 12*textOffset.y], e.g. width - 384 when textOffset.y is 32.
            float extraOffset = textOffset.y;
            float ty = y + targetSize;
            float textShift = 1.5f * extraOffset;
            float tx = x;

            if (ty + textShift > this.height) {
                ty -= targetSize;
                textShift = 0;
            }

            if (tx < 0) {
                tx = 0;
            } else if (tx > width - 12 * extraOffset) {
                tx = width - 12 * extraOffset;
            }

            // Labels reveal three times faster than the glide: at progress 0.1 both the hash and
            // the 11-character percent text show 3 characters; each shows at least one and is
            // complete from progress 1/3.
            float revealTime = 3 * progress;
            float animProgress = revealTime;
            if (animProgress > 1) animProgress = 1;
            int hashLen = (int) (hashText.length() * animProgress);
            if (hashLen < 1) hashLen = 1;
            String text = hashText.substring(0, hashLen);

            int percentLen = (int) (animProgress * percentText.length());
            if (percentLen < 1) percentLen = 1;
            String percent = percentText.substring(0, percentLen);

            // blink the labels once they are fully revealed
            if (revealTime > 1.5f) {
                // Past revealTime 1.5 (progress over 0.5) the labels alternate every quarter unit,
                // e.g. 1.6 hides them and 1.8 shows them.
                targetDrawn = (revealTime % 0.5f) >= 0.25f;
            }

            if (targetDrawn) {
                canvas.drawText(text, tx, ty + textShift, hashPaint);
                drawPercent(canvas, percent);
            }
        }
    }

    private void drawPercent(Canvas canvas, String percent) {
        // Measuring the revealed part keeps it right-aligned against margin as characters appear.
        percentPaint.getTextBounds(percent, 0, percent.length(), textBounds);
        percentPaint.setColor(Color.BLACK);
        percentPaint.setStyle(Paint.Style.STROKE);
        percentPaint.setStrokeWidth(5);
        float tx = width - textBounds.width() - margin;
        canvas.drawText(percent, tx, matchTextY, percentPaint);

        percentPaint.setStyle(Paint.Style.FILL);
        percentPaint.setColor(LIGHT_GRAY);
        canvas.drawText(percent, tx, matchTextY, percentPaint);
    }

    private void drawBoxes(Canvas canvas) {
        // Graphs scroll only while enabled; env moves ten samples per frame and audio three.
        if (enabled) {
            // change envPoints and audioPoints gradually
            shiftRandom(envPoints, 50, 10, 0.2f, 0.6f);
            shiftRandom(audioPoints, 50, 3, 0.2f, 0.6f);
        }

        drawFrame(canvas, envRect);
        drawFrame(canvas, audioRect);

        drawGraph(canvas, envRect, envPoints, 50);
        drawGraph(canvas, audioRect, audioPoints, 50);
    }

    private void drawFrame(Canvas canvas, RectF rect) {
        // Each box is filled with the translucent shadow, then outlined in white over the fill.
        boxStrokePaint.setStrokeWidth(2);
        boxStrokePaint.setColor(SHADOW_COLOR);
        boxStrokePaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, envRadius, envRadius, boxStrokePaint);

        boxStrokePaint.setStrokeWidth(4);
        boxStrokePaint.setColor(Color.WHITE);
        boxStrokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, envRadius, envRadius, boxStrokePaint);
    }

    private void drawGraph(Canvas canvas, RectF rect, float[] points, int count) {
        // Fewer than two points would divide by zero in the step width, so nothing is drawn; with
        // 50 points the step is width/49 and larger values sit lower in the box.
        if (count > 1) {
            float dx = rect.width() / (count - 1);
            float x = rect.left;
            float y = rect.top + points[0] * rect.height();
            linePath.reset();
            linePath.moveTo(x, y);
            for (int i = 1; i < count; ++i) {
                x += dx;
                y = rect.top + points[i] * rect.height();
                linePath.lineTo(x, y);
            }

            canvas.drawPath(linePath, graphPaint);
        }
    }

    private void fillRandom(float[] array, int count, float min, float max) {
        for (int i = 0; i < count; ++i) {
            array[i] = randomFloat(min, max);
        }
    }

    private void shiftRandom(float[] array, int count, int shift, float min, float max) {
        // Works in place because each slot i+shift is read before it is overwritten; the last
        // shift slots receive new random values.
        for (int i = 0; i < count; ++i) {
            if (i + shift >= count) {
                array[i] = randomFloat(min, max);
            } else {
                array[i] = array[i + shift];
            }
        }
    }
    
    private float randomFloat(float min, float max) {
        // nextInt(10000)/10000 yields 0 to 0.9999, so results run from min up to just under max in
        // 10000 steps.
        float result = random.nextInt(10000) / 10000.0f * (max - min) + min;
        return result;
    }

    private String randomString(int length) {
        String chars[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".split("");
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            builder.append(chars[random.nextInt(chars.length)]);
        }
        return builder.toString();
    }
}
