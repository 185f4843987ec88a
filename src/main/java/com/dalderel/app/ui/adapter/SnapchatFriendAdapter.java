/*
 * Lists friends as checkboxes labelled with their names and remembers which names are checked, so
 * recycled rows show the right state. Each change is then passed on to an optional outside
 * listener. Because checked state is kept by name, two friends with the same name are checked or
 * unchecked together.
 */
package com.dalderel.app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.SnapchatFriend;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import video.shows.videoshow.video.R;

public class SnapchatFriendAdapter extends BaseAdapter {

	private List<SnapchatFriend> friends;
	private CompoundButton.OnCheckedChangeListener checkListener;
	/**
	 * Holds the checked friends' display names, the only record of selection that survives row
	 * recycling.
	 */
	private final Set<String> checkedNames = new HashSet<>();
	/**
	 * The same listener goes on every row. It receives the CheckBox, not a position, keeps the
	 * checked names and passes the change on.
	 */
	private final CompoundButton.OnCheckedChangeListener rowListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				checkedNames.add(buttonView.getText().toString());
			} else {
				checkedNames.remove(buttonView.getText().toString());
			}
			if (checkListener != null) {
				checkListener.onCheckedChanged(buttonView, isChecked);
			}
		}
	};
	
	public SnapchatFriendAdapter(List<SnapchatFriend> friends) {
		this.friends = friends;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
		return friends != null ? friends.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The listener receives the row's CheckBox and its new state, not a position or a friend.
	 */
	public void setCheckListener(CompoundButton.OnCheckedChangeListener checkListener) {
		this.checkListener = checkListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The inflated layout's root must itself be a CheckBox, because it is cast to one
			// below.
			convertView = LayoutInflater.from(DalderelApp.getAppContext()).inflate(
					R.layout.adapter_checkbox_item, parent, false);
		}
		CheckBox checkbox = (CheckBox) convertView;
		// A reused row shows its own friend's state, set before its listener is attached.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setText(friends.get(position).getName());
		checkbox.setChecked(checkedNames.contains(friends.get(position).getName()));
		checkbox.setOnCheckedChangeListener(rowListener);
		return convertView;
	}
}
