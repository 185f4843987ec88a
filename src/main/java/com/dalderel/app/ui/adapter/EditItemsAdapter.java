/*
 * Feeds a RecyclerView from a list of Integer entries, each bound as the image of one item through
 * EditItemViewHolder.setImage. The click handler is attached once, when the holder is built, so
 * rebinding a holder to a new position needs no new listener. The position is read when the click
 * happens.
 */
package com.dalderel.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import video.shows.videoshow.video.R;

/**
 * Shows a row of images whose list entries are drawable resource ids. A click passes holder.getAdapterPosition() to
 * the listener as is, without looking it up in the list.
 */
public class EditItemsAdapter extends RecyclerView.Adapter<EditItemsAdapter.EditItemViewHolder> {
    /**
     * Held by reference and read on every getItemCount and bind, so changes to the list show only
     * after the RecyclerView is told to rebind.
     */
    private List<Integer> items;
    private OnItemClickListener listener;

    public EditItemsAdapter(List<Integer> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public EditItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return buildEditItemHolder(
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_edit_video_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(EditItemViewHolder holder, int position) {
        holder.setImage(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private EditItemViewHolder buildEditItemHolder(View itemView) {
        final EditItemViewHolder holder = new EditItemViewHolder(itemView);
        // Only the image view takes clicks, not the rest of the item view.
        holder.editItemImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    public static class EditItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.edit_item_image_view)
        ImageView editItemImageView;

        public EditItemViewHolder(View itemView) {
            super(itemView);

            // bind fills editItemImageView from itemView, so the field is already set when
            // buildEditItemHolder attaches the click listener to it.
            ButterKnife.bind(this, itemView);
        }

        public void setImage(int imageResource) {
            editItemImageView.setImageResource(imageResource);
        }
    }

    /**
     * Receives the value from holder.getAdapterPosition() unchanged.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
