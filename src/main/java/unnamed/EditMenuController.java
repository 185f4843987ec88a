/*
 * Builds the edit toolbar as a list of drawable ids and turns taps on it into editor actions. show
 * creates the visible list, filters it by the toolbar settings and hands it to the activity, and
 * refresh filters the same list again after settings change. onButtonClicked maps a tapped
 * position back to its drawable id, logs an analytics event and calls the matching activity
 * method. show must run before refresh or onButtonClicked, because the visible list is created
 * only there.
 */
package unnamed;

import com.dalderel.app.AppSettings;
import com.dalderel.app.ui.activity.EditVideoActivity;

import java.util.ArrayList;
import java.util.List;

import video.shows.videoshow.video.R;

public class EditMenuController {

    private EditVideoActivity activity;

    private List<Integer> visibleButtons;
    private AppSettings settings;

    /**
     * The order here is the toolbar order, and the ids also serve as action keys in
     * onButtonClicked.
     */
    private int[] buttonIcons = new int[] {
            R.drawable.text_edit_btn,
            R.drawable.voice_edit_btn,
            R.drawable.trim_edit_btn,
            R.drawable.sound_edit_btn,
            R.drawable.slow_edit_btn,
            R.drawable.transitions_btn,
            R.drawable.copy_edit_btn,
            R.drawable.display_btn,
            R.drawable.crop_edit_btn,
            R.drawable.rotate_btn,
            R.drawable.tilt_shift_btn,
            R.drawable.settings_edit_btn,
            R.drawable.trash_btn
    };

    public EditMenuController(EditVideoActivity activity, AppSettings settings) {
        this.activity = activity;
        this.settings = settings;
    }

    public void show() {
        visibleButtons = new ArrayList<>(buttonIcons.length);

        filterButtons();
        // The activity is handed this list object, and refresh changes it in place rather than
        // replacing it.
        activity.showEditItems(visibleButtons);
    }

    public void onButtonClicked(int position) {
        // position indexes the filtered list, not buttonIcons. With voice shown and copy hidden,
        // position 6 is the display button.
        int icon = visibleButtons.get(position);

        // Every id in buttonIcons has a case here, and each logs its event before calling the
        // activity.
        switch (icon) {
            case R.drawable.text_edit_btn:
                Analytics.getInstance().logEvent("Text");
                activity.addSubtitle();
                break;
            case R.drawable.voice_edit_btn:
                Analytics.getInstance().logEvent("Voice");
                activity.startVoiceRecord();
                break;
            case R.drawable.trim_edit_btn:
                Analytics.getInstance().logEvent("Trim");
                activity.openTrim();
                break;
            case R.drawable.sound_edit_btn:
                Analytics.getInstance().logEvent("Sound");
                activity.addAudio();
                break;
            case R.drawable.slow_edit_btn:
                Analytics.getInstance().logEvent("Slow");
                activity.openSpeedAdjust();
                break;
            case R.drawable.transitions_btn:
                Analytics.getInstance().logEvent("Tranx");
                activity.showTransitionPicker();
                break;
            case R.drawable.copy_edit_btn:
                Analytics.getInstance().logEvent("Copy");
                activity.copyClip();
                break;
            case R.drawable.display_btn:
                Analytics.getInstance().logEvent("Display");
                activity.openDisplayAdjust();
                break;
            case R.drawable.rotate_btn:
                Analytics.getInstance().logEvent("Rotate");
                activity.rotateClip();
                break;
            case R.drawable.tilt_shift_btn:
                Analytics.getInstance().logEvent("TiltShift");
                activity.openTiltShift();
                break;
            case R.drawable.settings_edit_btn:
                Analytics.getInstance().logEvent("Settings");
                activity.openSettings();
                break;
            case R.drawable.crop_edit_btn:
                Analytics.getInstance().logEvent("Resize");
                activity.openCrop();
                break;
            case R.drawable.trash_btn:
                Analytics.getInstance().logEvent("Delete");
                activity.deleteClip();
                break;
        }
    }

    public void refresh() {
        filterButtons();
        activity.refreshEditItems();
    }

    private void filterButtons() {
        // The list is cleared first so that repeated refreshes do not append duplicates.
        visibleButtons.clear();

        for (int icon : buttonIcons) {
            // Copy, display, tilt-shift and voice are each dropped when their setting is off, and
            // the other nine buttons are always listed.
            if (icon == R.drawable.copy_edit_btn && !settings.isToolbarCopyEnabled()) {
                continue;
            }

            if (icon == R.drawable.display_btn && !settings.isToolbarDisplayEnabled()) {
                continue;
            }

            if (icon == R.drawable.tilt_shift_btn && !settings.isToolbarTiltShiftEnabled()) {
                continue;
            }

            if (icon == R.drawable.voice_edit_btn && !settings.isToolbarVoiceEnabled()) {
                continue;
            }

            visibleButtons.add(icon);
        }
    }
}
