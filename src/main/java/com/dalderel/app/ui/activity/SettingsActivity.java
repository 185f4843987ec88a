/*
 * Shows and saves the settings screen for the active video project and for app-wide toolbar
 * options. onCreate loads the project and copies its orientation and photo duration into fields.
 * It then fills the switches, seek bar and orientation radios, and installs listeners that update
 * those fields as the user edits. Done runs saveAndFinish, which writes the toolbar switches to
 * AppSettings and writes a changed orientation or duration back to the project; in that case it
 * also reprocesses the project's photos in the background before finishing. A BillingHelper is set
 * up in onCreate, handles purchases started by turning off the ad banner switch, gets the first
 * chance at activity results and is disposed in onDestroy.
 */
package com.dalderel.app.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dalderel.app.AppSettings;
import com.dalderel.app.DalderelApp;
import com.dalderel.app.VideoProjectScope;
import com.dalderel.app.billing.BillingHelper;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VideoSettings;
import com.dalderel.app.ui.dialog.AlertDialogs;

import unnamed.Clock;
import unnamed.ExternalLinks;
import unnamed.Logger;
import unnamed.PhotoBackgroundTask;
import unnamed.ResultSubscriber;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import video.shows.videoshow.video.R;

public class SettingsActivity extends BaseActivity {
  /**
   * Upper end of the seek bar; the bar's progress is used directly as the photo duration, so a
   * duration can be set anywhere from 0 to 10000 in whatever units Clock.formatDuration takes.
   */
  private static final int SEEK_BAR_MAX = 10000;
  @BindView(R.id.rootView)
  ViewGroup mRootView;
  @BindView(R.id.tvSettingsDuration)
  TextView mTvDuration;
  @BindView(R.id.rbSettingsOrientaionLandscape)
  RadioButton mButtonLandscape;
  @BindView(R.id.rbSettingsOrientaionPortrait)
  RadioButton mButtonPortrait;
  @BindView(R.id.rbSettingsOrientaionSquare)
  RadioButton mButtonSquare;
  @BindView(R.id.sSettingsDisplayAdBanners)
  Switch mSwitchDisplayAdBanners;
  @BindView(R.id.sSettingsToolbarCopy)
  Switch mSwitchToolbarCopy;
  @BindView(R.id.sSettingsToolbarDisplay)
  Switch mSwitchToolbarDisplay;
  @BindView(R.id.sSettingsToolbarTiltShift)
  Switch mSwitchToolbarTiltShift;
  @BindView(R.id.sSettingsToolbarVoice)
  Switch mSwitchToolbarVoice;
  @BindView(R.id.sbSettingsDuration)
  SeekBar mSeekBar;
  private VideoProject activeProject;
  /**
   * Working copies of the project's values; they change as the user edits and are compared with
   * the project on save to decide whether anything must be written.
   */
  private int photoDuration;
  private VideoSettings.Orientation orientation;
  private AppSettings appSettings;
  /**
   * Video settings captured at onCreate and compared with the current app settings in
   * saveAndFinish.
   */
  private VideoSettings originalSettings;
  private BillingHelper billingClient;

  public static Intent createIntent(Context context) {
    return new Intent(context, SettingsActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // Binding must come before any use of the annotated view fields below.
    ButterKnife.bind(this);
    Logger.trace();
    setTitleResource(R.string.settings);

    loadActiveProject();

    originalSettings = getAppSettings().getVideoSettings();
    // Must be assigned before restoreToolbarSwitches, which reads the toolbar flags from it.
    appSettings = DalderelApp.get(this)
        .getAppSettings();

    readProjectSettings(activeProject);

    restoreToolbarSwitches();

    // The switch reads as on (ads shown) while nothing is purchased; once something is purchased
    // it is locked off, so it cannot start another purchase.
    mSwitchDisplayAdBanners.setChecked(!BillingHelper.isPurchased());
    mSwitchDisplayAdBanners.setEnabled(!BillingHelper.isPurchased());
    mSwitchDisplayAdBanners.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        // Only switching ads off starts a purchase; switching back on does nothing, and the
        // purchase callback may turn the switch on again if the purchase fails.
        if (!arg1) {
          startPurchase();
        }
      }
    });


    mSeekBar.setMax(SEEK_BAR_MAX);

    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the stored duration. The setProgress call below fires this
        // listener too, but it leaves photoDuration at the value readProjectSettings already
        // copied. The label is updated in both cases, e.g. progress 3000 is shown as
        // Clock.formatDuration(3000).
        if (fromUser)
          photoDuration = progress;

        Logger.debug("set new photo duration " + progress);
        mTvDuration.setText(Clock.formatDuration(progress));
      }
    });

    mSeekBar.setProgress(activeProject.getPhotoDuration());

    Logger.debug("orientation " + activeProject.getOrientation());

    // The radios are checked before their listeners are attached, so this initial state does not
    // overwrite the orientation field. Any orientation other than landscape or square is shown as
    // portrait.
    if (activeProject.getOrientation() == VideoSettings.Orientation.LANDSCAPE) {
      mButtonLandscape.setChecked(true);
    } else if (activeProject.getOrientation() == VideoSettings.Orientation.SQUARE) {
      mButtonSquare.setChecked(true);
    } else {
      mButtonPortrait.setChecked(true);
    }

    mButtonLandscape.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked) {
          orientation = VideoSettings.Orientation.LANDSCAPE;
          // The three radios are handled by hand: each one that becomes checked clears the other
          // two.
          mButtonPortrait.setChecked(false);
          mButtonSquare.setChecked(false);
        }
      }
    });
    mButtonPortrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        button.setChecked(true);
        if (isChecked) {
          orientation = VideoSettings.Orientation.PORTRAIT;
          mButtonLandscape.setChecked(false);
          mButtonSquare.setChecked(false);
        }
      }
    });
    mButtonSquare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        button.setChecked(true);
        if (isChecked) {
          orientation = VideoSettings.Orientation.SQUARE;
          mButtonLandscape.setChecked(false);
          mButtonPortrait.setChecked(false);
        }
      }
    });

    // startSetup gets a null argument here; purchases go through startPurchase, which only runs
    // while billingClient is non-null.
    billingClient = new BillingHelper(this);
    billingClient.startSetup(null);
    emptyHook();
  }


  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The billing helper gets the first chance at the result. Only results it does not consume, or
    // any result once it has been disposed, go to the base class.
    if (billingClient == null || !billingClient.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (billingClient != null) {
      billingClient.dispose();
      // Cleared so that a late purchase request or activity result finds no helper and skips
      // billing.
      billingClient = null;
    }
  }

  @OnClick
  void onClickDone() {
    saveAndFinish();
  }

  @OnClick
  void onClickTermsOfUse() {
    ExternalLinks.openTermsOfUse(this);
  }

  private void loadActiveProject() {

    activeProject = VideoProjectScope.getActiveProject(this);

    // A missing project is only logged here; nothing else is done about it.
    if (activeProject == null) {
      Logger.logException(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
    }
  }

  // read orientation and photo duration from project
  private void readProjectSettings(VideoProject project) {
    orientation = project.getOrientation();
    photoDuration = project.getPhotoDuration();
  }

  private void restoreToolbarSwitches() {
    mSwitchToolbarCopy.setChecked(appSettings.isToolbarCopyEnabled());
    mSwitchToolbarDisplay.setChecked(appSettings.isToolbarDisplayEnabled());
    mSwitchToolbarTiltShift.setChecked(appSettings.isToolbarTiltShiftEnabled());
    mSwitchToolbarVoice.setChecked(appSettings.isToolbarVoiceEnabled());
  }

  private void startPurchase() {

    if (billingClient != null) {
      billingClient.purchase(this, new BillingHelper.PurchaseCallback() {

        @Override
        public void onPurchaseFinished(boolean didPurchase) {

          // The purchase result can arrive after the screen has started closing, and the views are
          // then left untouched.
          if (!isFinishing()) {

            // A successful purchase leaves the switch off and disabled; a failed one turns it back
            // on and enabled, as in onCreate.
            mSwitchDisplayAdBanners.setChecked(!didPurchase);
            mSwitchDisplayAdBanners.setEnabled(!didPurchase);

            if (didPurchase) {
              AlertDialogs.showAlertWithResId(SettingsActivity.this, R.string.billing_msg_success, null);
            } else {
              AlertDialogs.showAlertWithResId(SettingsActivity.this, R.string.billing_msg_failed, null);
            }
          }
        }
      });
    }
  }

  private void emptyHook() {

  }

  public void saveAndFinish() {
    saveToolbarSettings();

    // Must be computed before saveProject copies orientation and duration into the project,
    // because afterwards this comparison would always be false and photos would never be
    // reprocessed.
    boolean isCriticalProjectSettingsChanged = isProjectDirty(activeProject);
    boolean isChangedGeneralSettings = !originalSettings.equals(getAppSettings().getVideoSettings());
    Logger.info("isChangedGeneralSettings: " + isChangedGeneralSettings);

    if (isChangedGeneralSettings) {
      getAppSettings().saveVideoSettings(originalSettings);
    }

    if (isProjectChanged(activeProject)) {

      Logger.info("VideoProject settings have been changed.");
      saveProject();
      PhotoBackgroundTask.onProjectUpdated(activeProject);
    }

    // When orientation or duration changed, finishing is left to processPhotos, which ends the
    // activity once the background work completes.
    if (isCriticalProjectSettingsChanged) {
      processPhotos();
    } else {
      setResult(RESULT_OK);
      finish();
    }
  }

  private void saveToolbarSettings() {

    // XOR is true only when the switch differs from the stored flag, so each setter runs only for
    // a real change.
    if (mSwitchToolbarCopy.isChecked() ^ appSettings.isToolbarCopyEnabled()) {
      appSettings.setToolbarCopyEnabled(mSwitchToolbarCopy.isChecked());
    }

    if (mSwitchToolbarDisplay.isChecked() ^ appSettings.isToolbarDisplayEnabled()) {
      appSettings.setToolbarDisplayEnabled(mSwitchToolbarDisplay.isChecked());
    }

    if (mSwitchToolbarTiltShift.isChecked() ^ appSettings.isToolbarTiltShiftEnabled()) {
      appSettings.setToolbarTiltShiftEnabled(mSwitchToolbarTiltShift.isChecked());
    }

    if (mSwitchToolbarVoice.isChecked() ^ appSettings.isToolbarVoiceEnabled()) {
      appSettings.setToolbarVoiceEnabled(mSwitchToolbarVoice.isChecked());
    }
  }

  private boolean isProjectDirty(VideoProject project) {
    // Compares the edited fields with the project's stored values, e.g. a project at PORTRAIT/3000
    // against fields at PORTRAIT/5000 gives true because of the duration.
    return (project.getOrientation() != orientation || project.getPhotoDuration() != photoDuration);
  }

  /* true when the chosen orientation or photo duration differ from the project's */
  public boolean isProjectChanged(VideoProject project) {
    return (project.getOrientation() != orientation || project.getPhotoDuration() != photoDuration);
  }

  private void saveProject() {
    activeProject.setPhotoDuration(photoDuration);
    activeProject.setOrientation(orientation);

    // A failed update is logged and not rethrown, so saveAndFinish still notifies
    // PhotoBackgroundTask and goes on to finish.
    try {
      activeProject.update();
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  private void processPhotos() {
    PhotoBackgroundTask photoTask = new PhotoBackgroundTask(activeProject);

    final ProgressDialog progress = AlertDialogs.showProgressDialog(this, R.string.settings_processing_photos_message);
    // The photo task runs on the io scheduler and its result is delivered on the main thread,
    // where the dialog is dismissed and the activity finished.
    photoTask.asObservable()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ResultSubscriber<Boolean>() {
          @Override
          public void onSuccess(Boolean result) {
            // The dialog is dismissed only while the activity is not destroyed. RESULT_OK is set
            // only for a true result, but the activity finishes either way.
            if (progress != null && !isDestroyed()) {
              progress.dismiss();
            }
            if (result) {
              setResult(RESULT_OK);
            }
            finish();
          }

          @Override
          public void onError(Throwable e) {
            Logger.logException(e);
            // Ends as a false result does.
            onSuccess(false);
          }
        });
  }

}
