/*
 * Turns a time in ms into a cover value from 0 to 1 for a colour layer over the picture. The value
 * comes either from a theme intro or from whichever transition clip plays at that time in the
 * project. Transition clips are found by walking the project's clip list, where each clip spans
 * from getSecondsBefore to that value plus its duration. Creating or resizing a transition saves
 * it, updates the clip list when inserting, has frames made for the clip, and then has the project
 * recount its length and frames.
 */
package unnamed;

import android.graphics.Color;

import com.dalderel.app.db.DaoManager;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoProject;

import java.sql.SQLException;
import java.util.List;

/**
 * Timing of transitions and theme intros: how strongly the colour layer covers the picture at a
 * time (0 none, 1 full), and the transition clips themselves.
 */
public class ThemeAnimator {

    /**
     * Length in ms given to every transition that insertTransition creates.
     */
    static final int DEFAULT_TRANSITION_DURATION = 1000;
    /**
     * The city intros fade in from black and into the first clip over this many ms.
     */
    static final int INTRO_FADE = 500;
    /**
     * A theme's title fades out over the last second of the theme.
     */
    static final int TITLE_FADE_OUT = 1000;

    public enum TransitionType {
        FLASH_BLACK("Flash black", Color.BLACK, true),
        FLASH_WHITE("Flash white", Color.WHITE, true),
        FADE_TO_BLACK("Fade to black", Color.BLACK, false),
        FADE_TO_WHITE("Fade to white", Color.WHITE, false);

        private final String displayName;
        private final int color;
        private final boolean flash;

        TransitionType(String displayName, int color, boolean flash) {
            this.displayName = displayName;
            this.color = color;
            this.flash = flash;
        }

        /**
         * The clip stores the type's ordinal. An index outside the constants falls back to
         * FLASH_BLACK.
         */
        public static TransitionType fromClip(VideoClip clip) {
            TransitionType[] types = values();
            int index = clip.getTransition();
            return index >= 0 && index < types.length ? types[index] : FLASH_BLACK;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Cover at a fraction of the transition: a flash peaks sharply in the middle, a fade covers
         * the middle third fully.
         */
        float cover(float progress) {
            // Distance to the nearer end of the transition: 0 at both ends and 0.5 in the middle.
            float edge = Math.min(progress, 1f - progress);
            if (flash) {
                // Squares twice the distance, so progress 0.25 gives 0.5 squared, which is 0.25.
                // Only the midpoint reaches 1.
                float peak = 2f * edge;
                return peak * peak;
            }
            // Three times the distance, capped at 1. This gives full cover from progress 1/3 to
            // 2/3, and progress 0.1 gives 0.3.
            return Math.min(1f, 3f * edge);
        }
    }

    /**
     * A city intro: it comes up from black and dips into the first clip at its end.
     */
    public static float compute(Theme theme, long ms) {
        int duration = theme.getDuration();
        // Before INTRO_FADE the cover falls from 1 at 0 ms to 0 at 500 ms, so 125 ms gives 0.75.
        if (ms < INTRO_FADE) {
            return 1f - (float) ms / INTRO_FADE;
        }
        // Within 500 ms on either side of the end, the cover rises towards 1 at the end. With a
        // 4000 ms theme, 3750 ms gives 0.5; elsewhere the cover is 0.
        float fromEnd = Math.abs(ms - duration);
        return fromEnd < INTRO_FADE ? 1f - fromEnd / INTRO_FADE : 0f;
    }

    /**
     * The cover of the transition clip playing at ms, 0 when none is.
     */
    public static float compute(VideoProject project, long ms) {
        VideoClip clip = transitionAt(project, ms);
        // A zero or negative duration would divide by zero below, so it counts as no cover.
        if (clip == null || clip.getDuration() <= 0) {
            return 0f;
        }
        // The progress is clamped to 0 to 1 on the next line before cover is computed.
        float progress = (float) (ms - clip.getSecondsBefore()) / clip.getDuration();
        return TransitionType.fromClip(clip).cover(Math.max(0f, Math.min(1f, progress)));
    }

    /**
     * The transition clip playing at ms, or null.
     */
    public static VideoClip transitionAt(VideoProject project, long ms) {
        // Returns on the first clip whose span holds ms. If that clip is not a transition the
        // result is null, even if a later clip's span also holds ms.
        for (VideoClip clip : project.getClipList()) {
            long start = clip.getSecondsBefore();
            if (ms >= start && ms < start + clip.getDuration()) {
                return clip.isTransition() ? clip : null;
            }
        }
        return null;
    }

    /**
     * How far the theme's title has faded out, 0 to 1, over the theme's last second.
     */
    public static float getFadeOutProgress(Theme theme, long ms) {
        // For example, a 5000 ms theme at 4500 ms gives (4500 - 4000) / 1000 = 0.5.
        float progress = (float) (ms - (theme.getDuration() - TITLE_FADE_OUT)) / TITLE_FADE_OUT;
        return Math.max(0f, Math.min(1f, progress));
    }

    public static int getTransitionColor(VideoClip clip) {
        return TransitionType.fromClip(clip).color;
    }

    /**
     * Saves a new transition of the type at the order, moving that clip and the later ones on.
     */
    public static VideoClip insertTransition(TransitionType type, VideoProject project, DaoManager daoManager,
            int order) throws SQLException {
        VideoClip transition = new VideoClip();
        transition.setType(2);
        transition.setTransition(type.ordinal());
        transition.setDuration(DEFAULT_TRANSITION_DURATION);
        transition.setProject(project);
        transition.setOrder(order);
        // The clip is saved to the database before the in-memory list changes, so a failing create
        // throws with the list untouched.
        daoManager.getVideoClips().create(transition);
        List<VideoClip> clips = project.getClipList();
        // The order is clamped into the list's bounds, so an order past the end appends and a
        // negative one inserts first.
        clips.add(Math.max(0, Math.min(order, clips.size())), transition);
        project.swapClips();
        // Frames for the new clip are made before the project recounts its duration and frames,
        // the same order setTransitionDuration uses.
        VideoClipManager.generateVideoFrames(transition);
        project.recountVideoDurationAndFrames();
        return transition;
    }

    public static void setTransitionDuration(VideoProject project, VideoClip clip, int ms) throws SQLException {
        // The new duration is saved through update, which can throw SQLException, before the
        // frames and project totals are recomputed.
        clip.setDuration(ms);
        clip.update();
        VideoClipManager.generateVideoFrames(clip);
        project.recountVideoDurationAndFrames();
    }
}
