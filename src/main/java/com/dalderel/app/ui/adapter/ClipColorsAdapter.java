/*
 * Lists the colors of a SubtitleColors object as tappable swatches and keeps one position marked
 * as selected. onBindViewHolder paints each swatch through ColorViewHolder.updateColor and shows
 * the frame only on the selected position. A tap or setSelectedPosition moves the mark and has
 * RecyclerView rebind both the old and the new row. A tap also passes the color value, not the
 * position, to the OnColorSelectedListener.
 */
package com.dalderel.app.ui.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import unnamed.SubtitleResources;

import video.shows.videoshow.video.R;

public class ClipColorsAdapter extends RecyclerView.Adapter<ClipColorsAdapter.ColorViewHolder> {
    private SubtitleResources.SubtitleColors colors;
    private OnColorSelectedListener listener;

    /**
     * -1 starts with no swatch marked, since no bound position equals it.
     */
    private int selectedPosition = -1;

    public ClipColorsAdapter(SubtitleResources.SubtitleColors colors, OnColorSelectedListener listener) {
        this.colors = colors;
        this.listener = listener;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return buildColorHolder(
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_clip_color_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        holder.updateColor(colors.getColor(position), selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return colors.getColorCount();
    }

    /**
     * Rebinds the previous row while selectedPosition still holds it, then the new one. Unlike a
     * tap, this does not call the listener.
     */
    public void setSelectedPosition(int position) {
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }

    private ColorViewHolder buildColorHolder(View itemView) {
        final ColorViewHolder holder = new ColorViewHolder(itemView);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int oldSelectedPosition = selectedPosition;
                // getAdapterPosition gives the holder's place at tap time, which can differ from
                // the position it was bound at when items have moved since.
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(oldSelectedPosition);
                notifyItemChanged(selectedPosition);
                listener.onColorSelected(colors.getColor(selectedPosition));
            }
        });
        return holder;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.colorItemLayout)
        View itemLayout;
        @BindView(R.id.colorIconView)
        View itemIconView;
        @BindView(R.id.colorSelectedFrameView)
        View itemFrameView;

        public ColorViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

        public void updateColor(int color, boolean selected) {
            // The cast needs the icon view's background in the item layout to be a
            // GradientDrawable. setColor recolors that shape in place, so no new drawable is set
            // on the view.
            GradientDrawable shape = (GradientDrawable) itemIconView.getBackground();
            shape.setColor(color);
            itemFrameView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
