package com.dalderel.app.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalderel.app.billing.BillingHelper;
import com.dalderel.app.ui.activity.ShareActivity;

import unnamed.DensityUtils;
import unnamed.FacebookShare;
import unnamed.FrameCaptureUtils;
import unnamed.Analytics;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.ShareHelper;

import video.shows.videoshow.video.R;

public class ShareDialog extends DialogFragment implements View.OnClickListener {
    private Bitmap overlayBitmap;
    private View dialogView;
    private View watermarkButton;
    private ShareListener listener;
    private View captureView;
    private FacebookShare facebookShare;
    private int visibility = View.VISIBLE;
    private long requiredSpace;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share, null);

        final Dialog dialog = new Dialog(getActivity(), R.style.ShareDialog);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        watermarkButton = dialogView.findViewById(R.id.tvShareRemoveWatermarks);
        watermarkButton.setOnClickListener(this);

        if (BillingHelper.isPurchased()) {
            watermarkButton.setVisibility(View.GONE);
        }

        dialogView.findViewById(R.id.tvShareClose).setOnClickListener(this);

        dialogView.findViewById(R.id.ivShareCameraRoll).setOnClickListener(this);
        dialogView.findViewById(R.id.ivShareYoutube).setOnClickListener(this);
        dialogView.findViewById(R.id.ivShareEmail).setOnClickListener(this);
        dialogView.findViewById(R.id.ivShareFacebook).setOnClickListener(this);
        dialogView.findViewById(R.id.ivShareInstagram).setOnClickListener(this);
        dialogView.findViewById(R.id.ivShareVine).setOnClickListener(this);
        dialogView.findViewById(R.id.ivShareVimeo).setOnClickListener(this);
        dialogView.findViewById(R.id.ivShareSnapchat).setOnClickListener(this);

        dialogView.findViewById(R.id.ivShareResolutionHigh).setOnClickListener(this);
        dialogView.findViewById(R.id.ivShareResolutionLow).setOnClickListener(this);
        dialogView.findViewById(R.id.ivShareResolutionMedium).setOnClickListener(this);

        dialogView.setVisibility(visibility);

        // init last resolution
        if (listener != null) {
            switch (listener.getResolution()) {// order of resolutions is hard order
                case 0: selectResolution(dialogView.findViewById(R.id.ivShareResolutionHigh)); break;
                case 1: selectResolution(dialogView.findViewById(R.id.ivShareResolutionMedium)); break;
                case 2: selectResolution(dialogView.findViewById(R.id.ivShareResolutionLow)); break;
            }
        }

        dialogView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (overlayBitmap != null) {
                        getDialog().findViewById(R.id.flShareOverlay).setBackground(new BitmapDrawable(getResources(), overlayBitmap));
                    }

                    dialogView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        });

        if (captureView != null) {
            dialogView.post(new Runnable() {
                @Override
                public void run() {
                    final View overlayView = dialogView.findViewById(R.id.flShareOverlay);

                    overlayBitmap = FrameCaptureUtils.createBackground(captureView, overlayView, FrameCaptureUtils.captureView(captureView));
                    if (overlayBitmap != null) {
                        overlayView.setBackground(new BitmapDrawable(getResources(), overlayBitmap));
                    }
                }
            });
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

        captureView = null;
        dialogView = null;

        listener = null;

        facebookShare = null;
    }

    public void setRequiredSpace(long requiredSpace) {
        this.requiredSpace = requiredSpace;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;

        if (dialogView != null) {
            dialogView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getDialog().findViewById(R.id.flShareOverlay).setBackground(new BitmapDrawable(getResources(), overlayBitmap));
                        dialogView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.ivShareFacebook:
                    shareToFacebook();
                    break;

                case R.id.ivShareResolutionLow:
                case R.id.ivShareResolutionMedium:
                case R.id.ivShareResolutionHigh:
                    onResolutionPicked(v);
                    break;

                case R.id.ivShareVine:
                    shareToVine(v);

                    break;

                case R.id.ivShareYoutube:
                    shareToYoutube(v);

                    break;

                case R.id.ivShareCameraRoll:
                    if (checkStoragePermission()) {
                        saveToCameraRoll(v);
                    }
                    break;

                case R.id.ivShareEmail:
                    if (checkStoragePermission()) {
                        shareToEmail(v);
                    }
                    break;

                case R.id.ivShareInstagram:
                    shareToInstagram(v);

                    break;

                case R.id.ivShareSnapchat:
                    shareToSnapchat(v);
                    break;

                case R.id.ivShareVimeo:
                    shareToVimeo(v);

                    break;

                case R.id.tvShareClose:
                    closeDialog();
                    break;

                case R.id.tvShareRemoveWatermarks:
                    removeWatermarks();
                    break;
            }
        }
    }

    // Requests the storage permission when it is not granted yet
    private boolean checkStoragePermission() {
        if (!PermissionHelper.hasStoragePermission(getActivity())) {
            PermissionHelper.requestStoragePermission(getActivity());

            return false;
        }

        return true;
    }

    private void closeDialog() {
        listener.onClose();
    }

    private void removeWatermarks() {
        purchaseWatermarkRemoval();
    }

    private void saveToCameraRoll(View v) {
        Logger.debug("free space " + DensityUtils.getFreeSpaceMb() + "; " + requiredSpace);
        if (DensityUtils.getFreeSpaceMb() < requiredSpace) {
            AlertDialogs.showYesNoDialog(v.getContext(), R.string.low_disk_space, R.string.project_no_space, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        listener.saveToCameraRoll();
                    }
                }
            });
        } else {
            Analytics.getInstance().trackShare("Camera Roll", listener.getProjectId());
            listener.saveToCameraRoll();
        }
    }

    private void shareToYoutube(View v) {
        if (!ShareHelper.isYoutubeInstalled()) {
            AlertDialogs.showAlertWithResIds(getActivity(), R.string.youtube_not_found, R.string.youtube_not_installed, null);
        } else {
            if (DensityUtils.getFreeSpaceMb() < requiredSpace) {
                AlertDialogs.showYesNoDialog(v.getContext(), R.string.low_disk_space, R.string.project_no_space, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            listener.shareToYoutube();
                        }
                    }
                });
            } else {
                Analytics.getInstance().trackShare("YouTube", listener.getProjectId());
                listener.shareToYoutube();
            }
        }
    }

    private void shareToEmail(View v) {
        if (DensityUtils.getFreeSpaceMb() < requiredSpace) {
            AlertDialogs.showYesNoDialog(v.getContext(), R.string.low_disk_space, R.string.project_no_space, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        listener.shareByEmail();
                    }
                }
            });
        } else {
            Analytics.getInstance().trackShare("Email", listener.getProjectId());
            listener.shareByEmail();
        }
    }

    private void shareToFacebook() {
        facebookShare = new FacebookShare(getActivity(), requiredSpace, listener);
        facebookShare.share();
    }

    private void shareToInstagram(View v) {
        if (!ShareHelper.isInstagramInstalled()) {
            AlertDialogs.showAlertWithResIds(getActivity(), R.string.instagram_not_found, R.string.instagram_not_installed, null);
        } else {
            if (DensityUtils.getFreeSpaceMb() < requiredSpace) {
                AlertDialogs.showYesNoDialog(v.getContext(), R.string.low_disk_space, R.string.project_no_space, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            listener.shareToInstagram();
                        }
                    }
                });
            } else {
                Analytics.getInstance().trackShare("Instagram", listener.getProjectId());
                listener.shareToInstagram();
            }
        }
    }

    private void shareToSnapchat(View v) {
        SnapchatLoginDialog.showUnavailableDialog(v.getContext());
    }

    private void shareToVine(View v) {
        if (DensityUtils.getFreeSpaceMb() < requiredSpace) {
            AlertDialogs.showYesNoDialog(v.getContext(), R.string.low_disk_space, R.string.project_no_space, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        listener.shareToVine();
                    }
                }
            });
        } else {
            Analytics.getInstance().trackShare("Vine", listener.getProjectId());
            listener.shareToVine();
        }
    }

    private void shareToVimeo(View v) {
        if (DensityUtils.getFreeSpaceMb() < requiredSpace) {
            AlertDialogs.showYesNoDialog(v.getContext(), R.string.low_disk_space, R.string.project_no_space, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        listener.shareToVimeo();
                    }
                }
            });
        } else {
            Analytics.getInstance().trackShare("Vimeo", listener.getProjectId());
            listener.shareToVimeo();
        }
    }

    private void onResolutionPicked(View v) {
        selectResolution(v);

        final int resolution = Integer.parseInt(v.getTag().toString());
        listener.setResolution(resolution);
    }

    public void selectResolution(View v) {
        dialogView.findViewById(R.id.ivShareResolutionLow).setActivated(false);
        dialogView.findViewById(R.id.ivShareResolutionMedium).setActivated(false);
        dialogView.findViewById(R.id.ivShareResolutionHigh).setActivated(false);

        v.setActivated(true);
    }

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookShare != null) {
            facebookShare.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void purchaseWatermarkRemoval() {
        if (getBillingManager() != null) {
            getBillingManager().purchase(getActivity(), new BillingHelper.PurchaseCallback() {
                @Override
                public void onPurchaseFinished(boolean success) {
                    onBillingResult(success);

                    if (listener != null) {
                        listener.onBillingResult(success);
                    }
                }
            });
        }
    }

    private BillingHelper getBillingManager() {
        return ((ShareActivity) getActivity()).getBillingHelper();
    }

    private void onBillingResult(boolean success) {
        if (getActivity() != null) {
            if (success) {
                watermarkButton.setVisibility(View.GONE);

                AlertDialogs.showAlertWithResId(getActivity(), R.string.billing_msg_success, null);
            } else {
                AlertDialogs.showAlertWithResId(getActivity(), R.string.billing_msg_failed, null);
            }
        }
    }

    public interface ShareListener {
        void saveToCameraRoll();

        void shareToVine();

        void shareByEmail();

        void shareToFacebook();

        void shareToInstagram();

        void shareToYoutube();

        void shareToVimeo();

        void onClose();

        void onBillingResult(boolean success);

        int getProjectId();

        void setResolution(int index);

        int getResolution();
    }
}
