/*
 * Lets the user pick up to 20 videos and photos from the device media store and import them into a
 * video project. onCreate loads the project named by the "video_id" extra, then queries video and
 * image rows in a task; when it finishes, an adapter over the combined list is attached to the
 * grid and the video filter is shown. Each tap toggles an item in selectedItems after checks on
 * file presence, count and total duration. The done button passes the selection to ErrorHandler,
 * whose callbacks either return the new clip orders to the caller or restart the adapter's work.
 */
package com.dalderel.app.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.adapter.GalleryPickerAdapter;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.video.ErrorHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import unnamed.AppChecker;
import unnamed.AsyncRunner;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.ProgressTask;

import video.shows.videoshow.video.R;

public class GalleryPickerActivity
        extends BaseActivity
        implements ErrorHandler.ImportListener
{
    @BindView(R.id.rootView)
    ViewGroup mRootView;
    @BindView(R.id.gvGallery)
    GridView mGalleryGridView;
    @BindView(R.id.buttonGalleryAll)
    View mButtonAll;
    @BindView(R.id.buttonGalleryVideos)
    View mButtonVideos;
    @BindView(R.id.buttonGalleryPhotos)
    View mButtonPhotos;

    /**
     * clipPosition is passed to the importer with the selection; it defaults to the number of
     * clips already in the project.
     */
    private VideoProject project;
    private int clipPosition;
    /**
     * videoItems and photoItems hold the entries of one type each and allItems holds both; all
     * three stay null until queryMedia has run.
     */
    private List<MediaItem> videoItems;
    private List<MediaItem> photoItems;
    private List<MediaItem> allItems;
    /**
     * selectedItems keeps tap order and holds the same MediaItem objects shown in the grid, so an
     * item's selected flag and its membership here are changed together.
     */
    private List<MediaItem> selectedItems;

    private GalleryPickerAdapter galleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_picker);
        ButterKnife.bind(this);
        Logger.trace();

        loadProject();

        // The adapter is only set when the task finishes, so until then filterByType and
        // importSelected do nothing because galleryAdapter is still null.
        loadGalleryAsync();
        mGalleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onGalleryItemClick(view, position);
            }
        });


        setupViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When isReady is false the activity finishes before any adapter work is restarted.
        if (!AppChecker.isReady(this)) {
            finish();
        } else {
            if (galleryAdapter != null) {
                // initialize pairs with the shutdown in onPause, restarting the adapter's work
                // each time the activity returns.
                galleryAdapter.initialize();
            }

            // remove invalid entries
            if (allItems != null) {
                // Files deleted while the picker was away are dropped from each per-type list and
                // from allItems; the allItems check skips this before the first query has
                // completed.
                removeUnavailable(videoItems);
                removeUnavailable(photoItems);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (galleryAdapter != null) {
            galleryAdapter.shutdown();
        }
    }

    @OnClick
    void onClickDone()
    {
        importSelected();
    }

    @OnClick
    void onClickAll()
    {
        filterByType(MediaItem.MediaType.ALL);
    }

    @OnClick
    void onClickVideos()
    {
        filterByType(MediaItem.MediaType.VIDEOS);
    }

    @OnClick
    void onClickPhotos()
    {
        filterByType(MediaItem.MediaType.PHOTOS);
    }

    private void loadProject()
    {
        // A missing "video_id" extra looks up ID 0.
        int projectId = getIntent().getIntExtra("video_id", 0);
        try {
            project = getDaoManager().getVideoProjects().queryForId(projectId);
            if (project == null) {
                // project not found? Unexpected
                Logger.error(" No projects with ID " + projectId);

                showProjectLostDialog();
            }

            int defaultPos = project.getClipList().size();
            // Reading "clip_pos" after the query lets the default depend on the loaded project;
            // for example a project with 3 clips gets 3 when no position is passed.
            clipPosition = getIntent().getIntExtra("clip_pos", defaultPos);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void loadGalleryAsync()
    {
        //<editor-fold desc="Async implementation">
        AsyncRunner.execute(new ProgressTask<Boolean>(this)
        {
            @Override
            public boolean showsProgress()
            {
                return true;
            }

            @Override
            public Boolean doInBackground() throws Exception
            {
                // queryMedia only fills lists and touches no views; the adapter and grid are set
                // up in onPostExecute.
                queryMedia();

                return true;
            }

            @Override
            public void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                galleryAdapter = new GalleryPickerAdapter(GalleryPickerActivity.this, allItems);
                mGalleryGridView.setAdapter(galleryAdapter);

                // The picker opens on the videos filter, which also marks the videos button
                // active.
                filterByType(MediaItem.MediaType.VIDEOS);
            }
        });
        //</editor-fold>
    }

    private void queryMedia()
    {
        // Keying by media id merges both types into one map, whose descending view later gives
        // allItems ordered from the highest id down.
        TreeMap<Integer, MediaItem> items = new TreeMap<>();
        // selectedItems is reset here, so each query starts with nothing selected.
        selectedItems = new ArrayList<>();
        final String VIDEO_ID_COLUMN = MediaStore.Video.Media._ID;
        final String VIDEO_PATH_COLUMN = MediaStore.Video.Media.DATA;
        final String VIDEO_DURATION_COLUMN = MediaStore.Video.Media.DURATION;
        Cursor video = queryMediaStore(
                new String[]{VIDEO_PATH_COLUMN, VIDEO_DURATION_COLUMN, VIDEO_ID_COLUMN},
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATE_ADDED
        );
        videoItems = new ArrayList<>();
        // Rows are read by index, so column positions follow the projection order: path, duration,
        // id.
        for (int index = 0; index < video.getCount(); index++) {
            video.moveToPosition(index);
            final String path = video.getString(0);
            final int duration = video.getInt(1);
            final int id = video.getInt(2);

            // Videos with a zero or negative duration, or whose file is not available, are
            // skipped.
            if (duration > 0 && FileUtils.isAvailable(path)) {
                MediaItem item = new MediaItem(id, MediaItem.MediaType.VIDEOS, path, duration);
                videoItems.add(item);
                items.put(id, item);
            }
        }
        video.close();


        // then, just photos
        final String PHOTO_ID_COLUMN = MediaStore.Images.Media._ID;
        final String PHOTO_PATH_COLUMN = MediaStore.Images.Media.DATA;
        final String PHOTO_ORIENTATION = MediaStore.Images.Media.ORIENTATION;
        // This projection is ordered id, path, orientation, which is the order the loop below
        // reads.
        Cursor photo = queryMediaStore(
                new String[]{PHOTO_ID_COLUMN, PHOTO_PATH_COLUMN, PHOTO_ORIENTATION},
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATE_ADDED
        );
        photoItems = new ArrayList<>();
        for (int index = 0; index < photo.getCount(); index++) {
            photo.moveToPosition(index);
            final int id = photo.getInt(0);
            final String path = photo.getString(1);
            final int orientation = photo.getInt(2);

            if (FileUtils.isAvailable(path)) {
                MediaItem item = new MediaItem(id, MediaItem.MediaType.PHOTOS, path, 0);
                // Photos carry duration 0 and record the media store orientation as their rotation
                // instead.
                item.setRotation(orientation);
                photoItems.add(item);
                items.put(id, item);
            }
        }
        photo.close();

        // store all items
        allItems = Collections.list(Collections.enumeration(items.descendingMap().values()));
    }

    private void setupViews()
    {
    }

    /**
     * Requires allItems to be non-null; each entry whose file is missing is removed from the given
     * list through the iterator, avoiding a ConcurrentModificationException, and from allItems.
     */
    private void removeUnavailable(List<MediaItem> items)
    {
        Iterator<MediaItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            MediaItem item = iterator.next();

            if (!FileUtils.isAvailable(item.getPath())) {
                // remove from global list
                allItems.remove(item);

                // remove from local
                iterator.remove();
            }
        }

        // refresh adapter...
        if (galleryAdapter != null) {
            galleryAdapter.notifyDataSetChanged();
        }
    }

    private Cursor queryMediaStore(String[] projection, Uri baseUri, String sortParam)
    {
        // Rows are always requested in descending order of the given column, so with DATE_ADDED
        // the newest come first.
        String orderBy = sortParam + " DESC";

        return getContentResolver().query(baseUri, projection, null, null, orderBy);
    }

    private void filterByType(MediaItem.MediaType mediaType)
    {
        // Before the adapter exists, taps on the filter buttons are ignored.
        if (galleryAdapter != null) {
            galleryAdapter.setMediaType(mediaType);

            // All three buttons are cleared first so that only the chosen type's button ends up
            // active.
            mButtonVideos.setActivated(false);
            mButtonPhotos.setActivated(false);
            mButtonAll.setActivated(false);

            switch (mediaType) {
                case VIDEOS:
                    galleryAdapter.setItems(videoItems);
                    mButtonVideos.setActivated(true);
                    break;
                case PHOTOS:
                    galleryAdapter.setItems(photoItems);
                    mButtonPhotos.setActivated(true);
                    break;
                case ALL:
                    galleryAdapter.setItems(allItems);
                    mButtonAll.setActivated(true);
                    break;
                default:
                    break;
            }

            galleryAdapter.notifyDataSetChanged();
        }
    }

    private void onGalleryItemClick(View view, int position)
    {
        // project stays null when loadProject found none; the dialog then sends the user back
        // instead of allowing a selection.
        if (project == null) {
            // project is lost???
            showProjectLostDialog();
        } else {
            MediaItem item = (MediaItem) galleryAdapter.getItem(position);
            boolean toSelect = !item.isSelected();
            // Only selecting needs the file to exist; deselecting an item whose file has vanished
            // is still allowed.
            boolean fileExists = item.getPath() != null
                    && new File(item.getPath()).exists();
            if (toSelect && !fileExists) {
                AlertDialogs.showAlertWithResId(
                        GalleryPickerActivity.this,
                        R.string.file_not_exists, null
                );
            } else {
                // The flag is flipped before the checks, and each rejected case flips it back
                // before returning.
                item.setSelected(!item.isSelected());

                // The count check uses the list before this item is added, so with 20 already
                // selected a 21st tap gives 21 > 20 and is undone.
                if (item.isSelected() && selectedItems.size() + 1 > 20) {
                    item.setSelected(false);
                    AlertDialogs
                            .showMessageDialog(this, getString(R.string.max_clips_count_exceed), true, null);

                    return;
                } else {
                    //calculate total duration of the project
                    int totalDuration = project.getDuration();

                    //count total duration for selecting items
                    totalDuration = item.getType() == MediaItem.MediaType.PHOTOS ? (totalDuration + project
                            .getPhotoDuration()) : (totalDuration + item.getDuration());

                    // The total is the project's duration plus this item plus every selected item,
                    // a photo counting as the project's photo duration; e.g. a 3,500,000 ms
                    // project plus a 120,000 ms video gives 3,620,000, over 3,600,000, so the tap
                    // is undone. The limit only applies when selecting.
                    for (MediaItem mediaItem : selectedItems) {
                        totalDuration = mediaItem.getType() == MediaItem.MediaType.PHOTOS
                                ? (totalDuration + project.getPhotoDuration())
                                : (totalDuration + mediaItem.getDuration());
                    }

                    //check that the total duration does not exceed one hour (in ms)
                    if (item.isSelected() && totalDuration > 3600000) {
                        item.setSelected(false);
                        AlertDialogs.showMessageDialog(this,
                                getString(R.string.can_not_load_video_duration_too_long),
                                true,
                                null);

                        return;
                    }
                    // The list is updated only after all checks pass, and the tapped cell's
                    // overlay is shown or hidden to match the final flag.
                    toggleSelection(item);
                    view.findViewById(R.id.flGalleryItemSelected)
                            .setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private void toggleSelection(MediaItem item)
    {
        if (item.isSelected()) {
            selectedItems.add(item);

        } else {
            selectedItems.remove(item);
        }
    }

    private void importSelected()
    {
        if (galleryAdapter != null) {
            // The adapter's work is stopped before importing; the empty, cancel and error paths
            // each call initialize again.
            galleryAdapter.shutdown();

            if (selectedItems != null && selectedItems.size() > 0) {
                // ErrorHandler performs the import with clipPosition, and its results arrive
                // through the ImportListener methods below.
                ErrorHandler importer = new ErrorHandler(this, project);
                importer.setImportListener(this);
                importer.importMedia(selectedItems, clipPosition);
            } else {
                // With nothing selected, the null clip list means no result is set and the
                // activity stays open, with the adapter's work started again.
                onImportFinished(null, false);
                galleryAdapter.initialize();
            }
        }
    }

    @Override
    public void onImportCancelled()
    {
        Logger.debug("cancel importing video clips");
        if (galleryAdapter != null) {
            galleryAdapter.initialize();
        }
    }

    @Override
    public void onImportError(Exception e)
    {
        if (galleryAdapter != null) {
            galleryAdapter.initialize();
        }
    }

    @Override
    public void onImportFinished(List<VideoClip> clips, boolean hasPhotos)
    {
        // Each imported clip contributes its getOrder value, in the order of the clip list.
        ArrayList<Integer> videoIds = new ArrayList<>();
        if (clips != null) {
            for (VideoClip clip : clips) {
                videoIds.add(clip.getOrder());
            }

            setResultAndFinish(videoIds, hasPhotos);
        }
    }

    private void setResultAndFinish(ArrayList<Integer> videoIds, boolean hasPhotos)
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("dalderel_gallery_videos", videoIds);
        // The caller must read these same keys; the hasPhotos flag is stored under
        // "dalderel_gallery_photos".
        bundle.putBoolean("dalderel_gallery_photos", hasPhotos);
        // Both values travel inside one Bundle stored under "dalderel_gallery_bundle", not as
        // direct Intent extras.
        intent.putExtra("dalderel_gallery_bundle", bundle);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void showProjectLostDialog()
    {
        // Dismissing the dialog also leaves the screen through goBack, so a lost project cannot be
        // edited further.
        AlertDialogs.showAlertWithResIds(
                GalleryPickerActivity.this,
                R.string.technical_error,
                R.string.project_is_lost,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        goBack();
                    }
                }
        );
    }
}
