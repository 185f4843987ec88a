package com.dalderel.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalderel.app.entity.SnapchatFriend;
import com.dalderel.app.entity.SnapchatFriendManager;
import com.dalderel.app.entity.SocialMediaInfo;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.exception.SnapchatApiException;
import com.dalderel.app.ui.activity.SnapchatShareToActivity;

import java.util.List;

import org.json.JSONObject;

import unnamed.AsyncRunner;
import unnamed.Clock;
import unnamed.Logger;
import unnamed.SnapchatApi;
import unnamed.SocialMediaStorage;
import unnamed.ProgressTask;
import unnamed.ProgressMultipartEntity;

import video.shows.videoshow.video.R;

public class SnapchatLoginDialog extends DialogFragment implements View.OnClickListener {
    private EditText usernameField;
    private EditText passwordField;
    private boolean loading;
    private VideoProject project;
    private Dialog googleLoginDialog;
    private SocialMediaInfo socialInfo;
    private long uploadId;

    public SnapchatLoginDialog() {
        this.socialInfo = SocialMediaStorage.getInstance().getSocialMediaInfo();
    }

    public static SnapchatLoginDialog newInstance(VideoProject project) {
        final SnapchatLoginDialog dialog = new SnapchatLoginDialog();
        dialog.setProject(project);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.trace();

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = R.style.ShareDialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_snapchat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.bSharePost).setOnClickListener(this);
        getView().findViewById(R.id.bShareCancel).setOnClickListener(this);

        usernameField = getView().findViewById(R.id.etDialogUsername);
        passwordField = getView().findViewById(R.id.etDialogPass);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitLogin();
                    return true;
                }
                return false;
            }
        });

        // Saved credentials: log in right away with the form hidden
        if (socialInfo.hasSnapchatInfo()) {
            usernameField.setText(socialInfo.getSnapchatLogin());
            usernameField.setSelection(usernameField.getText().length());

            passwordField.setText(socialInfo.getSnapchatPass());
            passwordField.setSelection(passwordField.getText().length());

            getView().setVisibility(View.GONE);

            getView().post(new Runnable() {

                @Override
                public void run() {
                    submitLogin();
                }
            });
        }
    }

    private long getUploadId() {
        if (uploadId == 0) {
            uploadId = Clock.now();
        }
        return uploadId;
    }

    private void setLoading(final boolean loading) {
        this.loading = loading;

        if (getView() != null) {
            getView().setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1010) {
            if (resultCode == Activity.RESULT_OK) {
                AlertDialogs.showAlertWithResIds(getActivity(), R.string.upload_complete, R.string.video_uploaded, new DialogInterface.OnClickListener() {
                    final Activity activity = getActivity();

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialogs.showRatingDialog(activity);
                    }
                });
            }

            dismiss();
        }
    }

    private void setProject(VideoProject project) {
        this.project = project;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bSharePost:
                submitLogin();

                break;

            case R.id.bShareCancel:
                dismiss();

                break;
        }
    }

    public void submitLogin() {
        final String username;
        final String password;

        if (!socialInfo.hasSnapchatInfo()) {

            username = usernameField.getText().toString();
            password = passwordField.getText().toString();

            if (username.trim().length() == 0) {
                usernameField.requestFocus();

                AlertDialogs.showAlertWithResId(getActivity(), R.string.username_can_not_be_empty, null);
                return;
            }


            if (password.trim().length() == 0) {
                passwordField.requestFocus();
                AlertDialogs.showAlertWithResId(getActivity(), R.string.password_can_not_be_empty, null);
                return;
            }
        }

        loginSnapchat();
    }

    private void loginSnapchat() {
        AsyncRunner.execute(new ProgressTask(getActivity()) {

            @Override
            public Object doInBackground() throws Exception {
                return getAttestation();
            }

            @Override
            public boolean canStart() {
                final boolean result = super.canStart();
                if (!result) {
                    dismiss();
                }
                return result;
            }

            public String getAttestation() throws Exception {
                Logger.info("SnapAuth: getAttestation");
                final String googleAttestation = "ie";
                socialInfo.setGoogleAttestation(googleAttestation);
                return googleAttestation;
            }

            @Override
            public void onError(Exception e) {
                handleError(this, e);
            }

            public void onAttestationReceived(String result) {
                super.onPostExecute(result);
                promptGoogleLogin();
            }

            @Override
            public void onPostExecute(Object result) {
                onAttestationReceived((String) result);
            }

        });
    }

    private void promptGoogleLogin() {
        if (socialInfo.hasGoogleInfo()) {
            loginGoogle();
        } else {
            googleLoginDialog = new Dialog(getActivity());
            googleLoginDialog.setContentView(R.layout.dialog_google_login);
            googleLoginDialog.setTitle(R.string.input_google_login_details);

            final EditText emailField = googleLoginDialog
                    .findViewById(R.id.etGoogleLoginEmail);
            final EditText googlePasswordField = googleLoginDialog
                    .findViewById(R.id.etGoogleLoginPassword);

            googleLoginDialog.findViewById(R.id.bGoogleLoginCancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            googleLoginDialog.dismiss();
                        }
                    }
            );

            googleLoginDialog.findViewById(R.id.bGoogleLoginSubmit).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (emailField.getText().toString().trim().length() == 0) {
                                emailField.requestFocus();

                                AlertDialogs.showAlertWithResId(getActivity(), R.string.email_can_not_be_empty, null);
                            } else if (googlePasswordField.getText().toString().trim().length() == 0) {
                                googlePasswordField.requestFocus();

                                AlertDialogs.showAlertWithResId(getActivity(), R.string.password_can_not_be_empty, null);
                            } else {
                                final String email = emailField.getText().toString();
                                final String password = googlePasswordField.getText().toString();

                                socialInfo.setGoogleLogin(email);
                                socialInfo.setGooglePass(password);

                                loginGoogle();
                            }
                        }
                    }
            );

            googleLoginDialog.show();
        }
    }

    private void loginGoogle() {

        AsyncRunner.execute(new ProgressTask(getActivity()) {

            @Override
            public Object doInBackground() throws Exception {
                return callGoogleLogin();
            }

            public String callGoogleLogin()
                    throws Exception {
                Logger.info("SnapAuth: loginGoogle");
                return SnapchatApi.loginGoogle(socialInfo.getGoogleLogin(), socialInfo.getGooglePass());
            }

            @Override
            public void onError(Exception e) {
                handleError(this, e);
            }

            public void onGoogleLoggedIn(String result) {
                super.onPostExecute(result);

                if (googleLoginDialog != null) {
                    googleLoginDialog.dismiss();
                }

                saveCredentialsAndUpload(result);
            }

            @Override
            public void onPostExecute(Object result) {
                onGoogleLoggedIn((String) result);
            }

        });
    }

    private void saveCredentialsAndUpload(String result) {
        socialInfo.setSnapchatLogin(usernameField.getText().toString());
        socialInfo.setSnapchatPass(passwordField.getText().toString());

        uploadVideo(result);
    }

    private void uploadVideo(final String googleToken) {
        final String mediaId = SnapchatApi.createMediaId(socialInfo.getSnapchatLogin());

        AsyncRunner.execute(new ProgressTask(getActivity()) {

            @Override
            public Object doInBackground() throws Exception {
                return loginWithBearer();
            }

            @Override
            public void showProgress() {
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getActivity().getString(R.string.uploading));
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTask();

                        // The form was hidden for an automatic login, so close the whole dialog
                        if (getView() == null || getView().getVisibility() == View.VISIBLE) return;

                        dismiss();
                    }
                });
                dialog.show();

                setProgressDialog(dialog);
            }

            public Boolean loginWithBearer() throws Exception {
                socialInfo.setSnapchatLogin(usernameField.getText().toString());
                socialInfo.setSnapchatPass(passwordField.getText().toString());

                final JSONObject response = SnapchatApi.getDeviceTokens();
                final String token1i = response.getString("dtoken1i");
                final String token1v = response.getString("dtoken1v");

                Logger.info("SnapAuth: loginWithBearer");
                final boolean loggedIn = SnapchatApi.login(socialInfo.getSnapchatLogin(),
                        passwordField.getText().toString(), googleToken, token1i, token1v,
                        socialInfo.getGoogleAttestation(), getUploadId());
                if (!loggedIn) {
                    return false;
                } else {
                    final List<SnapchatFriend> friends = SnapchatApi.getFriends();

                    Logger.info("SnapAuth: setFriends");
                    SnapchatFriendManager.setFriends(friends);

                    Logger.info("SnapAuth: uploadVideo");
                    SnapchatApi.uploadVideo(mediaId, project.getFile(),
                            new ProgressMultipartEntity.ProgressListener() {

                                @Override
                                public void onProgress(float state) {
                                    getProgressDialog().setProgress((int) state);
                                }

                                @Override
                                public boolean isCancelled() {
                                    return getProgressDialog() == null
                                            || !getProgressDialog().isShowing();
                                }
                            });

                    Logger.debug("success");
                }

                return true;
            }

            @Override
            public void onError(Exception e) {
                handleError(this, e);
            }

            public void onUploadFinished(Boolean result) {
                super.onPostExecute(result);

                if (!result) {
                    showUnavailableDialog(getContext());
                } else {
                    try {
                        socialInfo.update();

                        final Intent intent = new Intent(getActivity(), SnapchatShareToActivity.class);
                        intent.putExtra("video_id", project.getId());
                        intent.putExtra("media_id", mediaId);

                        startActivityForResult(intent, 1010);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            }

            @Override
            public void onPostExecute(Object result) {
                onUploadFinished((Boolean) result);
            }

        });
    }

    private void handleError(ProgressTask task, Exception e) {
        setLoading(false);

        if (e instanceof SnapchatApiException) {

            task.getProgressDialog().dismiss();

            showUnavailableDialog(task.getContext());
        } else {
            task.hideProgress();

            AlertDialogs.showError(task.getContext(), e);
        }
    }

    public static void showUnavailableDialog(final Context context) {
        AlertDialogs.showDialog(context, context.getString(R.string.snapchat_unavailable_title),
                context.getString(R.string.snapchat_unavailable_message),
                context.getString(R.string.snapchat_unavailable_button), true, null);
    }

}
