/*
 * Lets the user pick Snapchat recipients for a video and sends it to them. onCreate fills a list
 * from SnapchatFriendManager, shares one check listener between the list rows and the My Story
 * checkbox, and loads the VideoProject whose id is in the intent. The listener keeps
 * selectedFriends in step with the checkboxes. Tapping next uploads in a background task through
 * SnapchatSender, then finishes with RESULT_OK.
 */
package com.dalderel.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.dalderel.app.entity.SnapchatFriend;
import com.dalderel.app.entity.SnapchatFriendManager;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.ui.adapter.SnapchatFriendAdapter;

import java.util.ArrayList;
import java.util.List;

import unnamed.AsyncRunner;
import unnamed.Logger;
import unnamed.ProgressTask;
import unnamed.SnapchatSender;

import video.shows.videoshow.video.R;

public class SnapchatShareToActivity extends BaseActivity {

  private String mediaId;
  private ListView friendList;
  private List<SnapchatFriend> friends = new ArrayList<>();
  private SnapchatFriendAdapter friendAdapter;
  private List<String> selectedFriends = new ArrayList<>();
  private VideoProject videoProject;
  private CompoundButton.OnCheckedChangeListener friendCheckedListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // The checkbox label is used as the recipient name, so the My Story box adds its own label
      // text to the same list; the contains check keeps a name from being added twice.
      String username = ((CheckBox) buttonView).getText().toString();
      if (buttonView.isChecked()) {
        if (!selectedFriends.contains(username))
          selectedFriends.add(username);
      } else
        selectedFriends.remove(username);

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_snapchat_shareto);

    Logger.trace();
    setTitleResource(R.string.send_to);

    friendList = findViewById(R.id.lvSnapchatFriends);
    friends = SnapchatFriendManager.getFriends();
    friendAdapter = new SnapchatFriendAdapter(friends);
    ((CheckBox) findViewById(R.id.cbSnapchatMyStory)).setOnCheckedChangeListener(friendCheckedListener);
    friendAdapter.setCheckListener(friendCheckedListener);
    friendList.setAdapter(friendAdapter);
    mediaId = getIntent().getStringExtra("media_id");
    // 0 is the default when the extra is absent, and then no project is queried.
    int videoId = getIntent().getIntExtra("video_id", 0);
    Logger.debug("video id " + videoId);
    if (videoId != 0) {
      try {
        videoProject = getDaoManager().getVideoProjects().queryForId(videoId);
      } catch (Exception e) {
        Logger.error(e);
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ivMainBack:
        finish();
        break;

      case R.id.tvMainNext:
        shareToSelectedFriends();
        break;
    }

  }

  protected void shareToSelectedFriends() {
    // Nothing is sent and the screen stays open when no recipient is checked.
    if (selectedFriends.size() == 0)
      return;
    AsyncRunner.execute(new ProgressTask(this) {

      @Override
      public Object doInBackground() throws Exception {
        return performUpload();
      }

      @Override
      public boolean showsProgress() {
        return true;
      }

      public Boolean performUpload() throws Exception {
        // The duration passed to the sender is capped at 10000, e.g. 14500 becomes 10000 while
        // 8000 is kept.
        long videoDuration = videoProject.getDuration();
        if (videoProject.getDuration() > 10000) {
          videoDuration = 10000;
        }
        SnapchatSender.sendMedia(mediaId, selectedFriends, videoProject.getTitle(), videoProject.getThumbnailPath(), videoDuration);
        setResult(RESULT_OK);
        finish();
        return true;
      }
    });
  }
}
