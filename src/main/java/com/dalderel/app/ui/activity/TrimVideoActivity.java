/*
 * Lets the user cut one clip of a project to a shorter range and stores the cut as the clip's new
 * file. onCreate loads the project and clip named by the intent ids, builds the thumbnail strip,
 * embeds a player fragment tied to it and sets the handles to the whole clip; moving a handle
 * pauses the player and seeks it there. Confirming runs an EncoderTrimTask off the UI thread, then
 * repoints the clip, recounts the project and finishes with RESULT_OK. The player is detached
 * while encoding, and a null playerFragment marks that it must be reattached.
 */
package com.dalderel.app.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoFrame;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.adapter.TrimFrameAdapter;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.fragment.VideoPlayerFragment;
import com.dalderel.app.ui.widget.PlayerSeekBarView;
import com.dalderel.app.ui.widget.TrimView;
import com.dalderel.app.video.ErrorHandler;
import com.dalderel.app.video.FrameLoader;
import com.dalderel.app.video.VideoDurationReader;
import com.dalderel.app.video.encoder.BaseEncoder;
import com.dalderel.app.video.encoder.Encoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import unnamed.DensityUtils;
import unnamed.FileUtils;
import unnamed.Logger;

import video.shows.videoshow.video.R;

public class TrimVideoActivity extends BaseFullscreenActivity implements TrimView.TrimViewListener {
	private FrameLoader frameLoader;
	private VideoPlayerFragment playerFragment;
	private PlayerSeekBarView screenshotsBar;
	private ViewGroup rootLayout;
	private VideoClip clip;
	private VideoProject project;
	private TrimView trimView;
	private int startTrim;
	private int endTrim;
	private List<VideoFrame> frames = null;
	private TrimFrameAdapter frameAdapter;

    @Override
    public void finish() {
        try {
            // Runs before super.finish, while isFinishing is still false, so removeFragment's
            // guard lets the removal through; a failure is logged and finishing continues.
            removeFragment(playerFragment);
        } catch (Exception e) {
            Logger.error(e);
        }
        super.finish();
    }

    @Override
    protected void attachPlayer() {
        // A new fragment is built on each attach because detachPlayer removes and drops the old
        // one; seeking from the player and its bar is off, leaving position to the trim handles.
        playerFragment = VideoPlayerFragment.newInstance(project);
        playerFragment.setNotifySeekBar(false);
        playerFragment.setCurrentClip(clip);
        playerFragment.setSeekEnabled(false);

        replaceFragment(R.id.flPlayerContainer, playerFragment);

        screenshotsBar = findViewById(R.id.psTrimScreenshots);
        screenshotsBar.setSeekEnabled(false);
        screenshotsBar.setAdapter(frameAdapter);

        playerFragment.setSeekBar(screenshotsBar);

        // Posted so updateOrientation runs on a later turn of the UI thread, after this setup has
        // returned.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                playerFragment.updateOrientation();
            }
        });
    }

    protected void initFrameLoader() {
        frameLoader = new FrameLoader(this, getWindowManager().getDefaultDisplay());

        // If generation throws SQLException, frames stays null: the loader gets no frames and the
        // adapter is given null.
        int thumbCount = 6;
        try {
            frames = VideoClipManager.generateVideoFrames(clip, thumbCount);
            frameLoader.setFrames(frames);
        } catch (SQLException e) {
            Logger.error(e);
        }

        frameLoader.setFrameListener(new FrameLoader.FrameListener() {
            @Override
            public void onFrameLoaded(VideoFrame frame) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frameAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        frameAdapter = new TrimFrameAdapter();
        frameAdapter.setRotation(clip.getRotateAngle());
        frameAdapter.setFrames(frames);
    }

	private void initTrimView() {
		startTrim = 0;
		// The handles start at the whole clip, 0 to its duration, so confirming without moving
		// them just closes the screen.
		endTrim = clip.getDuration();

		trimView = findViewById(R.id.cvTrimView);
		trimView.setDuration(clip.getDuration());
		trimView.setTrimViewListener(this);
		trimView.setStartTrim(startTrim);
		trimView.setEndTrim(endTrim);
	}

	protected void loadProjectAndClip() {
		// Missing extras default to id 0; a failed query, or a null clip reaching getDuration, is
		// caught and only logged.
		int videoId = getIntent().getIntExtra("video_id", 0);
		int clipId = getIntent().getIntExtra("clip_id", 0);

		try {
			project = getDaoManager().getVideoProjects().queryForId(videoId);

			clip = getDaoManager().getVideoClips().queryForId(clipId);
			Logger.debug("clip duration " + clip.getDuration());
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvMainNext:
				confirmTrim();
				break;

			default:
				super.onClick(v);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_video);
        Logger.trace();

        setTitleResource(R.string.trim_clip);

        rootLayout = findViewById(R.id.rootView);

        // Order matters: the clip is needed by everything after this, and initFrameLoader creates
        // frameAdapter, which attachPlayer hands to the strip.
        loadProjectAndClip();

        initFrameLoader();
        attachPlayer();
        initTrimView();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.debug("on destroy");
		if (frameLoader != null) {
			frameLoader.release();
			frameLoader = null;
		}
	}

	@Override
	public void onEndTrimChanged(int endTrimTime) {
		// Only acts while a player is attached: playback is paused, then the fragment's seek frame
		// and the player both move to the end handle's time.
		if (playerFragment != null) {
			if (playerFragment.getPlayer().isPlaying()) {
				playerFragment.pausePlayer();
			}
			playerFragment.setSeekFrame(endTrimTime);

			playerFragment.getPlayer().seekTo(endTrimTime);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("on pause");
		if (frameLoader != null) {
			frameLoader.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("on resume");
		if (frameLoader != null) {
			frameLoader.resume();
		}
	}

	@Override
	public void onStartTrimChanged(int startTrimTime) {
		if (playerFragment != null) {
			if (playerFragment.getPlayer().isPlaying()) {
				playerFragment.pausePlayer();
			}

			Logger.info("Start time " + startTrimTime);
			playerFragment.setSeekPosition(startTrimTime);
			playerFragment.getPlayer().seekTo(startTrimTime);
			Logger.debug("seek to " + startTrimTime + "; time returned " + playerFragment.getPlayer().getCurrentPosition());
		}
	}

	public void showTooShortDialog() {
		AlertDialogs.showAlertWithResIds(this, R.string.video_is_too_short, R.string.video_can_not_be_less_than_1_second, null);
	}

	@Override
	public void onTrimChanged(int startTrimTime, int endTrimTime, boolean hasChanged) {
	}

	@Override
	public void onTrimFinished() {
	}


    /**
     * Traced for a 10000 ms clip: handles at 2000 and 2800 give 800, under 1000, so the too-short
     * dialog shows; 0 and 10000 leave the clip whole and just close; 2000 and 8000 start the trim,
     * first asking yes or no when free space is below the clip's size estimate, where only the
     * positive button proceeds.
     */
    private void confirmTrim() {
        startTrim = trimView.getStartTrim();
        endTrim = trimView.getEndTrim();

        if (playerFragment != null) {
            playerFragment.pausePlayer();
        }

        if (endTrim - startTrim < 1000) { // check that video is longer than 1
            // second
            Logger.debug("start time " + startTrim + "; end time " + endTrim);
            showTooShortDialog();
        } else if (startTrim == 0 && endTrim >= clip.getDuration()) {
            Logger.debug("just close screen");
            finish();
        } else {
            if (DensityUtils.getFreeSpaceMb() < clip.calculateFilesizeInMb()) {
                AlertDialogs.showYesNoDialog(this, R.string.app_name, R.string.project_no_space, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startTrimTask();
                        }
                    }
                });
            } else {
                startTrimTask();
            }
        }
    }

	public void startTrimTask() {
		new EncoderTrimTask().execute();
	}

	/**
	 * onPreExecute shows a cancellable progress dialog and detaches the player, doInBackground
	 * runs the cut on a worker thread, and onPostExecute applies the result on the UI thread;
	 * after a cancel AsyncTask calls onCancelled instead of onPostExecute. Subclasses only provide
	 * runTrim.
	 */
	protected abstract class TrimTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDialog;
		private String outputPath;
		private Exception error;

		@Override
		protected String doInBackground(Void... params) {
			String sourcePath = clip.getFile();

			FileUtils.prepareDirectory(1);

			outputPath = FileUtils.createOutputPath(1);
			logFfmpegCommand(sourcePath, outputPath);

			if (endTrim == 0) {
				endTrim = playerFragment.getPlayer().getDuration();
			}

			try {
				// Bounds of 1500 and 4200 ms reach runTrim as 1.5 and 4.2 seconds.
				runTrim(sourcePath, outputPath, startTrim / 1000.0, endTrim / 1000.0);
			} catch (Exception e) {
				// The failure is kept for onTrimFinished, which then shows it; the path is still
				// returned.
				error = e;
				Logger.debug(e);
				FileUtils.deleteFile(outputPath);
			}

			return outputPath;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Logger.debug("delete cancelled task");
			// Runs on the UI thread after cancel: the partly written output is removed and the
			// player detached in onPreExecute is brought back.
			FileUtils.deleteFile(outputPath);

			if (playerFragment == null) {
				attachPlayer();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			onTrimFinished(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TrimVideoActivity.this);
			// Back can cancel the dialog but a touch outside can't; the Cancel button and back
			// both end in onCancel, which stops the task.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getString(R.string.trim_video));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelTrim();
				}
			});

			try {
				progressDialog.show();
			} catch (Exception e) {
				Logger.error(e);
			}

			// The player stays removed for the encode; onCancelled or the error branch reattaches
			// it, and a successful trim finishes the screen instead.
			detachPlayer();
		}

		public ProgressDialog getProgressDialog() {
			return progressDialog;
		}

		protected void onTrimFinished(String result) {
			// A result arriving after destruction is dropped, database update included.
			if (!isDestroyed()) {
				// stop timer loading
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// Add file to database
				try {
					applyTrimResult(result);
				} catch (Exception e) {
					error = e;
					Logger.debug(e);
					FileUtils.deleteFile(outputPath);
				}

				if (error != null) {
					ErrorHandler.showError(TrimVideoActivity.this, error);
					if (playerFragment == null) {
						attachPlayer();
					}
				} else {
					Logger.debug("finish trim");

					// applyTrimResult has already pointed the clip at the new output, so this
					// scans the trimmed file.
					MediaScannerConnection.scanFile(TrimVideoActivity.this, new String[] { clip.getFile() }, null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Logger.info("File saved " + path);
						}
					});

					setResult(RESULT_OK);
					finish();
				}
			}
		}

		/**
		 * The cut's start and end arrive in seconds.
		 */
		protected abstract void runTrim(String sourcePath, String destPath, double startSeconds, double endSeconds) throws Exception;

		public void cancelTrim() {
			cancel(true);
		}

		/**
		 * Only logs an equivalent command line, with start and length taken from the millisecond
		 * bounds; nothing runs here. With an end of 0 the -t length is left out.
		 */
		private void logFfmpegCommand(String sourcePath, String fileName) {
			String startText = String.format(Locale.US, "%d.%01d", startTrim / 1000, startTrim % 1000);
			String durationText = String.format(Locale.US, "%d.%01d", (endTrim - startTrim) / 1000, (endTrim - startTrim) % 1000);

			String[] cmd = { "-i", sourcePath, "-ss", startText, "-vcodec", "copy", "-acodec", "copy", fileName };
			if (endTrim != 0) {
				cmd = new String[] { "-i", sourcePath, "-ss", startText, "-t", durationText, "-vcodec", "copy", "-acodec", "copy", fileName };
			}

			StringBuilder cmdStringBuilder = new StringBuilder();
			boolean isNotFirst = false;
			for (String commandPart : cmd) {
				if (isNotFirst) {
					cmdStringBuilder.append(" ");
				}
				cmdStringBuilder.append(commandPart);
				isNotFirst = true;
			}

			Logger.debug(cmdStringBuilder.toString());
		}

		private void applyTrimResult(String result) throws SQLException, IOException {
			if (!new File(result).exists()) {
				throw new FileNotFoundException("Output file doesn't exist.");
			}
			Logger.debug("trim time " + startTrim + " - " + endTrim);

			// the old video clip is removed once the clip and the project point at the new one
			String oldFile = clip.isServiceFile() && project.canDeleteFile(clip) ? clip.getFile() : null;

			try {
				project.deleteClipFramesIfNotUsed(clip);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// Removes the old duration while clip.getDuration still returns it, before the value
			// read from the output file replaces it.
			project.decreaseDuration(clip.getDuration());
			// set new duration
			int duration = VideoDurationReader.readDuration(result);
			clip.setDuration(duration);
			Logger.debug("new video clip duration " + duration);
			clip.setFile(result);
			clip.setServiceFile(true);
			// The old picture is dropped and frames are generated again from the new file before
			// update persists the clip.
			clip.setPicture(null);

			VideoClipManager.generateVideoFrames(clip);
			Logger.debug("clip frames " + clip.getVideoFrames().size());

			clip.update();

			// update duration, from the clips as they are stored now
			project.refresh();
			project.recountVideoDurationAndFrames();
			if (oldFile != null) {
				new File(oldFile).delete();
			}

			Logger.debug("dif " + duration + " project duration " + project.getDuration());
		}
	}

	protected class EncoderTrimTask extends TrimTask {
		/**
		 * Set on the worker thread in runTrim and read by cancelTrim on the UI thread; a cancel
		 * before runTrim starts finds it null and just cancels the task.
		 */
		Encoder encoder;

		@Override
		protected void runTrim(String sourcePath, String destPath, double startSeconds, double endSeconds) throws Exception {
			encoder = new Encoder();
			encoder.setInputPath(sourcePath);
			encoder.setOutputPath(destPath);
			encoder.setStartTime(startSeconds);
			encoder.setProgressListener(new BaseEncoder.EncoderProgressListener() {
				@Override
				public void onProgress(int progress) {
					if (getProgressDialog() != null) {
						getProgressDialog().setProgress(progress);
					}
				}
			});
			encoder.setEndTime(endSeconds);
			encoder.encode();
		}

		@Override
		public void cancelTrim() {
			if (encoder != null) {
				encoder.cancel(true);
			}
			super.cancelTrim();
		}
	}

    @Override
    protected void detachPlayer() {
        try {
            removeFragment(playerFragment);
            playerFragment = null;
        } catch (Exception e) {
            Logger.error(e);
        }
    }

}
