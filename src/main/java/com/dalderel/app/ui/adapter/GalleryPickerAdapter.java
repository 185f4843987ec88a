/*
 * Fills an AdapterView with MediaItem thumbnails in two stages. On the first bind of an item that
 * is neither loaded nor checked, a PhotoThumbnailTask or VideoThumbnailTask runs on a private
 * thread pool and looks up a thumbnail URI, file name or bitmap away from the main thread. Its
 * onPostExecute marks the item checked. Later binds of checked items go through showLoadedItem,
 * which draws a stored bitmap or has Picasso load the found file. The loaded and checked flags on
 * each MediaItem keep a task from starting twice. shutdown stops the pool and resets loaded.
 */
package com.dalderel.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.AspectCalc;
import unnamed.Clock;
import unnamed.DensityUtils;
import unnamed.Logger;
import unnamed.MediaItem;

import video.shows.videoshow.video.R;

public class GalleryPickerAdapter extends BaseAdapter {
    private Context context;
    private List<MediaItem> items;

    /**
     * Created by initialize. shutdown stops it and sets stopped, after which loadPhotoThumbnail
     * and loadVideoThumbnail start no tasks until initialize runs again.
     */
    private Executor executor;
    private boolean stopped;

    private MediaItem.MediaType mediaType = MediaItem.MediaType.VIDEOS;

    /**
     * Fixed at construction. Both Picasso requests in showLoadedItem read it.
     */
    private final boolean lowMemory;

    public GalleryPickerAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
        // Creates the executor here, so tasks can start from the first getView.
        initialize();

        // on low memory devices thumbnails skip the cache
        lowMemory = DensityUtils.getTotalMemory() <= 64L;
    }

    /**
     * Replaces the list without notifying. The caller has to call notifyDataSetChanged for the
     * views to follow.
     */
    public void setItems(List<MediaItem> items) {
        this.items = items;
    }

    public void setMediaType(MediaItem.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the same MediaItem id that the thumbnail tasks pass to the media store queries.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        MediaItem mediaItem = items.get(position);
        // Only a newly inflated view gets a holder. A recycled convertView already carries one in
        // its tag, and the cast in the next step depends on that.
        if (convertView == null) { // create view
            convertView = LayoutInflater.from( viewGroup.getContext() )
                    .inflate(R.layout.adapter_gallery_picker, viewGroup, false);

            GalleryItemHolder holder = new GalleryItemHolder();
            holder.infoBar = convertView.findViewById(R.id.flGalleryVideoInfoBar);
            holder.durationView = convertView.findViewById(R.id.tvGalleryVideoDuration);
            holder.thumbnailView = convertView.findViewById(R.id.ivGalleryThumbnail);
            holder.selectedView = convertView.findViewById( R.id.flGalleryItemSelected);

            convertView.setTag( holder );
        }

        bindItem((GalleryItemHolder) convertView.getTag(), mediaItem, position);

        return convertView;
    }

    private void bindItem(GalleryItemHolder holder, MediaItem mediaItem, int position) {
        // Cancels any Picasso load still aimed at this recycled ImageView, so an image for the
        // item it showed before cannot arrive after the new item is bound.
        Picasso.with(context).cancelRequest( holder.thumbnailView );

        holder.selectedView.setVisibility(mediaItem.isSelected() ? View.VISIBLE : View.GONE);

        if (mediaItem.getType() == MediaItem.MediaType.VIDEOS) {
            holder.infoBar.setVisibility( View.VISIBLE );
            holder.durationView.setText(Clock.formatDuration(mediaItem.getDuration()));
        } else {
            holder.infoBar.setVisibility( View.INVISIBLE );
        }

        holder.thumbnailView.setImageResource(R.drawable.gallery_placeholder);
        // The tag records which item the ImageView now shows, and the tasks compare it with their
        // item's id in onPostExecute. Position 0 is tagged 0 rather than its id. Example: if the
        // view is rebound from the item with id 12 to the one with id 30 before the first task
        // ends, the tag reads 30. The ids then differ, so that task calls notifyDataSetChanged
        // instead of drawing into the view.
        holder.thumbnailView.setTag( position == 0 ? 0 : mediaItem.getId() );
        // Clears any rotation left on a recycled view.
        holder.thumbnailView.setRotation( 0 );

        // Three cases. With neither flag set, a task starts. A checked item draws the stored
        // result. Loaded but not checked means a task is still running, so the placeholder stays.
        if (!mediaItem.isLoaded() && !mediaItem.isChecked()) {
            holder.thumbnailView.setImageResource(R.drawable.gallery_placeholder);

            if (mediaItem.getType() == MediaItem.MediaType.PHOTOS) {
                loadPhotoThumbnail(holder, mediaItem);
            } else {
                loadVideoThumbnail(holder, mediaItem);
            }
        } else if (mediaItem.isChecked()) {
            showLoadedItem(holder, mediaItem, position);
        }
    }

    private void loadPhotoThumbnail( GalleryItemHolder holder, MediaItem mediaItem) {
        // setLoaded(true) comes before the task is queued, so binds during the run fall into the
        // waiting case in bindItem instead of queuing a second task.
        if (!stopped) {
            mediaItem.setLoaded( true );

            new PhotoThumbnailTask(holder, mediaItem)
                    .executeOnExecutor(executor, mediaItem);
        }
    }

    private void loadVideoThumbnail( GalleryItemHolder holder, MediaItem mediaItem) {
        if (!stopped) {
            mediaItem.setLoaded( true );

            new VideoThumbnailTask(holder, mediaItem)
                    .executeOnExecutor(executor, mediaItem);
        }
    }

    /**
     * A hidden item shows its stored bitmap. A hidden video with no bitmap that is not loaded gets
     * its task retried. Otherwise, when a URI is set, Picasso loads the file, resized to 240 by
     * 240, center-cropped and decoded as RGB_565. position only goes into the log text, and the
     * tasks pass 0.
     */
    private void showLoadedItem(GalleryItemHolder holder, MediaItem mediaItem, int position) {
        if (mediaItem.isHidden()) {
            if (mediaItem.getThumbnail() != null) {
                holder.thumbnailView.setImageBitmap( mediaItem.getThumbnail() );
            } else if (mediaItem.getType() == MediaItem.MediaType.VIDEOS && !mediaItem.isLoaded()) {
                loadVideoThumbnail(holder, mediaItem);
            }
        } else if (mediaItem.getUri() != null) {
            if ( mediaItem.getType() == MediaItem.MediaType.VIDEOS ) {

                if (mediaItem.hasPath()) {
                    // For videos the task stored the thumbnail path as the item's name, so Picasso
                    // loads that string rather than the item's own path.
                    RequestCreator builder = Picasso.with(context).load(mediaItem.getName());
                    if (lowMemory) {
                        builder.memoryPolicy(MemoryPolicy.NO_CACHE);
                    }

                    builder.resize(240, 240)
                            .config(Bitmap.Config.RGB_565)
                            .centerCrop()
                            .placeholder(R.drawable.gallery_placeholder)
                            .into(holder.thumbnailView);
                } else {
                    Logger.debug("position video  " + position + " no file");
                }

            } else if (mediaItem.getUri() != null) {
                // For photos Picasso reads the item's own file path, and the stored name is not
                // used.
                RequestCreator builder = Picasso.with(context).load(new File(mediaItem.getPath()));
                if (lowMemory) {
                    builder.memoryPolicy(MemoryPolicy.NO_CACHE);
                }

                builder.resize(240, 240)
                        .config(Bitmap.Config.RGB_565)
                        .centerCrop()
                        .placeholder(R.drawable.gallery_placeholder)
                        .into(holder.thumbnailView);
            }
        } else {
            Logger.debug("position  " + position + " no file");
        }
    }

    /**
     * Can run again after shutdown. It builds a new executor and clears stopped. Every executor
     * from the factory shares one static work queue.
     */
    public void initialize() {
        executor = ThumbnailExecutorFactory.createExecutor();

        stopped = false;
    }

    /**
     * Only the first call acts. shutdownNow interrupts running tasks and drops queued ones, whose
     * items are marked not loaded. The cast relies on the executor coming from ThumbnailExecutorFactory.
     */
    public void shutdown() {
        if (!stopped) {
            ((ThreadPoolExecutor) executor).shutdownNow();
            stopped = true;
            // Items whose tasks were dropped start a new one on their next bind.
            for (MediaItem item : items) {
                if (!item.isChecked()) {
                    item.setLoaded(false);
                }
            }
        }
    }

    /**
     * Caches the four views of a row in the convertView tag, so getView does not search for them
     * on every bind.
     */
    private static class GalleryItemHolder {
        View infoBar;

        TextView durationView;
        ImageView thumbnailView;
        View selectedView;
    }

    /**
     * Builds pools with the core and maximum sizes of AsyncTask.THREAD_POOL_EXECUTOR, read through
     * a cast to ThreadPoolExecutor. Idle threads above the core size end after one second. Thread
     * numbers start at 1 and continue across pools, because the counter lives in the shared static
     * factory.
     */
    private static class ThumbnailExecutorFactory {
        private static final ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ImageChooserAsync #" + threadCounter.getAndIncrement());
            }
        };
        /**
         * Unbounded, so a pool never starts threads beyond its core size, and extra tasks wait
         * here.
         */
        private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

        static Executor createExecutor() {
            return new ThreadPoolExecutor(
                    ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCorePoolSize(),
                    ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getMaximumPoolSize(),
                    1, TimeUnit.SECONDS, workQueue, threadFactory);
        }
    }

    /**
     * doInBackground looks up the thumbnail and writes the found URI and name into the item.
     * onPostExecute then runs on the main thread and either draws the result or asks for a
     * refresh.
     */
    private class PhotoThumbnailTask extends AsyncTask<MediaItem, Void, Void> {
        private GalleryItemHolder holder;
        private MediaItem item;

        public PhotoThumbnailTask(GalleryItemHolder holder, MediaItem item) {
            this.holder = holder;
            this.item = item;
        }

        @Override
        protected Void doInBackground(MediaItem... params) {
            // params is not read, and the item comes from the constructor. When neither the
            // thumbnail file nor the item's own file exists, the item's URI and name are left
            // untouched.
            if (item.getType() == MediaItem.MediaType.PHOTOS) {
                Uri thumbUri = queryImageUri(context, item.getId());
                if (thumbUri != null) {
                    String filename = DensityUtils.getPath(context, thumbUri);
                    if (new File(filename).exists()) {
                        item.setUri( thumbUri );
                        item.setName( filename );
                    }
                } else if (item.hasPath()) {
                    File file = new File(item.getPath());
                    if (file.exists()) {
                        item.setUri(Uri.fromFile(file));
                        item.setName(item.getPath());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing loaded and setting checked sends the next bind of this item to
            // showLoadedItem instead of starting another task.
            item.setLoaded(false);
            item.setChecked(true);

            // If the view still shows this item, the result is drawn at once. Otherwise the whole
            // adapter is refreshed, so the item's current row rebinds.
            if ((int)holder.thumbnailView.getTag() == item.getId()) {
                showLoadedItem(holder, item, 0);

                // This point is reached only when the tag equals the item's id, so a tag of 0 here
                // means the id is 0 as well. The adapter is then refreshed too.
                if ((int) holder.thumbnailView.getTag() == 0) {
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }

            item = null;
            holder = null;
        }

        /**
         * Asks MediaStore for the MINI_KIND thumbnail of the image id and builds a URI from the
         * first row's _ID under the thumbnails' external content URI. It returns null when there
         * is no cursor or no row, and closes a cursor that was returned.
         */
        private Uri queryImageUri(Context context, int mediaItemId) {
            String[] projection = { MediaStore.Images.Thumbnails._ID };
            Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                    context.getContentResolver(), mediaItemId, MediaStore.Images.Thumbnails.MINI_KIND, projection);
            Uri thumbUri = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long thumbId = cursor.getLong(0);
                    thumbUri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, String.valueOf(thumbId));
                }

                cursor.close();
            }

            return thumbUri;
        }

    }

    /**
     * Follows the same flow as PhotoThumbnailTask. In addition, when no thumbnail is found on
     * disk, it builds a bitmap from the video file and stores it on the item.
     */
    private class VideoThumbnailTask extends AsyncTask<MediaItem, Void, Void> {
        private GalleryItemHolder holder;
        private MediaItem item;

        public VideoThumbnailTask( GalleryItemHolder holder, MediaItem item) {
            this.holder = holder;
            this.item = item;
        }

        @Override
        protected Void doInBackground(MediaItem... params) {
            // Any exception in the lookups or bitmap creation is logged and swallowed.
            // doInBackground still returns normally, so onPostExecute runs and marks the item
            // checked.
            try {
                if (item.getType() == MediaItem.MediaType.VIDEOS) {
                    Uri thumbUri = queryVideoUri(context, item.getId());
                    if (thumbUri != null) {
                        // Two paths are read from the same URI with the flag set differently.
                        // filePath is tested for existence, and thumbPath is stored as the name
                        // that showLoadedItem hands to Picasso.
                        String thumbPath = DensityUtils.getPath(context, thumbUri, true);
                        String filePath = DensityUtils.getPath(context, thumbUri, false);
                        if ( new File( filePath).exists()) {
                            item.setUri( thumbUri );
                            item.setName( thumbPath );
                        } else if ( new File( item.getPath() ).exists() ) {
                            Bitmap thumbnail = AspectCalc.createVideoThumbnail(item.getPath(), 1);
                            item.setThumbnail(thumbnail);
                        } else {
                            Logger.debug( "do not exist " + thumbPath + " ; " + thumbUri );
                        }
                    } else {
                        // With no thumbnail row, the bitmap is built straight from the video path.
                        Bitmap thumbnail = AspectCalc.createVideoThumbnail(item.getPath(), 1);
                        item.setThumbnail(thumbnail);
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            item.setLoaded(false);
            item.setChecked(true);

            // A stored bitmap marks the item hidden, which sends later binds to the bitmap branch
            // of showLoadedItem instead of Picasso.
            if (item.getThumbnail() != null) {
                item.setHidden(true);
            }

            if ((int)holder.thumbnailView.getTag() == item.getId()) {
                showLoadedItem(holder, item, 0);

                if ((int)holder.thumbnailView.getTag() == 0) {
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetChanged();
            }

            item = null;
            holder = null;
        }

        /**
         * Queries the video thumbnails table for rows whose VIDEO_ID equals the id and builds a
         * URI from the first row's _ID. It returns null when there is no cursor or no row.
         */
        private Uri queryVideoUri(Context context, int mediaItemId) {
            Uri thumbUri = null;
            String[] projection = { MediaStore.Video.Thumbnails._ID };
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Video.Thumbnails.VIDEO_ID + "=" + mediaItemId, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long thumbId = cursor.getLong(0);
                    thumbUri = Uri.withAppendedPath(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, String.valueOf(thumbId));
                }

                cursor.close();
            }

            return thumbUri;
        }

    }

}
