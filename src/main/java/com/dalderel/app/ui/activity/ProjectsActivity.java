/*
 * Lists the stored video projects through an adapter backed by a raw database cursor, and
 * requeries on every resume and after each rename or delete. Row actions come back through the
 * ProjectActionListener callbacks: play and edit open other screens, delete and rename change the
 * database and requery, and share opens a dialog whose choices go to the export and upload methods
 * of the share base class. The project being shared is held in sharedProject. It outranks the list
 * selection as the current project and receives the Vimeo sign-in result when that returns as a
 * new intent.
 */
package com.dalderel.app.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.adapter.ProjectListAdapter;
import com.dalderel.app.ui.dialog.AlertDialogs;
import com.dalderel.app.ui.dialog.ShareDialog;
import com.dalderel.app.video.ErrorHandler;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;

import unnamed.DialogLayoutFactory;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.ShareHelper;
import video.shows.videoshow.video.R;

/**
 * The start screen: every project, newest first. A tap selects a row, which shows its actions and
 * a silent preview; a new project opens the editor empty.
 */
public class ProjectsActivity extends ShareActivity implements ProjectListAdapter.ProjectActionListener {

    /**
     * onNewIntent matches incoming data by this prefix and passes the same string on to the
     * upload.
     */
    static final String VIMEO_REDIRECT = "dalderel://projects/vimeo";

    private ProjectListAdapter adapter;
    private ShareDialog shareDialog;
    /**
     * Set by onShare and never cleared in this class, so it stays the current project after its
     * dialog closes.
     */
    private VideoProject sharedProject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);
        setShareTarget(ProjectsActivity.class);

        adapter = new ProjectListAdapter(this);
        adapter.setActionListener(this);
        ListView list = findViewById(R.id.lvProjects);
        list.setEmptyView(findViewById(R.id.tvProjectsEmpty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is held in the adapter, not in this activity.
                adapter.setProject(adapter.getProject(position));
            }
        });
        findViewById(R.id.tvNewProject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor closes at once without storage, so it is asked for here first.
                if (PermissionHelper.hasStoragePermission(ProjectsActivity.this)) {
                    startActivity(EditVideoActivity.createIntent(ProjectsActivity.this, 0, false));
                } else {
                    PermissionHelper.requestStoragePermission(ProjectsActivity.this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so projects saved or removed on other screens show up.
        requery();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the selection and preview while the screen is hidden, through the same call
        // detachPlayer makes.
        adapter.reset();
    }

    /**
     * The Vimeo sign-in comes back here with its code, and the shared project is uploaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        // Intents with no data, with no project being shared or with another URI are ignored; a
        // redirect without a code parameter still passes null on.
        if (data != null && sharedProject != null && data.toString().startsWith(VIMEO_REDIRECT)) {
            ShareHelper.uploadToVimeo(this, sharedProject.getFile(), data.getQueryParameter("code"), VIMEO_REDIRECT);
        }
    }

    @Override
    public boolean isLowDiskCheckEnabled() {
        // Returns false, so the base class's low-disk check is off on this screen.
        return false;
    }

    private void requery() {
        try {
            Dao<VideoProject, Integer> projects = getDaoManager().getVideoProjects();
            // orderBy with false sorts by the date column descending, newest first.
            PreparedQuery<VideoProject> query = projects.queryBuilder().orderBy("date", false).prepare();
            // Compiling on a read-only connection yields the raw Android cursor; the adapter also
            // gets the query so it can map each row back to a VideoProject.
            Cursor cursor = ((AndroidCompiledStatement) query.compile(
                    projects.getConnectionSource().getReadOnlyConnection(), StatementBuilder.StatementType.SELECT))
                    .getCursor();
            adapter.changeCursor(cursor, query);
            // Runs after changeCursor, so it works on the new rows.
            adapter.refreshSelection();
        } catch (Exception e) {
            // A failed query is only logged, and the list keeps its previous cursor.
            Logger.logException(e);
        }
    }

    @Override
    protected void attachPlayer() {
        // Invalidating makes the list rebuild every row from the adapter.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    protected void detachPlayer() {
        adapter.reset();
    }

    @Override
    protected VideoProject getCurrentProject() {
        // While a share is in progress, its project wins over the list selection.
        return sharedProject != null ? sharedProject : adapter.getSelectedProject();
    }

    @Override
    void onShareReady() {
        // The dialog is dismissed only while the activity is resumed; otherwise shareDialog stays
        // set, so a later call can still close it.
        if (shareDialog != null && isActivityResumed()) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }

    @Override
    public void onPlay(VideoProject p) {
        startActivity(PlayVideoActivity.createIntent(this, p.getId()));
    }

    @Override
    public void onEdit(VideoProject p) {
        startActivity(EditVideoActivity.createIntent(this, p.getId(), false));
    }

    @Override
    public void onDelete(final VideoProject p) {
        AlertDialogs.showYesNoDialog(this, R.string.app_name, R.string.delete_project_question,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes. The adapter is reset first so the
                        // selection no longer refers to the project, and requery then drops its
                        // row.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            adapter.reset();
                            ErrorHandler.deleteProject(p);
                            requery();
                        }
                    }
                });
    }

    @Override
    public void onTitle(final VideoProject p) {
        final Dialog dialog = DialogLayoutFactory.create(R.layout.dialog_single_field, this);
        ((TextView) dialog.findViewById(R.id.tvVideoFieldTitle)).setText(R.string.title);
        final EditText field = dialog.findViewById(R.id.etVideoFieldValue);
        field.setText(p.getTitle());
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty title keeps the dialog open; returning false lets the field handle the
                // action as it would by default.
                if (field.getText().length() == 0) {
                    return false;
                }
                // Any editor action with text commits it. The in-memory title changes even if the
                // database update fails, which is only logged, and requery then shows the stored
                // rows.
                dialog.dismiss();
                p.setTitle(field.getText().toString());
                try {
                    p.update();
                } catch (Exception e) {
                    Logger.logException(e);
                }
                requery();
                return true;
            }
        });
        dialog.findViewById(R.id.ivVideoFieldClearValue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                field.setText("");
            }
        });
        dialog.show();
    }

    @Override
    public void onShare(final VideoProject p) {
        // Set before the dialog shows, so getCurrentProject and the Vimeo redirect use this
        // project.
        sharedProject = p;
        shareDialog = new ShareDialog();
        shareDialog.show(getFragmentManager(), "dlg");
        // The project's estimated size in MB, so the dialog knows how much space the export needs.
        shareDialog.setRequiredSpace(p.calculateFilesizeInMb());
        shareDialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void saveToCameraRoll() {
                // Each target passes its own code to exportVideo; only the camera-roll save passes
                // true as the last argument.
                exportVideo(p, 2, 0, true);
            }

            @Override
            public void shareToVine() {
                // Vine and Instagram go through their own base-class methods instead of
                // exportVideo.
                ProjectsActivity.this.shareToVine(p);
            }

            @Override
            public void shareByEmail() {
                exportVideo(p, 4, 0, false);
            }

            @Override
            public void shareToFacebook() {
                exportVideo(p, 1, 0, false);
            }

            @Override
            public void shareToInstagram() {
                ProjectsActivity.this.shareToInstagram(p);
            }

            @Override
            public void shareToYoutube() {
                exportVideo(p, 3, 0, false);
            }

            @Override
            public void shareToVimeo() {
                exportVideo(p, 5, 0, false);
            }

            @Override
            public void onClose() {
                // Closing goes through the same resumed check, and sharedProject stays set.
                onShareReady();
            }

            @Override
            public void onBillingResult(boolean success) {
            }

            @Override
            public int getProjectId() {
                return p.getId();
            }

            @Override
            public void setResolution(int index) {
                // The chosen index goes to the base class, and getResolution reads it back from
                // the app's saved VideoSettings.
                ProjectsActivity.this.setResolution(index);
            }

            @Override
            public int getResolution() {
                return getAppSettings().getVideoSettings().getResolution();
            }
        });
    }
}
