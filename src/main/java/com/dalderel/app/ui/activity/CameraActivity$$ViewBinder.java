/*
 * Binds CameraActivity's annotated view fields and click handlers for Butter Knife. bind looks up
 * each required view in the source by id, casts it to the field's type and stores it in the
 * activity, then gives the six clickable views debounced listeners that call the matching activity
 * method. It records those six views in a Bindings object, which it returns as the Unbinder.
 * Calling unbind later removes the listeners and nulls every field that bind set, so the activity
 * no longer holds the views.
 */
package com.dalderel.app.ui.activity;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import video.shows.videoshow.video.R;

public class CameraActivity$$ViewBinder<T extends CameraActivity>
        implements ViewBinder<T> {
  /**
   * Bindings are created first so that each clickable view can be stored on them as it is found.
   * After that, every field is filled in the order its view id appears. If any view is missing,
   * the lookup fails and bind returns nothing.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // Goes through the overridable factory, so a subclass can return its own Bindings without
    // changing bind.
    Bindings<T> viewBinding = createBindings(target);
    View view;
    // findRequiredView fails with the quoted description when the id has no view in the source,
    // and castView converts the view to the field's declared type.
    view = finder.findRequiredView(source, R.id.gsv_camera, "field 'mCameraGlView'");
    target.mCameraGlView = finder.castView(view, R.id.gsv_camera, "field 'mCameraGlView'");
    view = finder.findRequiredView(source, R.id.v_grid, "field 'mVGrid'");
    // The field is declared as a plain View, so no cast is needed.
    target.mVGrid = view;
    view = finder.findRequiredView(source, R.id.iv_record, "field 'mIvRecord'");
    target.mIvRecord = finder.castView(view, R.id.iv_record, "field 'mIvRecord'");
    // The description names both the field and the click method, so a missing view reports both
    // uses of this id.
    view = finder.findRequiredView(source, R.id.b_toggle_grid, "field 'mIvGrid' and method 'onClickToggleGrid'");
    target.mIvGrid = finder.castView(view, R.id.b_toggle_grid, "field 'mIvGrid'");
    // The view is kept so that clearFields can later detach the listener set on the next line.
    viewBinding.gridView = view;
    // Butter Knife's debouncing listener drops a click that arrives while an earlier debounced
    // click is still pending, so a quick double tap calls the handler once.
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View view) {
                target.onClickToggleGrid();
              }
            });
    view = finder.findRequiredView(source, R.id.b_toggle_ghost_feature, "field 'mIvGhost' and method 'onClickToggleGhost'");
    target.mIvGhost = finder.castView(view, R.id.b_toggle_ghost_feature, "field 'mIvGhost'");
    viewBinding.ghostView = view;
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View view) {
                target.onClickToggleGhost();
              }
            });
    view = finder.findRequiredView(source, R.id.b_toggle_camera, "field 'mIvToggleCamera' and method 'onClickToggleCamera'");
    target.mIvToggleCamera = finder.castView(view, R.id.b_toggle_camera, "field 'mIvToggleCamera'");
    viewBinding.cameraView = view;
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View view) {
                target.onClickToggleCamera();
              }
            });
    view = finder.findRequiredView(source, R.id.camera_button_done, "field 'mDoneButton' and method 'onClickDone'");
    target.mDoneButton = finder.castView(view, R.id.camera_button_done, "field 'mDoneButton'");
    viewBinding.doneView = view;
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View view) {
                target.onClickDone();
              }
            });
    view = finder.findRequiredView(source, R.id.camera_button_record_mode, "field 'mRecordModeButton' and method 'onClickRecordMode'");
    target.mRecordModeButton = finder.castView(view, R.id.camera_button_record_mode, "field 'mRecordModeButton'");
    viewBinding.recordModeView = view;
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View view) {
                target.onClickRecordMode();
              }
            });
    view = finder.findRequiredView(source, R.id.b_cancel, "field 'mCancelButton' and method 'onClickCancel'");
    // mCancelButton is typed View, so the found view is assigned without castView.
    target.mCancelButton = view;
    viewBinding.cancelView = view;
    view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View view) {
                target.onClickCancel();
              }
            });
    view = finder.findRequiredView(source, R.id.vg_camera_root, "field 'mVgRootView'");
    target.mVgRootView = finder.castView(view, R.id.vg_camera_root, "field 'mVgRootView'");
    view = finder.findRequiredView(source, R.id.fl_preview_mask, "field 'mVgPreviewMask'");
    target.mVgPreviewMask = finder.castView(view, R.id.fl_preview_mask, "field 'mVgPreviewMask'");
    view = finder.findRequiredView(source, R.id.v_top_mask_frame, "field 'mVTopMaskFrame'");
    target.mVTopMaskFrame = view;
    view = finder.findRequiredView(source, R.id.v_bottom_mask_frame, "field 'mVBottomMaskFrame'");
    target.mVBottomMaskFrame = view;
    view = finder.findRequiredView(source, R.id.iv_preview_mask, "field 'mIvGhostPicture'");
    target.mIvGhostPicture = finder.castView(view, R.id.iv_preview_mask, "field 'mIvGhostPicture'");
    view = finder.findRequiredView(source, R.id.hp_record_modes, "field 'mModePicker'");
    target.mModePicker = finder.castView(view, R.id.hp_record_modes, "field 'mModePicker'");
    view = finder.findRequiredView(source, R.id.chronometer, "field 'mChronometer'");
    target.mChronometer = finder.castView(view, R.id.chronometer, "field 'mChronometer'");
    // The returned Bindings is the only handle that can later undo this binding.
    return viewBinding;
  }

  /**
   * Protected hook; the default wraps the target in a plain Bindings.
   */
  protected Bindings<T> createBindings(T target) {
    return new Bindings<>(target);
  }

  /**
   * Holds the target and the six clickable views so that unbind can reverse what bind did.
   */
  protected static class Bindings<T extends CameraActivity> implements Unbinder {
    private T target;

    View gridView;

    View ghostView;

    View cameraView;

    View doneView;

    View recordModeView;

    View cancelView;

    protected Bindings(final T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target is set to null after the first unbind, so a second call throws instead of clearing
      // twice.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearFields(target);
      target = null;
    }

    /**
     * Follows bind's order. Each clickable view loses its listener before its field is nulled, and
     * all seventeen fields end up null.
     */
    protected void clearFields(T target) {
      target.mCameraGlView = null;
      target.mVGrid = null;
      target.mIvRecord = null;
      gridView.setOnClickListener(null);
      target.mIvGrid = null;
      ghostView.setOnClickListener(null);
      target.mIvGhost = null;
      cameraView.setOnClickListener(null);
      target.mIvToggleCamera = null;
      doneView.setOnClickListener(null);
      target.mDoneButton = null;
      recordModeView.setOnClickListener(null);
      target.mRecordModeButton = null;
      cancelView.setOnClickListener(null);
      target.mCancelButton = null;
      target.mVgRootView = null;
      target.mVgPreviewMask = null;
      target.mVTopMaskFrame = null;
      target.mVBottomMaskFrame = null;
      target.mIvGhostPicture = null;
      target.mModePicker = null;
      target.mChronometer = null;
    }
  }
}
