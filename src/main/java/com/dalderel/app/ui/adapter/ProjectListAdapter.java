/*
 * Shows stored video projects in a list backed by an ORMLite cursor, mapping each row to a
 * VideoProject and filling in its title, duration, date and thumbnail. One project can be
 * selected. Its row shows the action buttons and gets a TextureView. When that view's surface
 * becomes available, one shared MediaPlayer plays the project's first clip muted and looping. The
 * selected project, the container holding the preview, the player and its timer are shared across
 * all rows. For that reason, changing the selection, pressing play or edit, or calling reset
 * unloads the player and empties that container before anything else happens. The action buttons
 * report to a ProjectActionListener, always passing the selected project rather than the row's
 * project.
 */
package com.dalderel.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.extras.OrmliteCursorAdapter;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AspectCalc;
import unnamed.AsyncRunner;
import unnamed.BackgroundTask;
import unnamed.ThumbnailCache;
import unnamed.Clock;
import unnamed.Logger;
import unnamed.ThemeAnimator;
import unnamed.ThumbnailLoader;

import video.shows.videoshow.video.R;

public class ProjectListAdapter extends OrmliteCursorAdapter {

	public interface ProjectActionListener {
		void onPlay(VideoProject p);

		void onEdit(VideoProject p);

		void onDelete(VideoProject p);

		void onTitle(VideoProject p);

		void onShare(VideoProject p);
	}

	private ThumbnailCache bitmapCache;

	private VideoProject project;

	private Context context;

	private ProjectActionListener actionListener;

	private View.OnClickListener actionClickListener;

	private TextureView.SurfaceTextureListener surfaceListener;

	private FrameLayout videoContainer;

	private MediaPlayer mediaPlayer;

	private Timer timer;

	public ProjectListAdapter(Context context) {
		super(context, null);
		this.context = context;
		initialize();
	}

	@Override
	public void bindView(View view, Context context, Object item) {
		bindProject(view, context, (VideoProject) item);
	}

	@Override
	public Object getItem(int position) {
		return getProject(position);
	}

	/**
	 * Binds one recycled row. The screenshot's tag is set to the project id so that a thumbnail
	 * finished in the background can check whether the view still shows the same project before
	 * filling it.
	 */
	public void bindProject(View view, Context context, final VideoProject p) {
		TextView title = view.findViewById(R.id.tvProjectTitle);
		title.setText(p.getTitle());

		TextView duration = view
				.findViewById(R.id.tvProjectDuration);
		duration.setText(p.getDurationAsHumanReadable());

		TextView date = view.findViewById(R.id.tvProjectDate);
		if (p.getDate() != null) {
			date.setText(Clock.formatDate(p.getDate()));
		} else {
			date.setText("");
		}

		final ImageView screenshot = view
				.findViewById(R.id.ivProjectScreenshot);
		// The image, tag and rotation are all reset here because a recycled row may still carry
		// another project's values.
		screenshot.setImageBitmap(null);
		screenshot.setTag(p.getId());
		screenshot.setRotation(0);

		Logger.debug("thumbnail path " + p.getThumbnailPath());
		if (p.hasThumbnailPath()) {
			// On a cache miss the default picture is shown first. If the thumbnail file is
			// missing, it is rebuilt and saved in the background; otherwise it is loaded from
			// disk.
			Bitmap bmp = bitmapCache.get(p.getThumbnailPath());
			if (p.hasClips()) {
				// The thumbnail is turned to match the first clip's rotation angle.
				screenshot.setRotation(p.getClipByIndex(0).getRotateAngle());
			}
			if (bmp != null) {
				screenshot.setImageBitmap(bmp);
			} else {
				screenshot.setImageResource(R.drawable.project_default_picture);
				if (!p.existsThumbnailPath()) {
					AsyncRunner.execute(new BackgroundTask<Boolean>() {
						@Override
						public Boolean doInBackground() throws Exception {
							p.updateThumbnail();
							p.update();
							// The result is never read; onPostExecute only checks the thumbnail
							// file and the view tag.
							return null;
						}

						@Override
						public void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							// the view may have been recycled for another project meanwhile
							if (p.existsThumbnailPath()) {
								if ((Integer) screenshot.getTag() == p.getId()) {
									ThumbnailLoader.load(p.getId(), new File(p.getThumbnailPath()), screenshot);
								}
							}
						}

					});
				} else {
					ThumbnailLoader.load(p.getId(), new File(p.getThumbnailPath()), screenshot);
				}
			}
		} else {
			// With no thumbnail path, a project that starts with a transition clip shows that
			// transition's colour instead of a picture.
			if (p.hasClips() && p.getClipByIndex(0).isTransition()) {
				screenshot.setImageBitmap(null);
				screenshot.setBackgroundColor(ThemeAnimator.getTransitionColor(p.getClipByIndex(0)));
			} else {
				screenshot.setImageResource(R.drawable.project_default_picture);
			}
		}

		View videoActions = view.findViewById(R.id.llProjectionActions);
		ImageButton playBtn = view
				.findViewById(R.id.ivProjectActionPlay);
		View selectedMark = view
				.findViewById(R.id.ivProjectSelectedItem);
		FrameLayout container = view.findViewById(R.id.flVideo);
		// Projects are compared by id, so a freshly mapped instance of the selected project still
		// matches.
		if (project != null && p.getId() == project.getId()) {
			selectedMark.setBackgroundResource(R.drawable.select_projects);
			playBtn.setVisibility(View.VISIBLE);
			videoActions.setVisibility(View.VISIBLE);

			// The container of the most recently bound selected row is remembered. The player,
			// getFrameBitmap and clearVideoContainer all act on this container.
			videoContainer = container;
			// A TextureView is added only to an empty container, so binding the same row again
			// does not add a second preview. Playback starts later, from surfaceListener.
			if (videoContainer.getChildCount() == 0 && project.hasClips()) {
				final View videoView = LayoutInflater.from(this.context)
						.inflate(R.layout.partial_videoview, null);
				TextureView textureView = (TextureView) videoView;
				textureView.setSurfaceTextureListener(surfaceListener);
				container.addView(videoView);
			}
		} else {
			// A row that holds a preview but now shows another project loses it. If it is still
			// the remembered preview, the shared player stops first; otherwise the selected
			// project's preview is already in another row and keeps playing.
			if (container.getChildCount() > 0) {
				if (container == videoContainer) {
					unloadVideo();
					clearVideoContainer();
				} else {
					container.removeAllViews();
				}
			}
			selectedMark.setBackgroundResource(0);
			playBtn.setVisibility(View.GONE);
			videoActions.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the preview's current frame, or null when no preview view is present.
	 */
	public Bitmap getFrameBitmap() {
		Bitmap bmp = null;
		if (videoContainer != null && videoContainer.getChildCount() > 0) {
			TextureView view = (TextureView) videoContainer.getChildAt(0);
			bmp = view.getBitmap();
		}
		return bmp;
	}

	public FrameLayout getVideoContainer() {
		return videoContainer;
	}

	/**
	 * Plays the first clip only if its file exists. The player is reset first so it can be reused.
	 * Volume is zero, looping is on, and preparation is asynchronous. Any exception is logged and
	 * leaves the preview blank.
	 */
	private void loadVideo(SurfaceTexture surface) {
		Logger.debug("load video");
		try {
			if (project.getClipByIndex(0).isVideoFileExist()) {
				Surface s = new Surface(surface);
				mediaPlayer.reset();
				mediaPlayer.setVolume(0, 0);
				mediaPlayer.setDataSource(project.getClipByIndex(0).getFile());
				mediaPlayer.setSurface(s);
				mediaPlayer.setLooping(true);
				// Restarts playback after the seekTo(0) issued by scheduleAutoStop.
				mediaPlayer
						.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
							@Override
							public void onSeekComplete(MediaPlayer mp) {
								mediaPlayer.start();
							}
						});

				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mediaPlayer.start();
								// A clip longer than 6000 ms is cut short. For example, an 8000 ms
								// clip pauses after 5 s, seeks to 0 and plays again. A 4000 ms
								// clip simply loops.
								if (mediaPlayer.getDuration() > 6000) {
									scheduleAutoStop();
								}
							}
						});
				mediaPlayer.prepareAsync();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// Rewinds the preview to the start every five seconds while it plays.
	private void scheduleAutoStop() {
		// Cancelling the old timer first keeps only one rewind pending. The task runs on the
		// Timer's own thread, not the UI thread.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					mediaPlayer.seekTo(0);

					// The chain continues only while the player is playing; once playback stops,
					// no new rewind is scheduled.
					scheduleAutoStop();
				}
			}
		}, 5000);
	}

	/**
	 * Cancels any pending rewind, then stops and resets the player. The player object is kept so
	 * the next loadVideo can reuse it.
	 */
	public void unloadVideo() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.reset();
		Logger.debug("unload video");
	}

	/**
	 * Maps the cursor row at this position through the adapter's query. Any failure is logged and
	 * null is returned.
	 */
	public VideoProject getProject(int position) {
		VideoProject videoProject = null;
		try {
			Cursor cursor = (Cursor) super.getItem(position);
			videoProject = (VideoProject) getQuery().mapRow(
					new AndroidDatabaseResults(cursor, null));
		} catch (Exception e) {
			Logger.error(e);
		}
		return videoProject;
	}

	/**
	 * After the cursor changes, replaces the selected project with the freshly mapped instance
	 * that has the same id. If no row matches, the selection is cleared.
	 */
	public void refreshSelection() {
		boolean wasSelected = false;
		if (this.project != null) {
			for (int i = 0; i < getCount(); i++) {
				VideoProject project = getProject(i);
				if (project.getId() == this.project.getId()) {
					this.project = project;
					wasSelected = true;
					break;
				}
			}
		}
		if (!wasSelected) {
			this.project = null;
		}
	}

	public void reset() {
		unloadVideo();
		clearVideoContainer();
	}

	public VideoProject getSelectedProject() {
		return project;
	}

	/**
	 * Creates the shared player and the two listeners once. Every row reuses them.
	 */
	private void initialize() {
		bitmapCache = ThumbnailCache.getInstance();
		mediaPlayer = new MediaPlayer();
		actionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (actionListener != null) {
					switch (view.getId()) {
					case R.id.ivProjectActionPlay:
						// Play and edit release the preview before handing the project over.
						// Delete, title and share leave it running.
						unloadVideo();
						clearVideoContainer();
						actionListener.onPlay(getSelectedProject());
						break;
					case R.id.ivProjectActionEdit:
						unloadVideo();
						clearVideoContainer();
						actionListener.onEdit(getSelectedProject());
						break;
					case R.id.ivProjectActionDelete:
						actionListener.onDelete(getSelectedProject());
						break;
					case R.id.ivProjectActionTitle:
						actionListener.onTitle(getSelectedProject());
						break;
					case R.id.ivProjectActionShare:
						actionListener.onShare(getSelectedProject());
						break;
					default:
						break;
					}
				}
			}
		};
		surfaceListener = new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				Logger.debug("texture destroyed");
				unloadVideo();
				return false;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {
				// The view is stretched on one axis by the ratio of the two computed scale values,
				// and the other axis stays at 1. For example, values 2 and 1 give scaleX 2 and
				// scaleY 1.
				if (project != null) {
					VideoClip clip = project.getClipByIndex(0);
					TextureView view = (TextureView) videoContainer
							.getChildAt(0);
					if (view != null) {
						view.setRotation(clip.getRotateAngle());
						float[] scale = AspectCalc.calculate(
								clip.getVideoWidth(),
								clip.getVideoHeight(), width, height);

						if (scale[0] > scale[1]) {
							view.setScaleX(scale[0] / scale[1]);
							view.setScaleY(1);
						} else {
							view.setScaleX(1);
							view.setScaleY(scale[1] / scale[0]);
						}

						loadVideo(surface);
					}
				}
			}
		};
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View videoItem = inflater.inflate(R.layout.adapter_project_item,
				parent, false);

		videoItem.findViewById(R.id.ivProjectActionPlay).setOnClickListener(
				actionClickListener);
		videoItem.findViewById(R.id.ivProjectActionTitle).setOnClickListener(
				actionClickListener);
		videoItem.findViewById(R.id.ivProjectActionDelete).setOnClickListener(
				actionClickListener);
		videoItem.findViewById(R.id.ivProjectActionEdit).setOnClickListener(
				actionClickListener);
		videoItem.findViewById(R.id.ivProjectActionShare).setOnClickListener(
				actionClickListener);

		return videoItem;
	}

	public void setActionListener(ProjectActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Acts only when the id changes or either project is null. It stops the preview, stores the
	 * new project and invalidates the list so every row rebinds with the new selection.
	 */
	public void setProject(VideoProject project) {
		if (project == null || this.project == null
				|| this.project.getId() != project.getId()) {
			unloadVideo();
			clearVideoContainer();
			this.project = project;
			notifyDataSetInvalidated();
		}
	}

	/**
	 * Removes the preview view but keeps the reference to the container.
	 */
	private void clearVideoContainer() {
		Logger.debug("destroy view");
		if (videoContainer != null) {
			videoContainer.removeAllViews();
		}
	}

}
