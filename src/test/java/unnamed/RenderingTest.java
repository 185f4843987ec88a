/*
 * Tests the renderer's JVM-side logic under Robolectric's native graphics mode, so Canvas and
 * Bitmap draw real pixels that can be read back. Filters are built for every effect and texture
 * type, and their shader source is checked as plain text. Themes are drawn frame by frame onto an
 * off-screen bitmap. Transitions and subtitles go through the app's database, so a project is
 * created, rows are added through its DAOs, and the project is refreshed before they are read
 * back. Results come from returned numbers, from pixel alpha, and through reflection on private
 * fields such as a filter's fbo and the subtitle renderer's mainLayer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.video.ErrorHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the renderer computes on the JVM: shader text, theme timelines, transition curves, fits and
 * the subtitle layer. GL calls are no-ops here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingTest {

    /**
     * Matches a call to one of these shader helpers, with group 1 holding the bare name. The
     * leading word boundary stops a longer name that merely ends in one of them from matching. A
     * helper's own definition also matches this pattern, and it then passes the definition check
     * at once.
     */
    private static final Pattern HELPER_CALL = Pattern.compile("\\b(Rand|rgb2hsv|hsv2rgb|mod289|permute|taylorInvSqrt|fade|cnoise)\\s*\\(");

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Flattens a filter into every pass it draws with, depth first: the filter itself, then the
     * chain behind a ChainFilter, then each flat filter of a FilterGroup, each walked recursively
     * so nested groups are covered. A group whose flat list is null adds only itself.
     */
    private static List<GlFilter> passes(GlFilter filter) {
        List<GlFilter> all = new ArrayList<>();
        all.add(filter);
        if (filter instanceof ChainFilter) {
            all.addAll(passes(((ChainFilter) filter).getChain()));
        }
        if (filter instanceof FilterGroup && ((FilterGroup) filter).getFlatFilters() != null) {
            for (GlFilter pass : ((FilterGroup) filter).getFlatFilters()) {
                all.addAll(passes(pass));
            }
        }
        return all;
    }

    @Test
    public void everyFilterBuildsAndItsShadersDefineEveryHelperTheyCall() {
        // Each effect is built once per texture type, because FilterFactory.create takes both and
        // the sampler can change the shader text.
        for (VideoFilter type : VideoFilter.values()) {
            for (TextureType texture : TextureType.values()) {
                GlFilter filter = FilterFactory.create(type, texture);
                filter.initWithSource(app, new VideoTransform());
                filter.onSizeChanged(640, 360, 0);
                for (GlFilter pass : passes(filter)) {
                    String fragment = pass.getFragmentShader();
                    Matcher call = HELPER_CALL.matcher(fragment);
                    while (call.find()) {
                        String helper = call.group(1);
                        // The helper counts as defined only if the same fragment source has
                        // "float", "vec2", "vec3" or "vec4", one space, then the name and "(".
                        // Other spacing, another return type, or a definition that sits only in a
                        // different pass fails the check.
                        assertTrue(type + " calls " + helper + " without defining it",
                                Pattern.compile("(float|vec2|vec3|vec4) " + helper + "\\(").matcher(fragment).find());
                    }
                    // The failure messages name the effect, not the pass, so a failure inside a
                    // group points to the outer effect.
                    assertTrue(type + " fragment has main", fragment.contains("void main()"));
                    assertTrue(type + " vertex shader", pass.getVertexShader().contains("gl_Position"));
                }
                filter.destroy();
            }
        }
    }

    @Test
    public void offscreenBuffersTurnWithTheRotation() throws Exception {
        for (GlFilter filter : new GlFilter[] {new GrungeFilter(TextureType.SAMPLER_EXTERNAL_OES),
                new SecurityFilter(TextureType.SAMPLER_EXTERNAL_OES)}) {
            filter.initWithSource(app, new VideoTransform());
            filter.onSizeChanged(640, 360, 0);
            // A size change of 640 by 360 at 90 degrees must leave the buffer 360 wide and 640
            // high, because a quarter turn swaps its sides. The call at 0 degrees comes first, so
            // the test shows the buffer is resized, not only sized once.
            filter.onSizeChanged(640, 360, 90);
            // getDeclaredField looks only at the concrete class, so each filter tested here must
            // declare fbo itself; a field it only inherits would throw NoSuchFieldException.
            java.lang.reflect.Field field = filter.getClass().getDeclaredField("fbo");
            field.setAccessible(true);
            FrameBuffer fbo = (FrameBuffer) field.get(filter);
            assertEquals(filter.getClass().getSimpleName(), 360, fbo.getWidth());
            assertEquals(640, fbo.getHeight());
        }
    }

    @Test
    public void lookupFiltersSampleTheirLookupAndOthersDoNot() {
        // A sampler named sTexture2 in the fragment source marks a second texture for the lookup
        // image: CRIMZ must have it and BW must not.
        assertTrue(FilterFactory.create(VideoFilter.CRIMZ, TextureType.SAMPLER_2D).getFragmentShader().contains("sTexture2"));
        assertTrue(!FilterFactory.create(VideoFilter.BW, TextureType.SAMPLER_2D).getFragmentShader().contains("sTexture2"));
        GlFilter nightVision = FilterFactory.create(VideoFilter.NIGHT_VIZ, TextureType.SAMPLER_EXTERNAL_OES);
        assertTrue(((NightVizFilter) nightVision).getBaseFilter() instanceof NightVisionFilter);
        assertTrue(nightVision.usesFramebuffer());
    }

    @Test
    public void everyThemeDrawsItsTimeline() {
        VideoProject project = new VideoProject("Summer", 3000);
        project.setAuthor("Ann");
        project.setPlace("Lisbon");
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        for (Theme theme : Theme.values()) {
            // create is called even for NONE before that theme is skipped, so the factory must
            // accept NONE. What it returns for NONE is never checked.
            BaseTheme overlay = ThemeFactory.create(theme, app, 1f, 640, 360, project);
            if (theme == Theme.NONE) {
                continue;
            }
            assertNotNull(theme.name(), overlay);
            // Draws 25 frames, at t = 0, 250, 500 and so on up to 6000 ms, so every stage of each
            // theme's timeline up to 6000 ms is reached.
            for (long t = 0; t <= 6000; t += 250) {
                overlay.draw(canvas, t);
            }
            overlay.refresh();
        }
        // an untitled project, as a new one is, draws under every theme too
        project.setTitle("");
        for (Theme theme : Theme.values()) {
            if (theme != Theme.NONE) {
                ThemeFactory.create(theme, app, 1f, 640, 360, project).draw(canvas, 1000);
            }
        }
        // a first group alpha of 0 hides the views
        android.widget.FrameLayout group = new android.widget.FrameLayout(app);
        group.addView(new android.view.View(app));
        ThemeFactory.create(Theme.NYC90, app, 1f, 640, 360, project).setGroupAlpha(group, 0f);
        assertEquals(0f, group.getChildAt(0).getAlpha(), 0f);
        // and a title given later shows after a refresh
        BaseTheme title = ThemeFactory.create(Theme.NYC90, app, 1f, 640, 360, project);
        project.setTitle("Summer");
        title.refresh();
        Bitmap shown = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        title.draw(new Canvas(shown), 3000);
        int[] pixels = new int[640 * 360];
        shown.getPixels(pixels, 0, 640, 0, 0, 640, 360);
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel with alpha above 0 can
        // only come from the title drawn at 3000 ms.
        int alpha = 0;
        for (int pixel : pixels) {
            alpha = Math.max(alpha, Color.alpha(pixel));
        }
        assertTrue("the new title is drawn", alpha > 0);
    }

    @Test
    public void transitionsCoverThePictureInTheirMiddleOnly() throws Exception {
        VideoProject project = ErrorHandler.createProject(app);
        VideoClip clip = new VideoClip();
        clip.setType(1);
        clip.setDuration(4000);
        clip.setProject(project);
        DatabaseManager.getInstance().getHelper().getDaoManager().getVideoClips().create(clip);
        // refresh reloads the project from the database so that its clips include the row just
        // created through the DAO.
        project.refresh();

        VideoClip fade = ThemeAnimator.insertTransition(ThemeAnimator.TransitionType.FADE_TO_WHITE, project,
                DatabaseManager.getInstance().getHelper().getDaoManager(), 0);

        // the transition goes before the clip and adds its length
        assertEquals(0, fade.getOrder());
        // The clip is fetched again by index because the inserted transition now holds index 0 and
        // the clip's order has moved to 1.
        clip = project.getClipByIndex(1);
        assertEquals(1, clip.getOrder());
        assertEquals(4000 + ThemeAnimator.DEFAULT_TRANSITION_DURATION, project.getDuration());
        assertEquals(Color.WHITE, ThemeAnimator.getTransitionColor(fade));
        // The cover value is 0 when the transition starts, reaches 1 at 500 ms and is exactly 0 at
        // 2000 ms, where only the clip is on screen.
        assertEquals(0f, ThemeAnimator.compute(project, 0), 0.01f);
        assertEquals(1f, ThemeAnimator.compute(project, 500), 0.01f);
        assertEquals(0f, ThemeAnimator.compute(project, 2000), 0f);

        // Lengthening the transition to 2000 ms gives a project of 2000 + 4000 = 6000 ms. The
        // clip's getSecondsBefore then returns 2000, in the same millisecond units as the
        // durations.
        ThemeAnimator.setTransitionDuration(project, fade, 2000);
        assertEquals(6000, project.getDuration());
        assertEquals(2000, clip.getSecondsBefore());

        SceneFilter scene = new SceneFilter(app, project);
        // At 1000 ms, the middle of the 2000 ms fade to white, the colour is white with alpha 128
        // ± 1, which is 0.5 of 255. Only the RGB bits are compared against white. At 5000 ms,
        // inside the clip, the RGB is black.
        int color = scene.colorAt(1000, 0.5f);
        assertEquals(Color.WHITE & 0xffffff, color & 0xffffff);
        assertEquals(128, Color.alpha(color), 1);
        assertEquals(Color.BLACK & 0xffffff, scene.colorAt(5000, 1f) & 0xffffff);
    }

    @Test
    public void themeIntrosAndTitlesFadeOnTheirTimes() {
        assertEquals(1f, ThemeAnimator.compute(Theme.NYC90, 0), 0f);
        assertEquals(0f, ThemeAnimator.compute(Theme.NYC90, 2000), 0f);
        assertEquals(1f, ThemeAnimator.compute(Theme.NYC90, Theme.NYC90.getDuration()), 0f);
        assertEquals(0f, ThemeAnimator.getFadeOutProgress(Theme.NYC90, 2000), 0f);
        assertEquals(0.5f, ThemeAnimator.getFadeOutProgress(Theme.NYC90, 4556), 0.001f);
        assertEquals(1f, ThemeAnimator.getFadeOutProgress(Theme.NYC90, 6000), 0f);
        ThemeAnimator.TransitionType flash = ThemeAnimator.TransitionType.FLASH_BLACK;
        assertEquals(1f, flash.cover(0.5f), 0f);
        assertEquals(0.25f, flash.cover(0.25f), 0.001f);
    }

    @Test
    public void clipsAreFittedInsideTheViewKeepingTheirShape() {
        // For 1920 by 1080 in a 720 square, the wider side fills the view, so x = 1 and y = 1080 /
        // 1920 = 0.5625. The portrait clip swaps the two values. A 0 by 0 clip gives 1, 1 instead
        // of dividing by zero.
        assertArrayEquals(new float[] {1f, 0.5625f}, AspectCalc.calculate(1920, 1080, 720, 720), 0.0001f);
        assertArrayEquals(new float[] {0.5625f, 1f}, AspectCalc.calculate(1080, 1920, 720, 720), 0.0001f);
        assertArrayEquals(new float[] {1f, 1f}, AspectCalc.calculate(0, 0, 720, 720), 0f);

        VideoRenderer renderer = new VideoRenderer(app, new VideoProject("p", 3000));
        renderer.initFilters();
        renderer.setMainFilter(new NormalFilter(TextureType.SAMPLER_EXTERNAL_OES));
        VideoClip clip = new VideoClip();
        clip.setVideoWidth(1920);
        clip.setVideoHeight(1080);
        clip.setRotateAngle(90);
        clip.setZoomFactor(2f);
        // Turned 90 degrees, the clip is 1080 by 1920, which fits the square as 0.5625 by 1. A
        // zoom of 2 then doubles both, giving 1.125 and 2.
        renderer.fitClip(clip, 720, 720);
        assertEquals(1.125f, renderer.getVideoTransform().getScaleX(), 0.0001f);
        assertEquals(2f, renderer.getVideoTransform().getScaleY(), 0.0001f);
    }

    @Test
    public void subtitlesShowFadeAndMoveOnThePreview() throws Exception {
        VideoProject project = ErrorHandler.createProject(app);
        SubtitleData subtitle = new SubtitleData();
        subtitle.setProject(project);
        subtitle.setText("HELLO");
        subtitle.setStartTime(1000);
        subtitle.setDuration(2000);
        subtitle.setFadeFlag(true);
        subtitle.setSize(0.05f);
        DatabaseManager.getInstance().getHelper().getDaoManager().getVideoSubtitles().create(subtitle);
        project.refresh();

        VideoRenderer renderer = new VideoRenderer(app, project);
        renderer.initFilters();
        GlFilter main = new NormalFilter(TextureType.SAMPLER_EXTERNAL_OES);
        renderer.setMainFilter(main);
        renderer.setupPipeline();
        // Resizing to 400 by 300 also sizes the subtitle layer, and that size is what the position
        // fractions asserted below are measured against.
        renderer.resize(400, 300, 0);
        SubtitleRenderer subtitles = renderer.getSubtitleRenderer();

        // The subtitle runs from 1000 to 3000 ms, so at 500 ms and at 3500 ms nothing is drawn.
        // The tolerance of 8 out of 255 allows for rounding in the blended text.
        assertEquals(0, maxAlphaAt(subtitles, 500));
        // a 2000 ms subtitle fades over 500 ms: 250 ms into either fade it is at half
        int fading = maxAlphaAt(subtitles, 1250);
        int full = maxAlphaAt(subtitles, 2000);
        assertTrue("fading " + fading + " below full " + full, fading > 0 && fading < full);
        assertEquals(full / 2, fading, 8);
        assertEquals(full / 2, maxAlphaAt(subtitles, 2750), 8);
        assertEquals(0, maxAlphaAt(subtitles, 3500));

        subtitles.drawAt(2000, false);
        subtitles.selectSubtitle(subtitle);
        renderer.moveSubtitle(40, 30);
        // the same opacity on the next frame keeps the move waiting to be drawn
        subtitles.getSelected().setOpacity(1);
        assertTrue(subtitles.getSelected().isDirty());
        // The subtitle starts at the centre (200, 150) of the 400 by 300 view. A move of (40, 30)
        // gives posX = 240 / 400 = 0.6 and posY = 120 / 300 = 0.4. The vertical step is
        // subtracted, so a positive y moves the stored position up.
        assertEquals((200 + 40) / 400f, subtitle.getPosX(), 0.001f);
        assertEquals((150 - 30) / 300f, subtitle.getPosY(), 0.001f);
    }

    /**
     * Draws the subtitles at the given time, reads the private mainLayer's buffer as a bitmap, and
     * returns the highest alpha found. It samples every second row and column, a quarter of the
     * pixels, so a mark narrower than two pixels could be missed.
     */
    private static int maxAlphaAt(SubtitleRenderer subtitles, long time) throws Exception {
        java.lang.reflect.Field layerField = SubtitleRenderer.class.getDeclaredField("mainLayer");
        layerField.setAccessible(true);
        BufferedOverlayRenderer layer = (BufferedOverlayRenderer) layerField.get(subtitles);
        subtitles.drawAt(time, false);
        Bitmap pixels = layer.getBuffer().createBitmap(null);
        int max = 0;
        for (int y = 0; y < pixels.getHeight(); y += 2) {
            for (int x = 0; x < pixels.getWidth(); x += 2) {
                max = Math.max(max, Color.alpha(pixels.getPixel(x, y)));
            }
        }
        return max;
    }
}
