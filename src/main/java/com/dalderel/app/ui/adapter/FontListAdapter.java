/*
 * Feeds the subtitle fonts to a list widget and draws each one as a fixed "Aa" sample in that
 * font's typeface.
 */
package com.dalderel.app.ui.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import unnamed.SubtitleResources;

/**
 * Lists the subtitle fonts, each shown as a sample in its own typeface. Item ids are the font
 * indexes a subtitle stores.
 */
public class FontListAdapter extends BaseAdapter {

	private final List<SubtitleResources.SubtitleFont> fonts;

	public FontListAdapter(List<SubtitleResources.SubtitleFont> fonts) {
		this.fonts = fonts;
	}

	@Override
	public int getCount() {
		return fonts.size();
	}

	@Override
	public Object getItem(int position) {
		return fonts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView sample = (TextView) convertView;
		// A new sample is built once with fixed text and style; a recycled view only gets its
		// typeface swapped for the new position.
		if (sample == null) {
			sample = new TextView(parent.getContext());
			// Width is taken from the parent's height, so each cell is as wide as the row is tall,
			// e.g. 80 px square in an 80 px row.
			sample.setLayoutParams(new ViewGroup.LayoutParams(parent.getHeight(), ViewGroup.LayoutParams.MATCH_PARENT));
			sample.setGravity(Gravity.CENTER);
			sample.setTextColor(Color.WHITE);
			sample.setTextSize(20);
			sample.setText("Aa");
		}
		sample.setTypeface(fonts.get(position).loadTypeface(parent.getContext()));
		return sample;
	}
}
