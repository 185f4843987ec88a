/*
 * Draws subtitle overlays, plus a theme and filter overlay, for a project into two buffered
 * layers. layout() sizes the main layer and builds one SubtitleOverlay per project subtitle, keyed
 * by id. applyTheme() decides whether the overlay layer keeps a buffer. drawAt() draws into each
 * layer that has a buffer. The main layer shows either the selected subtitle alone or every
 * subtitle active at the given time, with fade opacity. The overlay layer shows filter and theme
 * drawing. setFilter() must precede setSize() and drawAt(), since applyTheme() and drawOverlay()
 * can dereference filter.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.util.SparseArray;

import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoProject;

public class SubtitleRenderer {

    /**
     * -1 means no selection; it is kept so rebuildSubtitles() can find the selected overlay again
     * after the map is recreated.
     */
    private int selectedId = -1;
    private SubtitleOverlay selectedSubtitle;
    private SparseArray<SubtitleOverlay> subtitleMap =
            new SparseArray<SubtitleOverlay>();
    private int width;
    private int height;
    /**
     * The number of subtitles drawn on the previous frame; a change forces an upload of the main
     * layer.
     */
    private int lastVisibleCount;
    private GlFilter filter;
    private BaseTheme themeOverlay;
    private Theme theme;
    /**
     * Set from drawAt()'s visible flag; makes drawSubtitles() upload the main layer even when
     * nothing changed.
     */
    private boolean forceRedraw;

    private float rotation = 0;
    private float translationY = 0;
    private float translationX = 0;

    private Context context;
    private VideoProject project;

    private BufferedOverlayRenderer mainLayer;
    private BufferedOverlayRenderer overlayLayer;

    private float density;

    public SubtitleRenderer(Context context, VideoProject project) {
        this.context = context;
        this.project = project;

        mainLayer = new BufferedOverlayRenderer(this.context);
        overlayLayer = new BufferedOverlayRenderer(this.context);

        density = context.getResources().getDisplayMetrics().density;
    }

    public void setFilter(GlFilter filter) {
        attach(filter);

        mainLayer.setFilter(filter.getType());
        overlayLayer.setFilter(VideoFilter.NORMAL);
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void drawAt(long currentTime, boolean visible) {
        forceRedraw = visible;

        if (mainLayer.hasBuffer()) {
            drawMain(currentTime);
        }

        if (overlayLayer.hasBuffer()) {
            drawOverlay(currentTime);
        }
    }

    private void drawMain(long currentTime) {
        mainLayer.beginDraw();

        // While a subtitle is selected, only it is drawn and the current time is ignored.
        if (selectedSubtitle != null) {
            drawSubtitle(mainLayer.getCanvas());
        } else {
            drawSubtitles(mainLayer.getCanvas(), currentTime);
        }

        mainLayer.drawOverlay(rotation, translationX, translationY);

        mainLayer.endDraw();
    }

    private void drawSubtitle(Canvas canvas) {
        mainLayer.clearBuffer();
        selectedSubtitle.draw(canvas);
        mainLayer.updateContext();
    }

    private void drawSubtitles(Canvas canvas, long currentTime) {
        mainLayer.clearBuffer();

        boolean canvasInvalidate = false;
        long childStartTime;
        long childEndTime;
        int childDuration;
        int itemCount = 0;

        SubtitleOverlay subtitleOverlay;

        for (int i = 0; i < subtitleMap.size(); i++) {
            subtitleOverlay = subtitleMap.valueAt(i);

            childStartTime = subtitleOverlay.getSubtitle()
                    .getStartTime();
            childStartTime = subtitleOverlay.getSubtitle()
                    .getStartTime();
            childEndTime = childStartTime + subtitleOverlay.getSubtitle()
                    .getDuration();


            // Fade length is a quarter of the duration below 3000 ms, else a fixed 800 ms. For
            // example, 2000 ms gives a 500 ms fade and 5000 ms gives 800 ms.
            if (subtitleOverlay.getSubtitle().getDuration() < 3000) {
                childDuration = subtitleOverlay.getSubtitle().getDuration() / 4;
            } else {
                childDuration = 800;
            }

            // A fading subtitle has three windows: rising over [start, start+fade], full between,
            // and falling over [end-fade, end]; outside them nothing is drawn. For example, start
            // 1000 and duration 2000 give 1000-1500 rising, 1500-2500 full and 2500-3000 falling.
            if (subtitleOverlay.getSubtitle().isFadeFlag()) {
                if (currentTime >= childStartTime && currentTime <= (childStartTime + childDuration)) {
                    // Opacity rises over the fade: 250 ms into a 500 ms fade gives 0.5.
                    subtitleOverlay.setOpacity((currentTime - childStartTime) / (float) childDuration);

                    canvasInvalidate = canvasInvalidate || subtitleOverlay.isDirty();

                    itemCount++;

                    subtitleOverlay.draw(canvas);
                } else if (currentTime > (childStartTime + childDuration) && currentTime < (childEndTime - childDuration)) {
                    subtitleOverlay.setOpacity(1);

                    canvasInvalidate = canvasInvalidate || subtitleOverlay.isDirty();

                    itemCount++;

                    subtitleOverlay.draw(canvas);

                } else if (currentTime >= (childEndTime - childDuration) && currentTime <= childEndTime) {
                    // Falls over the fade toward the end: 400 ms before the end of an 800 ms fade
                    // gives 0.5.
                    subtitleOverlay.setOpacity((childEndTime - currentTime) / (float) childDuration);

                    canvasInvalidate = canvasInvalidate || subtitleOverlay.isDirty();

                    itemCount++;

                    subtitleOverlay.draw(canvas);
                }
            } else {
                // Opacity is not set here, so the overlay keeps whatever value it already has for
                // the whole inclusive range [start, end].
                if (currentTime >= childStartTime && currentTime <= childEndTime) {
                    canvasInvalidate = canvasInvalidate || subtitleOverlay.isDirty();

                    itemCount++;

                    subtitleOverlay.draw(canvas);
                }
            }
        }

        // A change in how many subtitles are visible means one appeared or vanished, so the buffer
        // is uploaded even if no overlay reports itself dirty.
        if (itemCount != lastVisibleCount) {
            mainLayer.updateContext();
        }

        lastVisibleCount = itemCount;

        // Without either condition, updateContext() is not called again for this frame.
        if (canvasInvalidate || forceRedraw) {
            mainLayer.updateContext();
        }
    }

    /**
     * setFilter() must run first, since filter is dereferenced here; the overlay is redrawn
     * and uploaded on every frame.
     */
    private void drawOverlay(long currentTime) {
        overlayLayer.beginDraw();
        overlayLayer.clearBuffer();

        // Filter drawing goes into the overlay layer only for filters that use a framebuffer; the
        // theme is drawn on top of it.
        if (filter.usesFramebuffer()) {
            filter.drawOverlay(overlayLayer.getCanvas(), currentTime);
        }

        if (themeOverlay != null) {
            themeOverlay.draw(overlayLayer.getCanvas(), currentTime);
        }

        overlayLayer.updateContext();

        overlayLayer.drawOverlay(rotation, translationX, translationY);

        overlayLayer.endDraw();
    }

    public SubtitleOverlay getSelected() {
        return selectedSubtitle;
    }

    /**
     * Always drops the overlay buffer; applyTheme() inside layout() creates it again if it is
     * needed.
     */
    public void setSize(int width, int height, Theme theme) {
        layout(width, height, theme, true);
    }

    /**
     * resetOverlay is false when called from ensureLayout(), which only rebuilds a missing main
     * buffer and keeps the overlay layer's buffer.
     */
    private void layout(
            int width, int height,
            Theme theme, boolean resetOverlay
    ) {
        this.width = width;
        this.height = height;
        this.theme = theme;

        // Without a subtitle list the main layer is not sized here.
        if (project.hasSubtitleList()) {
            mainLayer.setSize(width, height);
            mainLayer.setPosition(width / 2f, height / 2f);

            rebuildSubtitles();
        }

        if (resetOverlay) {
            overlayLayer.releaseBuffer();
        }

        applyTheme(theme);
    }

    /**
     * Runs layout() again only when the main buffer is missing and a positive size is known, such
     * as after dispose() released it.
     */
    private void ensureLayout() {
        if (mainLayer.getBuffer() != null || width <= 0 || height <= 0) {
            return;
        }

        layout(width, height, theme, false);
    }

    public void rebuildSubtitles() {
        subtitleMap.clear();

        if (project.hasSubtitleList()) {
            // The view diagonal is passed to each overlay; for example, 1920x1080 gives about
            // 2202.9.
            float line = distance(width, height);

            for (SubtitleData data : project.getSubtitleList()) {
                SubtitleOverlay overlay = new SubtitleOverlay(context,
                        width, height, line);

                overlay.setSubtitle(data);
                // Stored positions are fractions of the view size; for example, 0.5 and 0.25 on a
                // 1080x1920 view place the overlay at 540, 480.
                overlay.setPosition(data.getPosX() * width, data.getPosY() * height);

                subtitleMap.put(data.getId(), overlay);
            }
        }

        // Points the selection at the new overlay for the same id; this is null if that subtitle
        // is no longer in the project.
        if (selectedId != -1) {
            selectedSubtitle = subtitleMap.get(selectedId);
        }

        Logger.debug("Subtitle count: " + subtitleMap.size());
    }

    private void attach(GlFilter filter) {
        this.filter = filter;

        if (filter.usesFramebuffer() && width > 0 && height > 0) {
            updateLayers();
        }
    }

    /**
     * A theme always needs the overlay layer. With no theme, the layer is kept only for a
     * framebuffer filter, and otherwise its buffer is released.
     */
    private void applyTheme(Theme theme) {
        if (theme != Theme.NONE) {
            updateLayers();

            themeOverlay = ThemeFactory.create(theme, context,
                    density, width, height, project);
        } else if (filter.usesFramebuffer()) {
            themeOverlay = null;

            updateLayers();
        } else {
            overlayLayer.releaseBuffer();
        }
    }

    private void updateLayers() {
        // Resizes only when the buffer is missing or a different size, so repeated calls keep the
        // existing buffer.
        if (!overlayLayer.hasBuffer() ||
                !overlayLayer.matchesSize(width, height)) {

            overlayLayer.setSize(width, height);
            overlayLayer.setPosition(width / 2f, height / 2f);
        }
    }

    public void refreshTheme() {
        if (themeOverlay != null)
            this.themeOverlay.refresh();
    }

    public void moveSelected(float diffX, float diffY) {
        if (selectedSubtitle != null)
            selectedSubtitle.translate(diffX, diffY);
    }

    public void selectSubtitle(SubtitleData subtitleData) {
        // Resetting the count makes the next drawSubtitles() upload the main layer whenever any
        // subtitle is visible.
        lastVisibleCount = 0;
        if (subtitleData == null) {
            // null when deselecting

            selectedId = -1;
            selectedSubtitle = null;
        } else {
            ensureLayout();

            SubtitleOverlay subtitle =
                    subtitleMap.get(subtitleData.getId());

            // A subtitle not yet in the map, such as one just added, gets a new overlay centred in
            // the view.
            if (subtitle == null) {
                subtitle = new SubtitleOverlay(context,
                        width, height, distance(width, height));

                subtitle.setSubtitle(subtitleData);
                subtitle.setPosition(width / 2, height / 2);

                subtitleMap.put(subtitleData.getId(), subtitle);

                selectedSubtitle = subtitle;
            } else {
                selectedSubtitle = subtitle;

                subtitle.setSubtitle(subtitleData);
            }

            selectedId = subtitleData.getId();

            Logger.debug("Get subtitle by ID: " + subtitleData.getId() + "; "
                    + subtitleData.getText());
        }
    }

    /**
     * Attaches the given filter and reloads it into the main layer, rather than setting it up as
     * setFilter() does; the overlay layer's filter is left unchanged.
     */
    public void detach(GlFilter filter) {
        attach(filter);

        mainLayer.reloadFilter(filter.getType());
    }

    public void setTheme(Theme theme) {
        this.theme = theme;

        applyTheme(theme);
    }

    public void rotateSelected(float angle) {
        if (selectedSubtitle != null) {
            selectedSubtitle.rotate(angle);
        }
    }

    public void zoomSelected(float scale) {
        if (selectedSubtitle != null) {
            selectedSubtitle.zoom(scale);
        }
    }

    private static float distance(int width, int height) {
        return (float) Math.sqrt(width * width + height * height);
    }

    /**
     * Releases both layer buffers; ensureLayout() recreates the main one on the next selection if
     * a size is known.
     */
    public void dispose() {
        mainLayer.releaseBuffer();
        overlayLayer.releaseBuffer();
    }
}
