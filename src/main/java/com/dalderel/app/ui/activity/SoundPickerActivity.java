/*
 * Shows one of three sound sources in an expandable list, plays a preview of the tapped item and
 * hands the choice back to the caller. onCreate reads the source type and request time from the
 * intent, and showPage fills the list. The effects page loads its folder groups, and later each
 * folder's files, on background tasks. Tapping a playable row stores it in selectedSound and plays
 * it through the single MediaPlayer, whose duration confirmSelection later reads. Music library
 * picks go through a trim screen and come back through onActivityResult, while other picks are
 * returned at full length at once.
 */
package com.dalderel.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalderel.app.ui.adapter.SoundPickerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AsyncRunner;
import unnamed.Analytics;
import unnamed.BackgroundTask;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.SoundItem;

import video.shows.videoshow.video.R;

/**
 * Lets the user pick a sound from the source chosen by the "dalderel_audio_type" extra: 0 device
 * music library, 1 bundled tracks, 2 bundled effects grouped by folder. Returns the pick to the
 * caller with offsets, fades and duration.
 */
public class SoundPickerActivity extends BaseActivity {

    @BindView(R.id.elistSoundPicker)
    ExpandableListView mExpListView;
    @BindView(R.id.rootView)
    ViewGroup mRootView;

    /**
     * The single player shared by previews and by confirmSelection, which reads the loaded clip's
     * duration. It is created in onCreate and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The group row clicked most recently. The group click listener sets it, and the expand and
     * collapse listeners read it to swap that row's expander icon.
     */
    private View expandedView;
    /**
     * Running id for each SoundItem built. showPage resets it to 0 and every loader increments it,
     * so ids stay distinct across groups and their lazily loaded children.
     */
    private int nextId;
    /**
     * Stays null until a playable row is tapped; confirmSelection cancels while it is null.
     */
    private SoundItem selectedSound;
    private int selectedIndex;
    /**
     * Source type from the "dalderel_audio_type" extra, or -1 when the extra is missing. It picks
     * the page, the preview data source and the result path.
     */
    private int audioType;
    /**
     * Passed through untouched from the incoming intent to the result intent.
     */
    private long audioTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_picker);
        // Binding must happen before showPage, which uses mExpListView.
        ButterKnife.bind(this);
        Logger.init();
        // Makes the hardware volume keys adjust the music stream that previews play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mediaPlayer = new MediaPlayer();

        Intent intent = getIntent();
        audioTime = intent.getLongExtra("dalderel_audio_time", 0);
        audioType = intent.getIntExtra("dalderel_audio_type", -1);
        // The list is only filled when PermissionHelper.hasStoragePermission returns true;
        // otherwise the screen stays empty. With a missing type extra (-1), showPage does nothing
        // either.
        if (PermissionHelper.hasStoragePermission(this)) {
            showPage(audioType);
        }

        initDefaults();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a running preview when the screen leaves the foreground.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native player, and the field is nulled so it is not used after release.
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String audioTitle;
        String audioPath;
        int audioDuration, offsetStart, offsetEnd, fadeIn, fadeOut;
        Intent resultIntent = new Intent();

        if (Activity.RESULT_OK == resultCode) {
            // Request code 8 is the one confirmSelection uses to start the trim screen, so only
            // that result is forwarded.
            switch (requestCode) {
                case 8:
                    audioTitle = data.getStringExtra("dalderel_audio_title");
                    audioPath = data.getStringExtra("dalderel_audio_file");
                    audioDuration = data.getIntExtra("dalderel_audio_duration", -1);

                    offsetStart = data.getIntExtra("dalderel_audio_offset_start", 0);
                    // The end offset defaults to the full duration. With a duration of 30000 and
                    // no end extra, offsetEnd is 30000, which matches the untrimmed path in
                    // confirmSelection.
                    offsetEnd = data.getIntExtra("dalderel_audio_offset_end", audioDuration);
                    fadeIn = data.getIntExtra("dalderel_audio_fade_in", 0);
                    fadeOut = data.getIntExtra("dalderel_audio_fade_out", 0);

                    resultIntent.putExtra("dalderel_audio_offset_start", offsetStart);
                    resultIntent.putExtra("dalderel_audio_offset_end", offsetEnd);
                    resultIntent.putExtra("dalderel_audio_fade_in", fadeIn);
                    resultIntent.putExtra("dalderel_audio_fade_out", fadeOut);

                    // These extras mirror those set by the non-trim branch of confirmSelection, so
                    // the caller reads both kinds of result the same way.
                    resultIntent.putExtra("dalderel_audio_duration", audioDuration);
                    resultIntent.putExtra("dalderel_audio_type", audioType);
                    resultIntent.putExtra("dalderel_audio_title", audioTitle);
                    resultIntent.putExtra("dalderel_audio_file", audioPath);
                    resultIntent.putExtra("dalderel_audio_time", audioTime);
                    setResult(Activity.RESULT_OK, resultIntent);
                    break;

                default:
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    break;
            }
        } else {
            setResult(Activity.RESULT_CANCELED, resultIntent);
        }
        // Finishes in every case, including a cancelled trim, so the caller always gets a result
        // from this screen.
        finish();
    }

    //=================================================
    // Click
    //=================================================

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the next button is handled here; every other click goes to BaseActivity.
            case R.id.tvMainNext:
                confirmSelection();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    //============ Defaults ============================

    private void initDefaults() {
    }

    //============ Private functions ===================

    private ArrayList<SoundItem> loadDeviceAudio() {
        // Column 0 is the track title and column 1 the file path, which playPreview later passes
        // to setDataSource.
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};
        // Sorting by the lower-cased title puts "apple" before "Banana" regardless of case.
        String orderBy = "LOWER(" + projection[0] + ") ASC";

        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(audioUri, projection, null, null, orderBy);

        ArrayList<SoundItem> deviceSounds = new ArrayList<>();
        // Each row becomes one playable item with the next id, in query order.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            String title = cursor.getString(0);
            String filepath = cursor.getString(1);
            SoundItem sound = new SoundItem(nextId, title, filepath, true);
            deviceSounds.add(sound);
            nextId++;
        }
        cursor.close();
        return deviceSounds;
    }

    private ArrayList<SoundItem> loadAssetSounds(String base) {
        ArrayList<SoundItem> assetSounds = new ArrayList<>(10);
        try {
            // Lists the entries of an asset folder such as "Sounds/Tracks" or one effects folder.
            String[] files = getAssets().list(base);
            if (files.length > 0) {
                for (String file : files) {
                    // The title is the file name up to its first dot, and the path is relative to
                    // the assets root. For example, base "Sounds/Tracks" and file "Calm.mp3" give
                    // title "Calm" and path "Sounds/Tracks/Calm.mp3".
                    String title = file.substring(0, file.indexOf("."));
                    SoundItem sound = new SoundItem(nextId, title, base + "/" + file, true);
                    assetSounds.add(sound);
                    nextId++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a listing error the caller gets null instead of a list.
            assetSounds = null;
        }

        return assetSounds;
    }

    private void loadMusicLibrary() {
        // Queries the media store on the calling thread before building the adapter.
        ArrayList<SoundItem> deviceSounds = loadDeviceAudio();
        SoundPickerAdapter adapter = new SoundPickerAdapter(this, deviceSounds);
        adapter.setIndent(selectedIndex);
        mExpListView.setAdapter(adapter);
    }


    private void showPage(int pageId) {
        if (pageId != -1) {
            // Every page gets the group click listener, but only the effects page also gets the
            // expand, collapse and child listeners.
            setupGroupClickListener();

            // Ids restart at 0 for each page.
            nextId = 0;

            String screenName = "";
            if (pageId == 2) {
                setTitleResource(R.string.page_sound_effects);
                screenName = "Sound Effects Page";
                loadSoundEffects();

            } else if (pageId == 1) {
                setTitleResource(R.string.page_sound_tracks);
                screenName = "Sound Tracks Page";
                loadSoundTracks();

            } else if (pageId == 0) {
                setTitleResource(R.string.page_sound_music);
                screenName = "Music Library Page";
                // Fast scrolling is enabled only for the music library list.
                mExpListView.setFastScrollEnabled(true);
                mExpListView.setFastScrollAlwaysVisible(true);
                loadMusicLibrary();
            }

            // For a type other than 0, 1 or 2, nothing is loaded and an empty screen name is
            // tracked.
            Analytics.getInstance().trackScreen(screenName);
        }
    }

    private void loadSoundEffects() {
        // The listeners go in before the list is loaded, so the folder groups react as soon as
        // they appear.
        setupGroupListeners();
        loadEffectsAsync();
    }

    private void loadEffectsAsync() {

        AsyncRunner.execute(new BackgroundTask() {

            @Override
            public Object doInBackground() throws Exception {
                // Asset listing runs in doInBackground, and the adapter is only built in
                // onPostExecute.
                return loadEffectsList();
            }

            @Override
            public void onPostExecute(Object result) {
                // The cast matches the list that loadEffectsList returns.
                showList((ArrayList<SoundItem>) result);
            }

            public ArrayList<SoundItem> loadEffectsList() throws Exception {
                return listEffectFiles();
            }

            public void showList(ArrayList<SoundItem> result) {
                // Skips building the adapter if the bound list field has been cleared before the
                // task finishes.
                if (mExpListView != null) {
                    SoundPickerAdapter adapter = new SoundPickerAdapter(SoundPickerActivity.this, result);
                    adapter.setIndent(selectedIndex);
                    mExpListView.setAdapter(adapter);
                }
            }
        });
    }

    private ArrayList<SoundItem> listEffectFiles() {
        // Only entries of "Sounds/Effects" whose names appear in this list become groups; any
        // other entry there is skipped.
        List<String> folders = Arrays.asList("Accents", "Animals", "Audience", "Cartoon", "Combat", "Crowd",  //folders at root dir
                "Explosions", "Farts", "Guns", "Popular Vine Sounds", "Punch", "Screams", "Sirens", "Tunes");
        ArrayList<SoundItem> soundList = new ArrayList<>();
        try {
            String[] files = getAssets().list("Sounds/Effects");
            if (files.length > 0) {
                for (String file : files) {
                    if (folders.contains(file)) {
                        // Folders are built with false as the last argument and files with true.
                        // The listeners play items whose isPlayable() is true and expand the others.
                        SoundItem sound = new SoundItem(nextId, file, "Sounds/Effects/" + file, false);
                        nextId++;
                        soundList.add(sound);
                    }
                }
            }
        } catch (IOException e) {
            // On a listing error, the groups gathered so far (usually none) are returned.
            e.printStackTrace();
        }
        return soundList;
    }

    private void loadGroupChildren(final SoundPickerAdapter adapter, final SoundItem group) {
        // Lists a folder's files in the background and attaches them to the group, then refreshes
        // the list.
        AsyncRunner.execute(new BackgroundTask() {
            @Override
            public Object doInBackground() throws Exception {
                return loadChildren();
            }

            @Override
            public void onPostExecute(Object result) {
                onChildrenLoaded((Boolean) result);
            }

            public Boolean loadChildren() throws Exception {
                // group.getPath() is the folder path set in listEffectFiles, such as
                // "Sounds/Effects/Animals".
                ArrayList<SoundItem> children = loadAssetSounds(group.getPath());
                group.setChildren(children);
                return true;
            }

            public void onChildrenLoaded(Boolean result) {
                // Redraws the rows so the newly attached children appear under the group that is
                // already expanded.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void loadSoundTracks() {
        // Tracks are listed on the calling thread, unlike effects.
        ArrayList<SoundItem> trackSounds = loadAssetSounds("Sounds/Tracks");
        SoundPickerAdapter adapter = new SoundPickerAdapter(this, trackSounds);
        adapter.setIndent(selectedIndex);
        mExpListView.setAdapter(adapter);
    }

    private void confirmSelection() {
        if (selectedSound == null) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();

        } else {
            // Music library picks open the trim screen, whose result comes back to
            // onActivityResult under request code 8.
            if (audioType == 0) {
                Intent intent = new Intent(this, TrimMusicActivity.class);
                intent.putExtra("dalderel_audio_file", selectedSound.getPath());
                // The duration is read from the player, which still holds the preview of the
                // selected item because every selection plays it.
                intent.putExtra("dalderel_audio_duration", mediaPlayer.getDuration());
                intent.putExtra("dalderel_audio_title", selectedSound.getTitle());
                startActivityForResult(intent, 8);

            } else {
                Intent intent = new Intent();
                // Other picks are returned whole: the offsets span 0 to the full duration and both
                // fades are 0. For example, a 12000 ms clip gives offset_end 12000 and duration
                // 12000.
                int duration = mediaPlayer.getDuration();
                intent.putExtra("dalderel_audio_offset_start", 0);
                intent.putExtra("dalderel_audio_offset_end", duration);
                intent.putExtra("dalderel_audio_fade_in", 0);
                intent.putExtra("dalderel_audio_fade_out", 0);
                intent.putExtra("dalderel_audio_duration", duration);
                intent.putExtra("dalderel_audio_type", audioType);
                intent.putExtra("dalderel_audio_title", selectedSound.getTitle());
                intent.putExtra("dalderel_audio_file", selectedSound.getPath());
                intent.putExtra("dalderel_audio_time", audioTime);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    private void playPreview(String path) {
        // MediaPlayer only accepts a new data source from the idle state, so the previous preview
        // is reset first.
        mediaPlayer.reset();
        try {
            if (audioType == 0) {
                // Music library paths are file paths taken from the media store.
                mediaPlayer.setDataSource(path);

            } else {
                // Bundled sounds live inside the app's assets, so the descriptor's start offset
                // and length mark where the file sits.
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            // Prepares synchronously on the calling thread before starting playback.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // Any failure leaves the player silent, but the selection itself is kept.
            e.printStackTrace();
        }
    }


    private void setupGroupListeners() {
        mExpListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                SoundPickerAdapter adapter = (SoundPickerAdapter) mExpListView.getExpandableListAdapter();
                SoundItem groupItem = (SoundItem) adapter.getGroup(groupPosition);
                // Only folder groups, whose isPlayable() is false, swap the expander icon.
                // expandedView is the row that the group click listener stored just before this
                // call.
                if (!groupItem.isPlayable() && expandedView != null) {
                    ((ImageView) expandedView.findViewById(R.id.ivExpandIcon)).setImageResource(R.drawable.expander_ic_close);
                    // Children load lazily on the first expand, while the folder's child list is
                    // still empty.
                    if (groupItem.getChildren().size() == 0) {
                        loadGroupChildren(adapter, groupItem);
                    }
                }
            }
        });
        mExpListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                SoundPickerAdapter adapter = (SoundPickerAdapter) mExpListView.getExpandableListAdapter();
                SoundItem groupItem = (SoundItem) adapter.getGroup(groupPosition);
                // Collapsing a folder turns the icon back to the open state.
                if (!groupItem.isPlayable() && expandedView != null) {
                    ((ImageView) expandedView.findViewById(R.id.ivExpandIcon)).setImageResource(R.drawable.expander_ic_open);
                }
            }
        });
        mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                SoundPickerAdapter adapter = (SoundPickerAdapter) mExpListView.getExpandableListAdapter();
                SoundItem soundItem = (SoundItem) adapter.getChild(groupPosition, childPosition);
                // A child tap selects and previews the file; the row's tag holds the Integer id
                // that the adapter uses to mark the selection.
                selectedSound = soundItem;
                adapter.setSelectedId((Integer) v.getTag());
                playPreview(soundItem.getPath());

                // Returning true consumes the tap.
                return true;
            }
        });
    }

    private void setupGroupClickListener() {
        mExpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean result = false;
                // Stored for the expand and collapse listeners, which run after this click.
                expandedView = v;
                SoundPickerAdapter adapter = (SoundPickerAdapter) mExpListView.getExpandableListAdapter();
                SoundItem groupItem = (SoundItem) adapter.getGroup(groupPosition);
                // Playable groups are selected and previewed, and returning true stops the list
                // from expanding them. Folders return false, so the default expand or collapse
                // runs.
                if (groupItem.isPlayable()) {
                    selectedSound = groupItem;
                    adapter.setSelectedId((Integer) v.getTag());
                    playPreview(groupItem.getPath());

                    result = true;
                }
                return result;
            }
        });
    }

}
