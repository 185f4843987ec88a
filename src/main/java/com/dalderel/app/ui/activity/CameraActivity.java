/*
 * Runs a camera screen that records video, time-lapse and stop-motion clips and takes photos,
 * collecting their file paths and returning them as JSON to the caller. onCreate binds the views,
 * wires the touch, click and mode-picker listeners, and builds a CameraRecorder from the intent's
 * frame orientation. onResume starts the GL preview once camera permission is granted. The
 * recorder's callbacks then store each finished clip, show the Done button and turn the clip's
 * last frame into a ghost overlay. Shared fields such as recordMode, squareFrame, orientation and
 * the recordings list are read by nearly every step. Done returns RESULT_OK with the list, and
 * Cancel clears it and returns RESULT_CANCELED.
 */
package com.dalderel.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dalderel.app.camera.CameraGLView;
import com.dalderel.app.camera.RecordingCallback;
import com.dalderel.app.camera.CameraRecorder;
import com.dalderel.app.camera.PreviewListener;
import com.dalderel.app.entity.RecordMode;
import com.dalderel.app.entity.Recordings;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.widget.HorizontalPicker;
import com.dalderel.app.ui.widget.MilliChronometer;
import com.dalderel.app.ui.widget.RotatingCameraUi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.CameraFocus;
import unnamed.BitmapLoader;
import unnamed.MediaFiles;
import unnamed.DialogLayoutFactory;
import unnamed.Logger;
import unnamed.AspectCalc;
import unnamed.PermissionHelper;

import video.shows.videoshow.video.R;

public class CameraActivity extends BaseActivity implements PreviewListener {
  private static final String TAG = CameraActivity.class.getSimpleName();
  @BindView(R.id.gsv_camera)
  CameraGLView mCameraGlView;
  @BindView(R.id.v_grid)
  View mVGrid;
  @BindView(R.id.iv_record)
  ImageView mIvRecord;
  @BindView(R.id.b_toggle_grid)
  ImageView mIvGrid;
  @BindView(R.id.b_toggle_ghost_feature)
  ImageView mIvGhost;
  @BindView(R.id.b_toggle_camera)
  ImageView mIvToggleCamera;
  @BindView(R.id.camera_button_done)
  TextView mDoneButton;
  @BindView(R.id.camera_button_record_mode)
  ImageView mRecordModeButton;
  @BindView(R.id.b_cancel)
  View mCancelButton;
  @BindView(R.id.vg_camera_root)
  RotatingCameraUi mVgRootView;
  @BindView(R.id.fl_preview_mask)
  ViewGroup mVgPreviewMask;
  @BindView(R.id.v_top_mask_frame)
  View mVTopMaskFrame;
  @BindView(R.id.v_bottom_mask_frame)
  View mVBottomMaskFrame;
  @BindView(R.id.iv_preview_mask)
  ImageView mIvGhostPicture;
  @BindView(R.id.hp_record_modes)
  HorizontalPicker mModePicker;
  @BindView(R.id.chronometer)
  MilliChronometer mChronometer;
  /**
   * Device rotation rounded to 0, 90, 180 or 270 by the orientation listener. It is used as the
   * recorder rotation and the photo EXIF rotation.
   */
  private int orientation;
  /**
   * Uptime in milliseconds of the last ACTION_DOWN on the preview, used to tell a tap from a drag.
   */
  private long touchDownTime;
  private LinearLayout.LayoutParams maskParams;
  private Recordings recordings;
  private RecordMode recordMode;
  private CameraRecorder recorder;
  /**
   * The last frame shown as a translucent guide; it comes from either a requested preview frame or
   * the end of a clip.
   */
  private Bitmap ghostBitmap = null;
  /**
   * Set from the intent extra in setupOrientation and flipped by the record-mode button; true
   * means a square output frame.
   */
  private boolean squareFrame = true;
  /**
   * Becomes true after the first clip or photo. From then on Done works and square toggling is
   * blocked.
   */
  private boolean doneVisible = false;
  private boolean ghostEnabled;
  private Camera camera;
  private CameraFocus focus;
  /**
   * In stop-motion mode this holds the first segment's rotation for all later segments. It is
   * reset when the mode changes or the camera is toggled.
   */
  private boolean stopMoArmed;
  private File outputFile;
  private OrientationEventListener mOrientationEventListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The call order matters: setupOrientation creates the recorder that updateRecordingMode and
    // the listeners use, so it must run before any touch can reach them.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera);
    ButterKnife.bind(this);
    Logger.trace();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Turns off the platform click sound on the record button.
    mIvRecord.setSoundEffectsEnabled(false);
    // Both mask frames share these params. With height 1 and weight 1 each, they split the space
    // left beside the preview mask equally.
    maskParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
    maskParams.height = 1;
    maskParams.weight = 1;
    recordings = new Recordings();
    recordMode = RecordMode.VIDEO;
    // The picker index is the RecordMode value, and RecordMode.getByValue reverses the mapping on
    // selection.
    mModePicker.setSelectedItem(recordMode.getValue());
    setupRecordButton();
    setupTouch();
    setupOrientationListener();
    setupCameraFeature();
    setupOrientation();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Off while paused, see onPause.
    if(mOrientationEventListener.canDetectOrientation()) {
      mOrientationEventListener.enable();
    }
    // Without the camera permission the preview is never started, so isPreviewRunning stays false
    // and the record and focus handlers do nothing.
    if(PermissionHelper.hasCameraPermission(this)) {
      setupCameraPreview();
      updateScaleMode();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Ends any running recording so that the recorder's stop callback saves the clip before the GL
    // view pauses.
    if(recorder.isRecording()) {
      toggleRecording();
    }
    mCameraGlView.onPause();
    mOrientationEventListener.disable();
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    // Any RuntimeException thrown while restoring view state is logged and dropped, so the
    // activity still opens.
    try {
      super.onRestoreInstanceState(state);
    } catch(RuntimeException exc) {
      Logger.error(exc);
    }
  }

  @Override
  public void onPreviewFrame(Bitmap picture) {
    Log.d("PREVIEW", "Back in camera activity");
    // The frame is flipped only when the preview is mirrored, the frame is not square and the mode
    // is not photo; otherwise the bitmap is used as is.
    this.ghostBitmap = mCameraGlView.isMirrored() && !squareFrame && (recordMode != RecordMode.PHOTO) ?
            BitmapLoader.mirror(picture) : picture;
    if(ghostEnabled) {
      mIvGhostPicture.setImageBitmap(ghostBitmap);
      mIvGhostPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
    if(recordMode == RecordMode.PHOTO) {
      takePicture();
    }
  }

  private void setupOrientation() {
    // Any value other than SQUARE's ordinal, or no value at all, gives squareFrame false only when
    // the extra is present and differs, because the default is SQUARE.
    this.squareFrame = getIntent().getIntExtra("project_orientation", VideoSettings.Orientation.SQUARE.ordinal()) ==
            VideoSettings.Orientation.SQUARE.ordinal();
    Logger.info("IsSquareFrame=" + squareFrame);
    setupRecorder();
    updateRecordingMode();
  }

  private void setupRecorder() {
    this.recorder = new CameraRecorder();
    recorder.attachView(mCameraGlView);
    // The stopped and saved callbacks run in that order for each clip. Only the stopped callback
    // switches to the UI thread before touching views.
    recorder.setRecordingCallback(
            new RecordingCallback.Listener() {
              @Override
              public void onRecordingStarted() {
                Log.d(TAG, "Start Recording");
                updateChronometer();
              }

              @Override
              public void onRecordingStopped(final String path) {
                Log.d(TAG, "Stop Recording");
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // A null path means no file was produced, so the recording list and Done
                    // button stay unchanged.
                    if(path != null) {
                      addRecordingPath(path);
                      outputFile = new File(path);
                      showDoneButton();
                      processRecordedFile();
                    }
                  }
                });
              }

              @Override
              public void onRecordingSaved(String message) {
                if(message != null) {
                  DialogLayoutFactory.showDialog(
                          CameraActivity.this, message);
                }
                setIdleUi();
              }
            });
    Logger.trace();
  }


  // Hides the camera toggle when the device has no more than one camera
  private void setupCameraFeature() {
    // INVISIBLE keeps the button's space in the layout, so the other controls do not shift.
    if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && (Camera.getNumberOfCameras() <= 1)) {
      mIvToggleCamera.setVisibility(View.INVISIBLE);
    }
  }

  private void setupOrientationListener() {
    mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
      @Override
      public void onOrientationChanged(int orientation) {
        // Maps raw degrees in steps of 15 to a quarter turn. For example, 100 gives index 6, which
        // maps to 90. Degrees 0-44 and 315-359 give 0, 45-134 give 90, 135-224 give 180, and
        // 225-314 give 270.
        final int[] ORIENTATIONS = new int[]{0 ,0 ,0,
                                             90, 90, 90, 90, 90, 90,
                                             180, 180, 180, 180, 180, 180,
                                             270, 270, 270, 270, 270, 270,
                                             0, 0, 0};
        if(orientation != ORIENTATION_UNKNOWN) {
          int newOrientation = ORIENTATIONS[orientation/15];
          if(CameraActivity.this.orientation != newOrientation) {
            CameraActivity.this.orientation = newOrientation;
            // The stored orientation is updated either way, but the root view is rotated only when
            // the raw angle is at least 5 degrees from the new bucket. For example, 47 turns to 90
            // and rotates the view, while 92 turns to 90 without rotating it.
            if(Math.abs(CameraActivity.this.orientation - orientation) >= 5) {
              switch(CameraActivity.this.orientation) {
                case 0:
                  // Device rotations 90 and 270 are mapped to the opposite Surface rotation, so
                  // the UI turns against the device to stay upright.
                  mVgRootView.setOrientation(Surface.ROTATION_0);
                  break;
                case 90:
                  mVgRootView.setOrientation(Surface.ROTATION_270);
                  break;
                case 180:
                  mVgRootView.setOrientation(Surface.ROTATION_180);
                  break;
                case 270:
                  mVgRootView.setOrientation(Surface.ROTATION_90);
                  break;
              }
            }
          }
        }
      }
    };
    if(mOrientationEventListener.canDetectOrientation()) {
      mOrientationEventListener.enable();
    }
  }

  /*a short tap on the preview focuses the camera, other touches go to the mode picker*/
  private void setupTouch() {
    View.OnTouchListener gridTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch(event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN: {
            touchDownTime = SystemClock.uptimeMillis();
            break;
          }
          case MotionEvent.ACTION_UP: {
            if(focus != null && mCameraGlView.isPreviewRunning()) {
              long responseTime = SystemClock.uptimeMillis() - touchDownTime;
              // A touch that lasts 300 ms or less counts as a tap and focuses at the touch point;
              // a longer touch falls through to the picker.
              if(responseTime <= 300) {
                focus.handleTouch(event);
                return true;
              }
            }
            break;
          }
        }
        return mModePicker.onTouchEvent(event);
      }
    };
    // Both the mask container and the dot share one listener, so swipes on either change the mode.
    findViewById(R.id.vg_mask_container).setOnTouchListener(gridTouchListener);
    findViewById(R.id.iv_dot).setOnTouchListener(gridTouchListener);
  }

  /*touch button to recording*/
  private void setupRecordButton() {
    // Used only in stop-motion mode: pressing starts a segment and lifting stops it. When the
    // preview is off or permission is missing, the event is left unhandled.
    final View.OnTouchListener holdListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if(mCameraGlView.isPreviewRunning() && PermissionHelper.hasCameraPermission(CameraActivity.this)) {
          handled = true;
          if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(recorder.canStart()) {
              toggleRecording();
            }
          } else if(event.getAction() == MotionEvent.ACTION_UP) {
            if(recorder.isRecording()) {
              toggleRecording();
            }
          } else {
            handled = false;
          }
        }
        return handled;
      }
    };
    // In photo mode with the ghost on, a preview frame is requested first and onPreviewFrame takes
    // the picture. Without the ghost, the picture is taken at once. Other modes start or stop
    // recording.
    final View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(mCameraGlView.isPreviewRunning() && PermissionHelper.hasCameraPermission(CameraActivity.this)) {
          Logger.info("toggleRecordButton: " + recordMode.name());
          if(recordMode == RecordMode.PHOTO) {
            if(ghostEnabled) {
              requestPreviewFrame();
            } else {
              takePicture();
            }
          } else {
            toggleRecording();
          }
        }
      }
    };
    mIvRecord.setOnClickListener(clickListener);
    mModePicker.setOnItemSelectedListener(
            new HorizontalPicker.ItemSelectedListener() {
              @Override
              public void onItemSelected(int index) {
                recordMode = RecordMode.getByValue(index);
                Logger.info("onModeSelected: " + recordMode);
                // Changing the mode lets the next stop-motion segment take a fresh rotation and
                // resets the timer.
                stopMoArmed = false;
                mChronometer.reset();
                mChronometer.setVisibility(recordMode == RecordMode.PHOTO ? View.INVISIBLE : View.VISIBLE);
                // Only one listener is active at a time, so stop-motion uses the press-and-hold
                // listener and every other mode uses the click listener.
                if(recordMode == RecordMode.STOP_MO) {
                  mIvRecord.setOnTouchListener(holdListener);
                  mIvRecord.setOnClickListener(null);
                } else {
                  mIvRecord.setOnTouchListener(null);
                  mIvRecord.setOnClickListener(clickListener);
                }
                updateRecordingMode();
              }
            });
  }

  private void updateRecordingMode() {
    // Audio is off for time-lapse, and for video only when the frame is not square. For example,
    // VIDEO with squareFrame false is silent, while STOP_MO or PHOTO keeps audio on.
    if((recordMode == RecordMode.TIME_LAPSE) || ((recordMode == RecordMode.VIDEO) && !squareFrame)) {
      recorder.disableAudio();
    } else {
      recorder.enableAudio();
    }
  }

  private void applySquare() {
    recorder.setSquare(squareFrame);
  }

  private void ensureRecording() {
    // If the last entry has no files, it is dropped first, so an aborted attempt does not leave an
    // empty entry.
    Recordings.Recording last = recordings.getLast();
    if((last != null) && ((last.getFileList() == null) || (last.getFileList().size() == 0))) {
      recordings.removeLast();
    }
    last = recordings.getLast();
    // A new entry is started only when the mode changes. Consecutive clips in the same mode
    // therefore go into one entry, which keeps the square flag it had when it was created.
    if((last == null) || (recordMode != last.mode)) {
      last = new Recordings.Recording();
      last.isSquare = squareFrame;
      last.mode = recordMode;
      recordings.add(last);
    }
  }

  private void toggleRecording() {
    // Starts when idle and the recorder allows it; in every other case it takes the stop branch.
    if(!recorder.isRecording() && recorder.canStart()) {
      if(recordMode != RecordMode.STOP_MO) {
        recorder.setRotation(orientation);
      } else {
        if(!stopMoArmed) {
          recorder.setRotation(orientation);
          stopMoArmed = true;
        }
      }
      recorder.setRecordMode(recordMode);
      Logger.info("START");
      // Clears the ghost overlay so it does not cover the preview while recording.
      mIvGhostPicture.setImageBitmap(null);
      // Must come before startRecording, because the stop callback appends the clip path to
      // recordings.getLast().
      ensureRecording();
      setRecordingUi();
      recorder.startRecording();
    } else {
      Log.d("PREVIEW", "requesting preview from camera activity");
      // Stop-motion pauses the chronometer so the next segment continues the total; other modes
      // stop it.
      if(recordMode == RecordMode.STOP_MO) {
        mChronometer.pause();
      } else {
        mChronometer.stop();
      }
      setIdleUi();
      recorder.stopRecording();
      Logger.info("STOP");
    }
  }


  private void updateChronometer(){
    // Time-lapse shows speed 2 and other modes show 30, which the chronometer uses to scale its
    // displayed time.
    if(recordMode == RecordMode.TIME_LAPSE){
      mChronometer.setFpsSpeed(2);
    }else{
      mChronometer.setFpsSpeed(30);
    }
    // Stop-motion resumes the paused count so that the displayed time adds up across segments; the
    // other modes restart from zero.
    if(recordMode == RecordMode.STOP_MO){
      mChronometer.resume();
    }else {
      mChronometer.reset();
      mChronometer.start();
    }
  }

  private void processRecordedFile() {
    int outputRotation = orientation;
    // When the camera is not mirrored, 90 and 270 are swapped. For example, orientation 90 decodes
    // with rotation 270, while 0 and 180 stay the same.
    if(!mCameraGlView.isMirrored()) {
      switch(orientation) {
        case 90: {
          outputRotation = 270;
          break;
        }
        case 270: {
          outputRotation = 90;
          break;
        }
      }
    }
    // The decoded frame becomes the ghost picture through onPreviewFrame.
    onPreviewFrame(AspectCalc.decode(outputFile.getPath(), outputRotation));
  }

  private void requestPreviewFrame() {
    mCameraGlView.requestPreviewFrame(this);
  }


  @OnClick(R.id.b_toggle_grid)
  public void onClickToggleGrid() {
    toggleGrid();
  }

  @OnClick(R.id.b_toggle_ghost_feature)
  public void onClickToggleGhost() {
    Logger.info("toggleGhostMode");
    toggleGhost();
  }

  @OnClick(R.id.b_toggle_camera)
  public void onClickToggleCamera() {
    Logger.info("toggleCamera");
    toggleCamera();
  }

  @OnClick(R.id.camera_button_record_mode)
  public void onClickRecordMode() {
    // The square or portrait choice is locked once a clip exists, so all recordings share one
    // frame shape.
    if(!doneVisible) {
      Logger.info("toggleSquarePreview");
      toggleSquarePreview();
    }
  }

  @OnClick(R.id.camera_button_done)
  public void onClickDone() {
    // Does nothing until something has been captured. A running recording is stopped first, but
    // its file arrives later through the stop callback.
    if(doneVisible) {
      Logger.info("toggleDone");
      if(recorder.isRecording()) {
        toggleRecording();
      }
      Intent intent = new Intent();
      intent.putExtra("recordings", recordings.toJson());
      setResult(RESULT_OK, intent);
      finish();
    }
  }

  @OnClick(R.id.b_cancel)
  public void onClickCancel() {
    Logger.info("toggleCancel");
    cancelRecording();
  }


  /*setup camera*/
  private void setupCameraPreview() {
    // The listener removes itself on the first start, so it sets up focus and layout only once per
    // resume.
    mCameraGlView.setCameraPreviewListener(new CameraGLView.CameraPreviewListener() {
      @Override
      public void onPreviewStarted(Camera camera, Camera.CameraInfo info) {
        CameraActivity.this.camera = camera;
        focus = new CameraFocus(CameraActivity.this.camera, mCameraGlView.getWidth(), mCameraGlView.getHeight());
        mCameraGlView.setCameraPreviewListener(null);
        Logger.trace();
        applyLayout();
      }

      @Override
      public void onPreviewStopped() {
        Logger.info("onPreviewStopped");
      }
    });
    mCameraGlView.onResume();
    // Starts the preview in scale mode 1, the square setting; onResume then calls updateScaleMode
    // to apply the actual frame shape.
    mCameraGlView.setScaleMode(1);
  }

  private void toggleSquarePreview() {
    squareFrame = !squareFrame;
    updateRecordingMode();
    applySquare();
    updateScaleMode();
  }

  private void updateScaleMode() {
    // Scale mode 1 is used for a square frame and 0 for a portrait frame.
    mCameraGlView.setScaleMode(squareFrame ? 1 : 0);
    applyLayout();
  }


  private void applyLayout() {
    // Once Done is showing, the mode button is gone, so its icon is left unchanged.
    if(mDoneButton.getVisibility() != View.VISIBLE) {
      mRecordModeButton.setImageResource(squareFrame ?
              R.drawable.record_video_toggle_portrait :
              R.drawable.record_video_toggle_square);
    }
    // The preview mask is as tall as the GL view's width for a square frame, or the root view's
    // height for a portrait frame. The two weighted mask frames fill the rest.
    int previewWidth = squareFrame ? mCameraGlView.getWidth() : mVgRootView.getHeight();
    mVTopMaskFrame.setLayoutParams(maskParams);
    mVBottomMaskFrame.setLayoutParams(maskParams);
    LinearLayout.LayoutParams previewMaskLayoutParams = (LinearLayout.LayoutParams) mVgPreviewMask.getLayoutParams();
    previewMaskLayoutParams.height = previewWidth;
    mVgPreviewMask.setLayoutParams(previewMaskLayoutParams);
  }

  private void toggleGhost() {
    ghostEnabled = !ghostEnabled;
    if(ghostEnabled) {
      mIvGhost.setImageResource(R.drawable.cam_ghost_on);
      // While recording, the overlay stays empty so it does not cover the live preview.
      if(!recorder.isRecording()) {
        mIvGhostPicture.setImageBitmap(ghostBitmap);
        mIvGhostPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
    } else {
      mIvGhost.setImageResource(R.drawable.cam_ghost_off);
      mIvGhostPicture.setImageBitmap(null);
    }
  }

  private void toggleGrid() {
    if(mVGrid.getVisibility() == View.VISIBLE) {
      mVGrid.setVisibility(View.GONE);
      mIvGrid.setImageResource(R.drawable.selector_cam_grid_off);
    } else {
      mVGrid.setVisibility(View.VISIBLE);
      mIvGrid.setImageResource(R.drawable.selector_cam_grid_on);
    }
  }

  private void toggleCamera() {
    if(!recorder.isRecording()) {
      // Pausing the GL view stops the preview, and the stop callback releases the camera and
      // resumes it. The start callback then builds focus for the newly opened camera.
      mCameraGlView.setCameraPreviewListener(new CameraGLView.CameraPreviewListener() {
        @Override
        public void onPreviewStarted(Camera camera, Camera.CameraInfo info) {
          CameraActivity.this.camera = camera;
          focus = new CameraFocus(CameraActivity.this.camera, mCameraGlView.getWidth(), mCameraGlView.getHeight());
          mCameraGlView.setCameraPreviewListener(null);
          Logger.trace();
        }

        @Override
        public void onPreviewStopped() {
          Logger.trace();
          mCameraGlView.releaseCamera();
          mCameraGlView.onResume();
        }
      });
      mCameraGlView.onPause();
      mVgRootView.reapplyOrientation();
      // The next stop-motion segment then takes a new rotation for this camera.
      stopMoArmed = false;
    }
  }

  private void showDoneButton() {
    doneVisible = true;
    mRecordModeButton.setVisibility(View.GONE);
    mDoneButton.setVisibility(View.VISIBLE);
  }

  private void cancelRecording() {
    if(recorder.isRecording()) {
      toggleRecording();
    }
    recordings.removeAll();
    setResult(RESULT_CANCELED);
    finish();
  }

  private void takePicture() {
    // No camera means the preview has not started yet, so the tap is ignored.
    if(camera != null) {
      // Makes sure there is an entry for pictureCallback to append the photo path to.
      ensureRecording();
      try {
        camera.takePicture(shutterCallback, null, pictureCallback);
      } catch(RuntimeException exc) {
        Logger.error(exc);
        DialogLayoutFactory.showToast(this,
                                      R.string.error_camera_take_picture);
      }
    }
  }

  /*take photo*/
  private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      Logger.debug("onPictureTaken " );
      // The preview stops after a shot, so it is restarted on the UI thread, which also shows
      // Done.
      restartPreview();
      outputFile = MediaFiles.createMediaFile(MediaFiles.MEDIA_TYPE_IMAGE, "DalderelCamera", true);
      if(outputFile == null) {
        Log.d(TAG, "Error creating media file, check storage permissions: ");
        return;
      }
      try {
        FileOutputStream fos = new FileOutputStream(outputFile);
        fos.write(data);
        fos.close();
        // The EXIF orientation tag is written from the current device rotation, so viewers display
        // the JPEG upright.
        int rotation = mCameraGlView.getRotationFor(orientation);
        ExifInterface exif = new ExifInterface(outputFile.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(
                MediaFiles.toExifOrientation(rotation)));
        exif.saveAttributes();
      } catch(FileNotFoundException e) {
        Log.d(TAG, "File not found: " + e.getMessage());
      } catch(IOException e) {
        Log.d(TAG, "Error accessing file: " + e.getMessage());
      }
      recordings.getLast().addRecord(outputFile.toString());
    }
  };

  /*plays the shutter sound*/
  private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
    @Override
    public void onShutter() {
      AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      mgr.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
    }
  };


  private void restartPreview(){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showDoneButton();
        try {
          camera.startPreview();
        } catch(RuntimeException exc) {
          Logger.error(exc);
        }
      }
    });
  }

  private void addRecordingPath(String path) {
    Logger.info("elapsed_time=" + mChronometer.getTimeElapsed());
    // In time-lapse mode, clips whose chronometer time is below 100 are not added; clips in other
    // modes are always kept.
    if((recordMode != RecordMode.TIME_LAPSE) || (mChronometer.getTimeElapsed() >= 100)) {
      recordings.getLast().addRecord(path);
    }
  }

  /**
   * Re-enables everything that setRecordingUi disabled and shows the mode picker again.
   */
  private void setIdleUi() {
    mIvRecord.setActivated(false);
    mModePicker.setVisibility(View.VISIBLE);
    mDoneButton.setEnabled(true);
    mRecordModeButton.setEnabled(true);
    mCancelButton.setEnabled(true);
  }

  private void setRecordingUi() {
    mIvRecord.setActivated(true);
    // Hiding the picker prevents mode changes in the middle of a recording, and disabling Done,
    // the mode button and Cancel prevents leaving mid-clip.
    mModePicker.setVisibility(View.INVISIBLE);
    mDoneButton.setEnabled(false);
    mRecordModeButton.setEnabled(false);
    mCancelButton.setEnabled(false);
  }
}
