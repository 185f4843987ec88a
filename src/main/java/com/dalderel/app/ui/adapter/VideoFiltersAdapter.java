/*
 * Shows an array of ResourceItem filters, each as an icon with its name, and marks one as selected
 * with a background drawable. The selection starts at index 0 and moves only when an icon is
 * tapped. A tap records the new position, rebinds the old and new rows, and hands the index, not
 * the ResourceItem, to the OnFilterSelectedListener. There is no setter to change the selection
 * from outside.
 */
package com.dalderel.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalderel.app.video.ResourceItem;

import video.shows.videoshow.video.R;

public class VideoFiltersAdapter extends RecyclerView.Adapter<VideoFiltersAdapter.VideoEffectViewHolder> {
    private ResourceItem[] filters;
    private OnFilterSelectedListener listener;

    /**
     * Starts at 0, so the first filter shows as selected before any tap, without the listener
     * being called.
     */
    private int selectedPosition = 0;

    public VideoFiltersAdapter(ResourceItem[] filters, OnFilterSelectedListener listener) {
        this.filters = filters;
        this.listener = listener;
    }

    @Override
    public VideoEffectViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return buildVideoEffectHolder(
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_videofilter_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(VideoEffectViewHolder holder, int position) {
        // Each bind sets both the icon and the background, so a recycled holder drops the mark it
        // had for its former position.
        holder.bindFilter(filters[position], selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return filters.length;
    }

    private VideoEffectViewHolder buildVideoEffectHolder(View itemView) {
        final VideoEffectViewHolder holder = new VideoEffectViewHolder(itemView);
        holder.itemIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before selectedPosition is overwritten, so the old item can still go
                // through notifyItemChanged.
                int oldSelectedPosition = selectedPosition;
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(oldSelectedPosition);
                notifyItemChanged(selectedPosition);
                // The listener receives an index into the filters array, the same value just
                // stored in selectedPosition.
                listener.onFilterSelected(selectedPosition);
            }
        });
        return holder;
    }

    public static class VideoEffectViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.filterIconImageView)
        ImageView itemIconImageView;
        @BindView(R.id.filterNameTextView)
        TextView itemNameTextView;

        public VideoEffectViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

        public void bindFilter(ResourceItem filter, boolean selected) {
            itemIconImageView.setImageResource(filter.getIconRes());
            itemNameTextView.setText(filter.getNameRes());
            // A resource id of 0 removes the background, which is how unselected items lose the
            // filter_behind mark.
            itemIconImageView.setBackgroundResource(selected ? R.drawable.filter_behind : 0);
        }
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(int index);
    }
}
