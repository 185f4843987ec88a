/*
 * Supplies one colour swatch per entry in a SubtitleColors set. Each swatch's background is set to
 * its colour, and the colour is stored as the view's tag. Items are the colour values, and ids are
 * positions.
 */
package com.dalderel.app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import unnamed.SubtitleResources;

import video.shows.videoshow.video.R;

public class SubtitleColorAdapter extends BaseAdapter {

	private SubtitleResources.SubtitleColors colors;

	public SubtitleColorAdapter(SubtitleResources.SubtitleColors colors) {
		this.colors = colors;
	}

	@Override
	public int getCount() {
		return colors.getColorCount();
	}

	@Override
	public Object getItem(int position) {
		return colors.getColor(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_subtitle_color, parent, false);
		}

		View swatch = convertView.findViewById(R.id.vColor);
		int color = (Integer) getItem(position);
		// A colour of -1 leaves the tag null, but the background is still set to that value.
		swatch.setTag(color != -1 ? color : null);
		swatch.setBackgroundColor(color);
		swatch.requestLayout();
		return convertView;
	}

}
