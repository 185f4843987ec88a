/*
 * A dialog fragment that collects login, caption and an optional category, then posts a video
 * project through VineApi. Once the activity exists, it reloads the project by id if needed,
 * prefills the saved login and fetches categories in the background. The fetch enables the arrow
 * views that step through the categories. Share checks the fields, then runs a background task
 * that logs in, saves the credentials, uploads the video with a cancellable progress dialog,
 * uploads the thumbnail and posts. On success it shows a completion alert that leads to the rating
 * prompt, and closes.
 */
package com.dalderel.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dalderel.app.db.DatabaseManager;
import com.dalderel.app.entity.SocialMediaInfo;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.entity.VineCategory;
import com.dalderel.app.exception.CancelOperationException;

import java.util.List;

import unnamed.AsyncRunner;
import unnamed.Logger;
import unnamed.ProgressTask;
import unnamed.SocialMediaStorage;
import unnamed.UploadProgress;
import unnamed.VineApi;

import video.shows.videoshow.video.R;

public class VineDialog extends DialogFragment {

    @BindView(R.id.etDialogEmail)
    EditText mEmail;
    @BindView(R.id.etDialogPass)
    EditText mPassword;
    @BindView(R.id.etDialogCaption)
    EditText mCaption;
    @BindView(R.id.etDialogCategory)
    TextView mCategory;
    @BindView(R.id.ivDialogArrowL)
    View mCategoryLeftView;
    @BindView(R.id.ivDialogArrowR)
    View mCategoryRightView;

    /**
     * Needed by shareVideo for the file, the thumbnail and the hashtag setting.
     */
    private VideoProject project;

    private SocialMediaInfo socialInfo;
    /**
     * Filled on a worker thread by loadCategories; null until then, which the arrow handlers check
     * before moving.
     */
    private List<VineCategory> categories;
    // -1 means no category is selected
    private int categoryIndex = -1;

    private Unbinder unbinder;

    public static VineDialog newInstance(VideoProject project) {
        VineDialog dialog = new VineDialog();
        dialog.setProject(project);
        // The id lets a dialog that the system makes again read its project back.
        Bundle args = new Bundle();
        args.putInt("video_id", project.getId());
        dialog.setArguments(args);
        return dialog;
    }

    private void setProject(VideoProject project) {
        this.project = project;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside are ignored so the typed form is not lost; the soft keyboard is shown
        // and the window resizes around it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().windowAnimations = R.style.ShareDialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vine, container, false);
        // Kept so onDestroyView can clear the bound fields; after that the views are null, which
        // the category callback checks.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (project == null) {
            try {
                project = DatabaseManager.getInstance().getHelper().getDaoManager().getVideoProjects()
                        .queryForId(getArguments().getInt("video_id"));
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        socialInfo = SocialMediaStorage.getInstance().getSocialMediaInfo();
        // Only the email is prefilled; the saved password is not put back into its field.
        if (socialInfo.hasVineInfo())
            mEmail.setText(socialInfo.getVineLogin());
        loadCategories();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void loadCategories() {
        ProgressTask<Boolean> callback = new ProgressTask<Boolean>(getActivity()) {
            @Override
            public Boolean doInBackground() throws Exception {
                categories = VineApi.fetchCategories();
                Logger.debug("success");
                return true;
            }

            @Override
            public boolean showsProgress() {
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                Logger.debug("visible " + VineDialog.this.isVisible());
                // The fetch may finish after onDestroyView has unbound the views, so the null
                // check skips the UI update in that case. This is the only place the arrows are
                // made visible.
                if (mCategory != null) {
                    mCategory.setTextColor(Color.parseColor("#00a478"));
                    mCategoryLeftView.setVisibility(View.VISIBLE);
                    mCategoryRightView.setVisibility(View.VISIBLE);
                }
            }
        };
        AsyncRunner.execute(callback);
    }

    @OnClick
    public void onClickShare() {
        shareVideo();
    }

    @OnClick
    public void onClickCancel() {
        dismiss();
    }

    @OnClick
    public void onClickCategoryArrow(View clickedView) {
        // Any view other than the left arrow counts as next.
        if (clickedView.getId() == R.id.ivDialogArrowL) {
            previousCategory();
        } else {
            nextCategory();
        }
    }

    /**
     * Steps back through the list; stepping back from index 0 returns to -1 and shows the
     * placeholder text. Does nothing when already at -1.
     */
    private void previousCategory() {
        if (categories == null || categoryIndex == -1) return;

        if (categoryIndex == 0) {
            categoryIndex = -1;
            mCategory.setText(R.string.category);
        } else {
            categoryIndex--;
            mCategory.setText(categories.get(categoryIndex).getName());
        }
    }

    /**
     * Steps forward, stopping at the last item: with 3 categories, the index goes -1, 0, 1, 2 and
     * then stays at 2. The first press from -1 selects item 0.
     */
    private void nextCategory() {
        if (categories == null) return;
        if (categories.size() > categoryIndex + 1) {
            categoryIndex++;
            mCategory.setText(categories.get(categoryIndex).getName());
        }
    }

    public void shareVideo() {
        // Whitespace-only input counts as empty and moves focus to that field with an alert;
        // trimming is used only for the check, and the values are sent as typed.
        final String email = mEmail.getText().toString();
        final String password = mPassword.getText().toString();
        // Read here on the main thread; the upload runs on a worker while the view may be gone.
        final String caption = mCaption.getText().toString();
        if (email.trim().length() == 0) {
            mEmail.requestFocus();
            AlertDialogs.showAlertWithResId(getActivity(), R.string.email_can_not_be_empty, null);
        } else if (password.trim().length() == 0) {
            mPassword.requestFocus();
            AlertDialogs.showAlertWithResId(getActivity(), R.string.password_can_not_be_empty, null);
        } else {
            ProgressTask<Boolean> callback = new ProgressTask<Boolean>(getActivity()) {

                @Override
                public Boolean doInBackground() throws Exception {
                    return uploadPost();
                }

                @Override
                public void onPreExecute() {
                    // Handed to the task through setProgressDialog so onProgress and isCancelled
                    // below can reach it. Pressing cancel or back cancels it, which calls
                    // cancelTask.
                    ProgressDialog progressDialog = new ProgressDialog(VineDialog.this.getActivity());
                    progressDialog.setMessage(VineDialog.this.getActivity().getString(R.string.uploading));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setButton(Dialog.BUTTON_NEGATIVE, VineDialog.this.getString(R.string.cancel), new
                            DialogInterface
                                    .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelTask();
                        }
                    });
                    progressDialog.show();
                    setProgressDialog(progressDialog);
                }

                public Boolean uploadPost() throws Exception {
                    // Credentials are saved only after login returns without throwing, so a failed
                    // login leaves the stored ones unchanged.
                    VineApi.login(email, password);
                    socialInfo.setVineLogin(email);
                    socialInfo.setVinePass(password);
                    socialInfo.update();

                    Logger.debug("uploading video file...");
                    String videoUrl = VineApi.uploadVideo(project.getFile(), new UploadProgress
                            .Listener() {
                        @Override
                        public void onProgress(float progress) {
                            // progress is cast to int for the bar, so 42.7 shows as 42.
                            getProgressDialog().setProgress((int) progress);
                        }

                        @Override
                        public boolean isCancelled() {
                            // The upload counts as cancelled once the progress dialog is gone or
                            // no longer showing, for example after the cancel button.
                            return getProgressDialog() == null || !getProgressDialog()
                                    .isShowing();
                        }
                    });
                    Logger.debug("uploading thumbnail...");
                    String thumbnailUrl = VineApi.uploadThumbnail(project
                            .getThumbnailPath());
                    Logger.debug("uploading post...");
                    boolean autoAddHashtag = project.isAutoAddHashtag();
                    // With auto hashtag on, the hashtag string is appended directly to the
                    // caption; category id 0 is sent when none is chosen.
                    VineApi.postVine(videoUrl, thumbnailUrl, autoAddHashtag ? caption +
                                    VineDialog.this.getString(R.string.dalderel_hashtag)
                                    : caption,
                            categoryIndex == -1 ? 0 : categories.get(categoryIndex).getId());
                    Logger.debug("success");
                    return true;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    try {
                        AlertDialogs.showAlertWithResIds(VineDialog.this.getActivity(), R.string
                                        .upload_complete,
                                R.string
                                        .video_uploaded, new DialogInterface.OnClickListener() {

                                    // The activity is captured when the listener is created,
                                    // because getActivity() returns null once this fragment is
                                    // dismissed just below.
                                    final Activity activity = VineDialog.this.getActivity();

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialogs.showRatingDialog(activity);
                                    }
                                });
                        VineDialog.this.dismiss();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }

                @Override
                public void onError(Exception error) {
                    // A cancellation is logged and dropped so no error is shown; other errors go
                    // to ProgressTask's default handling.
                    if (error instanceof CancelOperationException) {
                        Logger.debug("operation was cancelled by user");
                        return;
                    }
                    super.onError(error);
                }
            };
            AsyncRunner.execute(callback);
        }
    }

}
