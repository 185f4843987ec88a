/*
 * Shows sound items as an expandable list. Playable groups show a check icon; other groups are
 * bold and show an expand icon. The item whose id equals selectedId shows the "on" icon. A
 * fast-scroll index is built from the upper-cased first letter of each group title, with one
 * section for each run of groups that share a letter.
 */
package com.dalderel.app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.DensityUtils;
import unnamed.Logger;
import unnamed.SoundItem;

import video.shows.videoshow.video.R;

public class SoundPickerAdapter extends BaseExpandableListAdapter implements
		SectionIndexer {

	private Context context;

	private SparseArray<String> sectionLetters = new SparseArray<String>();

	private String[] sectionTitles;

	private ArrayList<SoundItem> groups;

	private int nestLevel;

	private int selectedId = -1;

	/**
	 * Example: the titles "Ambient", "Alarm", "Bell" give sectionLetters {0:"A", 2:"B"} and
	 * sectionTitles ["A","B"]. An empty title throws on substring, is logged and keeps the
	 * previous letter, so it starts no section. Unsorted titles such as "A…", "B…", "A…" produce
	 * "A" twice.
	 */
	public SoundPickerAdapter(Context context, ArrayList<SoundItem> groups) {
		this.context = context;
		this.groups = groups;
		String lastTitle = "", title;
		int i = 0;
		List<String> sections = new ArrayList<String>();
		for (SoundItem item : groups) {
			try {
				// Locale.US keeps the upper-casing the same whatever the device locale.
				title = item.getTitle().substring(0, 1).toUpperCase(Locale.US);
                if (!title.equals(lastTitle)) {
                    sectionLetters.put(i, title);
                    sections.add(title);
                }
			} catch (IndexOutOfBoundsException e) {
				Logger.error(e);
				title = lastTitle;
			}
            lastTitle = title;
			i++;
		}
		sectionTitles = new String[sections.size()];
		sections.toArray(sectionTitles);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, although hasStableIds reports true.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChildren().size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		SoundItem item = (SoundItem) groups.get(groupPosition).getChildren()
				.get(childPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_sound_picker_child,
					parent, false);
		}

		bindChild(convertView, item);

		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		SoundItem item = groups.get(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_sound_picker_group,
					parent, false);
		}
		bindGroup(convertView, item);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Invalidating makes every visible row rebind, so the old and new selections both update their
	 * icons.
	 */
	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
		notifyDataSetInvalidated();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private void bindChild(View convertView, SoundItem item) {
		convertView.setTag(item.getId());

		TextView titleView = convertView
				.findViewById(R.id.textChild);
		titleView.setText(item.getTitle());

		ImageView preview = convertView
				.findViewById(R.id.ivSoundPlay);
		setPlayIcon(preview, selectedId == item.getId());
	}

	private void bindGroup(View convertView, SoundItem item) {
		convertView.setTag(item.getId());

		TextView headerTV = convertView.findViewById(R.id.textGroup);
		headerTV.setText(item.getTitle());

		View expandIcon = convertView.findViewById(R.id.ivExpandIcon);
		ImageView preview = convertView
				.findViewById(R.id.ivSoundPlay);

		setPlayIcon(preview, selectedId == item.getId());

		// Non-playable groups act as folders: bold title, expand icon and no check icon.
		if (!item.isPlayable()) {
			headerTV.setTypeface(null, Typeface.BOLD);
			preview.setVisibility(View.GONE);
			expandIcon.setVisibility(View.VISIBLE);
		} else {
			headerTV.setTypeface(null, Typeface.NORMAL);
			expandIcon.setVisibility(View.GONE);
			preview.setVisibility(View.VISIBLE);
			// The 20 dp right margin is set only at nest level 0 and is never reset here, so a
			// recycled view keeps it.
			if (nestLevel == 0) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) preview
						.getLayoutParams();
				lp.rightMargin = DensityUtils.dpToPx(20);
			}
		}
	}

	private void setPlayIcon(ImageView playBtn, boolean playing) {
		if (playing) {
			playBtn.setImageResource(R.drawable.sound_picker_checkbox_on);
		} else {
			playBtn.setImageResource(R.drawable.sound_picker_checkbox_off);
		}
	}

	@Override
	public Object[] getSections() {
		return sectionTitles;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// SparseArray keys are kept in ascending order with one key per section. The key at a
		// section's index is therefore that section's first group, so index 1 in the example above
		// returns 2.
		return sectionLetters.keyAt(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * Does not notify; the new level affects only rows bound afterwards.
	 */
	public void setIndent(int nestLevel) {
		this.nestLevel = nestLevel;
	}

}
