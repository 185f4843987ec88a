/*
 * Screen for framing a picture, with a video preview, before it is saved. onCreate chooses a
 * layout and a crop mode from the intent extras and hands the remaining extras to that mode, which
 * then calls back into the public methods here to set up the crop view, colors, headers and the
 * final result. A TouchImageView holds zoom and position, ScrollListener turns its scroll center
 * into offsets, and onNextClicked passes zoom and offsets back to the mode. The fit buttons switch
 * between the still image and a TextureView preview scaled to the same zoom. The player is created
 * once the texture surface exists and is released in finish.
 */
package com.dalderel.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.adapter.ClipColorsAdapter;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.widget.TouchImageView;

import unnamed.BackgroundCropMode;
import unnamed.CropModeBase;
import unnamed.DensityUtils;
import unnamed.DialogLayoutFactory;
import unnamed.Logger;
import unnamed.SocialCropMode;
import unnamed.SubtitleResources;
import unnamed.AspectCalc;
import unnamed.CropImageLoader;
import unnamed.VideoPlayer;

import video.shows.videoshow.video.R;

public class CropVideoActivity extends BaseActivity {

    /**
     * The generated binder fills these after setContentView; only the root and crop views are
     * required, so the others may be null for a layout without them.
     */
    @BindView(R.id.rootView)
    ViewGroup mRootView;

    @BindView(R.id.vCropView)
    TouchImageView mCropView;

    @BindView(R.id.rvLetterBox)
    RecyclerView mLetterboxRecyclerView;

    @BindView(R.id.flCropVideoLayout)
    View mVideoLayout;

    @BindView(R.id.textureViewCropVideo)
    TextureView mVideoView;

    @BindView(R.id.buttonCropPlay)
    View mPlayButton;

    @BindView(R.id.llCropVideoTopAd)
    ViewGroup mTopAdLayout;

    private float zoomScale;
    /**
     * Crop offsets in the range -1..1, either restored through setupCropView or recomputed on each
     * move.
     */
    private float offsetX, offsetY;

    private VideoPlayer player;
    private ProgressDialog progressDialog;

    /**
     * Last scroll center seen, used to tell a real move from a repeated onMove and refreshed when
     * the video transform is applied.
     */
    private float scrollX, scrollY;
    /**
     * Video width and height, set only by showShareCrop; updateVideoTransform reads both entries,
     * so fit to width needs it set first.
     */
    private int[] videoSize;
    /**
     * Remembered so the next fit choice can deactivate the previous button.
     */
    private View selectedFitButton;

    private CropModeBase cropMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra falls back to type 1, which selects the background layout and mode
        // below.
        int cropType = getIntent().getIntExtra("crop_page_type", 1);
        int shareType = getIntent().getIntExtra("share_type", 0);
        int videoId = getIntent().getIntExtra("video_id", 0);
        int clipId = getIntent().getIntExtra("clip_id", -1);
        String filesource = getIntent().getStringExtra("filesource");

        if (cropType == 1) {
            setContentView(R.layout.activity_crop_video);
            cropMode = new BackgroundCropMode(this);
        } else {
            setContentView(R.layout.activity_crop_to_share_video);
            cropMode = new SocialCropMode(this);
        }

        // Binding has to follow setContentView because the lookups search the inflated layout; the
        // mode loads after it so its callbacks find the views.
        ButterKnife.bind(this);
        Logger.trace();

        setTitleResource(R.string.page_crop_video);

        cropMode.load(cropType, shareType, videoId, clipId, filesource);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The mode is reset on every resume, including the first one right after onCreate.
        cropMode.onReset();
    }

    @Override
    public void finish() {
        // Releasing here frees the player however the screen closes, through finishOk or
        // returnResult.
        if (player != null)
            player.release();
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvMainNext:
                onNextClicked();
                break;
            // Hiding the play button and making the crop image fully transparent leaves the
            // playing video visible in its place.
            case R.id.buttonCropPlay:
                if (player != null) {
                    player.start();
                    mPlayButton.setVisibility(View.GONE);
                    mCropView.setAlpha(0f);
                }
                break;

            default:
                super.onClick(v);
        }
    }

    public void onReady() {

    }

    /**
     * Also sets up the horizontal letterbox list, so this has to run before setColors gives that
     * list an adapter.
     */
    public void setOrientationText(String label) {
        TextView header = findViewById(R.id.tvCropVideoOrientationText);
        header.setText(getString(R.string.crop_video_orientation_text, label));
        setupLetterboxRecycler();
    }

    /**
     * Keeps the video size for updateVideoTransform and attaches the player to the texture once
     * its surface becomes available.
     */
    public void showShareCrop(String label, String filesource, int[] videoSize) {
        this.videoSize = videoSize;

        setupVideoTexture(filesource);

        setTitleText(getString(R.string.crop, label));
        TextView header = findViewById(R.id.llCropVideoHeader);
        header.setText(getString(R.string.crop_video_header_share_text, label));
    }

    public void clearCropState() {
    }

    /**
     * Each color picked in the adapter goes to the crop mode, which decides what to do with it;
     * nothing happens when the layout has no letterbox list.
     */
    public void setColors(SubtitleResources.SubtitleColors subtitleColors) {
        ClipColorsAdapter clipColorsAdapter = new ClipColorsAdapter(subtitleColors, new ClipColorsAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                cropMode.onColorSelected(color);
            }
        });
        if (mLetterboxRecyclerView != null)
            mLetterboxRecyclerView.setAdapter(clipColorsAdapter);
    }

    public void setBackgroundColor(int color) {
        mCropView.setBackgroundColor(color);
    }

    /**
     * The same index serves as the scroll position and the adapter's selection, and the cast
     * expects the adapter that setColors installed.
     */
    public void setSelectedColor(int selectedColor) {
        if (mLetterboxRecyclerView != null) {
            mLetterboxRecyclerView.scrollToPosition(selectedColor);
            ClipColorsAdapter adapter = (ClipColorsAdapter) mLetterboxRecyclerView.getAdapter();
            adapter.setSelectedPosition(selectedColor);
        }
    }

    private void setupLetterboxRecycler() {
        if (mLetterboxRecyclerView != null) {
            mLetterboxRecyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            mLetterboxRecyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * Kept invisible until its size is set, so the picture never shows at the wrong frame; a
     * failed image load shows a message but zoom limits and the listener are still applied.
     */
    public void setupCropView(final String filesource,
                              final VideoSettings.Orientation orientation,
                              final boolean fitWidth,
                              float cropMinZoom,
                              float cropMaxZoom,
                              int letterboxColor,
                              float cropScale,
                              float offsetX,
                              float offsetY) {

        mCropView.setVisibility(View.INVISIBLE);

        boolean success = CropImageLoader.loadImage(filesource, mCropView, letterboxColor);
        if (!success) {
            DialogLayoutFactory.showMessage(this, R.string.error_crop_image_creation);
        }

        mCropView.setMinZoom(cropMinZoom);
        mCropView.setMaxZoom(cropMaxZoom);

        if (fitWidth) {
            mCropView.resetZoom();
        } else {
            // offsetStart and offsetEnd undo ScrollListener's mapping: an offsetX of 0.2 gives 0.5
            // - 0.1 = 0.4, and an offsetY of 0.2 gives 0.5 + 0.1 = 0.6.
            mCropView.setZoom(cropScale, offsetStart(offsetX), offsetEnd(offsetY));
            // Next keeps the restored position until the picture is moved.
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        mCropView.setOnTouchImageViewListener(new ScrollListener());

        // Posting runs after the current layout pass; in fit mode the view stays hidden here and
        // is shown by the layout listener below instead.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                layoutCropViews(fitWidth, orientation);
                if (!fitWidth)
                    mCropView.setVisibility(View.VISIBLE);
            }
        });

        if (fitWidth) {
            // This listener is never removed, so every later layout change of the crop view
            // selects fit to width again and shows the view.
            mCropView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    onClickFitButton(findViewById(R.id.buttonCropFitToWidth));
                    mCropView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The extra keys match the ones onCreate reads, so the caller gets back the page type, video
     * id and file.
     */
    public void returnResult(int cropPageType, int videoId, String filesource) {
        Intent result = new Intent();
        result.putExtra("crop_page_type", cropPageType);
        result.putExtra("video_id", videoId);
        result.putExtra("filesource", filesource);

        setResult(RESULT_OK, result);

        Logger.debug("project title " + videoId);

        finish();
    }

    /**
     * Any zoom change hides the video; a zoom of 1 or less marks the original button, anything
     * larger marks custom.
     */
    public void onZoomChanged(float zoom) {
        setVideoVisible(false);
        if (zoom <= 1.0f) {
            onClickFitButton(findViewById(R.id.buttonCropFitOriginal));
        } else {
            onClickFitButton(findViewById(R.id.buttonCropFitCustom));
        }
    }

    public void showProcessing(boolean processing) {
        if (processing) {
            // Dismissing is skipped once the activity is destroyed, and also if no dialog was
            // shown.
            progressDialog = AlertDialogs.showProgressDialog(this, R.string.settings_processing_photos_message);
        } else if (progressDialog != null && !isDestroyed()) {
            progressDialog.dismiss();
        }
    }

    private void setupVideoTexture(final String filesource) {
        if (mVideoView != null) {
            mVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return false;
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // The player is built only when the texture's surface exists, since it needs
                    // that surface for output.
                    preparePlayer(surface, filesource);
                }
            });
        }
    }

    private void preparePlayer(SurfaceTexture surface, String filesource) {
        // A surface that comes back after the screen returns gets a new player; the old one goes.
        if (player != null)
            player.release();
        player = new VideoPlayer();

        player.setSurface(new Surface(surface));

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starting and pausing at once leaves a prepared player paused at the beginning,
                // so play later resumes from there.
                player.seekTo(0);
                player.start();
                player.pause();
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of playback the video rewinds and the play button comes back.
                player.seekTo(0);
                mPlayButton.setVisibility(View.VISIBLE);
            }
        });

        setDataSourceAndPrepare(filesource);
    }

    /**
     * Prepares synchronously on the calling thread; a failure is only logged and leaves the player
     * unprepared.
     */
    private void setDataSourceAndPrepare(String file) {
        try {
            player.reset();
            player.setDataSource(file);
            player.prepare();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Calls seekTo on the player without a null check, so callers must already hold a player, as
     * setVideoVisible does.
     */
    private void resetPlayer() {
        pausePlayer();
        player.seekTo(0);
    }

    private void pausePlayer() {
        if (player != null) {
            player.pause();
            mPlayButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the tapped button active: fit to width shows the video, original brings a zoom above 1
     * back to 1, and custom only hides the video.
     */
    public void onClickFitButton(View view) {
        if (selectedFitButton != null) {
            selectedFitButton.setActivated(false);
        }
        view.setActivated(true);

        switch (view.getId()) {
            case R.id.buttonCropFitToWidth:
                fitToWidth();
                break;
            case R.id.buttonCropFitOriginal:
                setVideoVisible(false);

                if (mCropView.getCurrentZoom() > 1f) {
                    mCropView.setZoom(1f);
                }
                break;
            case R.id.buttonCropFitCustom:
                setVideoVisible(false);

                break;
            default:
                break;
        }

        selectedFitButton = view;
    }

    private void fitToWidth() {
        mCropView.fitImageToWidth();
        setVideoVisible(true);
    }

    /**
     * Showing fades the image out and applies the video transform after layout gives the views
     * their sizes; hiding pauses and, if the video was on screen, rewinds it before the image
     * returns.
     */
    private void setVideoVisible(boolean visible) {
        if (visible) {
            mCropView.setAlpha(0f);
            mVideoLayout.setVisibility(View.VISIBLE);
            mPlayButton.setVisibility(View.VISIBLE);

            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    updateVideoTransform();
                }
            });
        } else {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                }
                if (mVideoLayout.getVisibility() == View.VISIBLE) {
                    resetPlayer();
                }
            }
            mVideoLayout.setVisibility(View.GONE);
            mCropView.setAlpha(1f);
        }
    }

    /**
     * The aspect scale from AspectCalc is multiplied by the image's zoom so the video covers the
     * same area; storing the scroll center means the next onMove at this position counts as no
     * movement.
     */
    private void updateVideoTransform() {
        float[] textureScale = AspectCalc.calculate(videoSize[0], videoSize[1], mVideoView.getWidth(), mVideoView.getHeight());
        mVideoView.setScaleX(textureScale[0] * mCropView.getCurrentZoom());
        mVideoView.setScaleY(textureScale[1] * mCropView.getCurrentZoom());

        PointF position = mCropView.getScrollPosition();
        scrollX = position.x;
        scrollY = position.y;
    }

    /**
     * With a 1080-pixel-wide window and a 40-pixel margin, widthMax is 1000 and heightMax is 562;
     * a landscape crop then gets 1000x562 and a portrait crop 562x1000.
     */
    private void layoutCropViews(boolean fitWidth, VideoSettings.Orientation orientation) {
        int horizontalMargins = getResources().getDimensionPixelSize(R.dimen.crop_view_horizontal_margin);

        Point windowSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(windowSize);

        int widthMax = windowSize.x - horizontalMargins * 2;
        int heightMax = (int) (widthMax / (16f / 9f));

        // Square frame unless a non-square orientation is cropped without fitting to width
        int width = widthMax, height = widthMax;
        if (!fitWidth && orientation != VideoSettings.Orientation.SQUARE) {
            width = orientation == VideoSettings.Orientation.LANDSCAPE ? widthMax : heightMax;
            height = orientation == VideoSettings.Orientation.LANDSCAPE ? heightMax : widthMax;
        }

        View cropBorder = findViewById(R.id.ivCropFrame);
        if (orientation == VideoSettings.Orientation.PORTRAIT) {
            // For portrait the frame is laid out as landscape and rotated a quarter turn, which
            // makes it appear 562 wide and 1000 tall.
            cropBorder.setRotation(90f);
            cropBorder.getLayoutParams().width = height;
            cropBorder.getLayoutParams().height = width;
        } else {
            cropBorder.getLayoutParams().width = width;
            cropBorder.getLayoutParams().height = height;
        }

        // Both views are shrunk by this border in each dimension so they sit inside the frame.
        int border = DensityUtils.dpToPx(5.0f);

        mCropView.getLayoutParams().width = width - border;
        mCropView.getLayoutParams().height = height - border;

        // The video view is resized only in fit mode, which is the only mode that shows the video.
        if (fitWidth) {
            mVideoView.getLayoutParams().width = width - border;
            mVideoView.getLayoutParams().height = height - border;
        }
    }

    private void onNextClicked() {
        pausePlayer();
        zoomScale = mCropView.getCurrentZoom();
        // The offsets are the last values set by ScrollListener, or the restored ones if the
        // image was never moved.
        cropMode.saveCrop(zoomScale, offsetX, offsetY, this, getAppSettings().getVideoSettings());
    }

    /**
     * Maps an offset in -1..1 to a position around the 0.5 center; offsetEnd mirrors it in the
     * other direction.
     */
    private float offsetStart(float cropSize) {
        return 0.5f - (cropSize / 2);
    }

    private float offsetEnd(float cropSize) {
        return 0.5f + (cropSize / 2);
    }

    /**
     * Recomputes zoom and offsets only when the scroll center has moved, and tells the mode about
     * the new zoom.
     */
    private class ScrollListener implements TouchImageView.OnTouchImageViewListener {
        @Override
        public void onMove() {
            PointF newPosition = mCropView.getScrollPosition();
            if (scrollX != newPosition.x || scrollY != newPosition.y) {
                scrollX = newPosition.x;
                scrollY = newPosition.y;

                zoomScale = mCropView.getCurrentZoom();

                cropMode.onZoom(mCropView.getCurrentZoom());

                // Map the scroll center (0..1) to a crop offset (-1..1), snapping values close to zero
                offsetX = (newPosition.x - 0.5f) * -1f * 2;
                offsetY = (newPosition.y - 0.5f) * 2;

                if (Math.abs(offsetX) < 0.01) {
                    offsetX = 0;
                }
                if (Math.abs(offsetY) < 0.01) {
                    offsetY = 0;
                }

                Logger.debug("x: " + newPosition.x + " y: " + newPosition.y);
                Logger.debug("Crop Scale: " + zoomScale);
                Logger.debug("Crop Offset: " + offsetX + " " + offsetY);
            } else {
                // A move callback with an unchanged center pauses any playing video.
                if (player != null && player.isPlaying()) {
                    pausePlayer();
                }
            }
        }
    }
}
