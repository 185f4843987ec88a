/*
 * Binds a project's clips to cells: one cell per clip, then a plus-sign cell, then blank cells so
 * there are at least five in all. loadClips copies the project's clips into clipList and reloads
 * selectedClip by id, and reload does the same before rebinding. Selection is held in selectedClip
 * and selectedView. selectClip and setSelectedClip(null) change the outline directly on the held
 * views without a rebind, while setSelectedClip with a clip rebinds everything so that getView
 * records the selected cell. Frame images come from the clip picture or its cached thumbnail,
 * combined with one lazily scaled overlay bitmap.
 */
package com.dalderel.app.ui.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoProject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.BitmapLoader;
import unnamed.Logger;
import unnamed.ThemeAnimator;
import unnamed.ThumbnailCache;

import video.shows.videoshow.video.R;

/**
 * Adapter for the clips of a project, followed by an "add clip" slot.
 *
 */
public class ClipAdapter extends BaseAdapter {
    /**
     * Clip count from the last loadClips, and 0 when no project is set. The cell at index
     * clipCount gets the plus sign and any later cell is blank padding.
     */
    private int clipCount;
    /**
     * When true, the selected cell is made INVISIBLE instead of VISIBLE. It is only read while
     * binding or highlighting, so a change shows on the next bind or selection.
     */
    private boolean dimmed = false;

    /**
     * Stored as the inflated cell's tag. Its position is rewritten on every bind, so a recycled
     * view always reports the slot it currently shows.
     */
    public static class ClipViewHolder {
        ImageView frameView;
        ImageView transitionView;
        View addClipView;
        View borderView;
        View outlineView;
        View plusSignView;
        int position;

        public int getPosition() {
            return position;
        }
    }

    /**
     * Rebuilt by loadClips and null until a load runs with a project set. moveClip and saveOrder
     * need it to be non-null.
     */
    private List<VideoClip> clipList;
    private VideoClip selectedClip;
    private VideoProject project;
    /**
     * Cell that currently shows the selection, so unhighlightView can clear it without a rebind.
     * It is cleared whenever cells are about to be rebound.
     */
    private View selectedView;
    /**
     * Decoded and scaled once on first use, then reused for every frame this adapter builds.
     */
    private Bitmap overlayBitmap;

    /**
     * Examples: with 3 clips there are 5 cells (clips at 0 to 2, the plus sign at 3, blank at 4),
     * and with 7 clips there are 8 cells.
     */
    @Override
    public int getCount() {
        // at least five slots, plus one for the "add clip" button
        return clipCount >= 5 ? clipCount + 1 : 5;
    }

    @Override
    public Object getItem(int position) {
        return null;        // we don't use it.
    }

    @Override
    public long getItemId(int position) {
        return 0;           // we don't use it, but implement it just in case
    }

    public VideoProject getProject() {
        return project;
    }

    public int getClipCount() {
        return clipCount;
    }

    public List<VideoClip> getClipList() {
        return clipList;
    }

    public VideoClip getSelectedClip() {
        return selectedClip;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // if this is the first time bound - inflate layout and perform
            // first time binding
            LayoutInflater layoutInflater = LayoutInflater.from(DalderelApp.getAppContext());
            convertView = layoutInflater.inflate(R.layout.adapter_clip, parent, false);

            ClipViewHolder holder = new ClipViewHolder();
            holder.frameView = convertView.findViewById(R.id.ivClipFrame);
            holder.transitionView = convertView.findViewById(R.id.ivClipTransitionFrame);
            holder.addClipView = convertView.findViewById(R.id.flAddClip);
            holder.borderView = convertView.findViewById(R.id.ivClipBorder);
            holder.outlineView = convertView.findViewById(R.id.ivClipOutline);
            holder.plusSignView = convertView.findViewById(R.id.ivAddClipPlusSign);

            convertView.setTag(holder);
        }

        // A recycled view may still carry another slot's state, so every sub-view is reset to the
        // empty-slot defaults before this slot is bound.
        ClipViewHolder holder = (ClipViewHolder) convertView.getTag();
        holder.position = position;
        convertView.setVisibility(View.VISIBLE);
        holder.frameView.setImageResource(R.drawable.clip_blank);
        holder.transitionView.setVisibility(View.GONE);
        holder.addClipView.setVisibility(View.VISIBLE);
        holder.borderView.setVisibility(View.VISIBLE);
        holder.outlineView.setVisibility(View.INVISIBLE);

        // Slots without a clip. With 3 clips, position 3 shows the plus sign and position 4 shows
        // only the blank frame and border.
        if (clipCount <= position) {
            holder.plusSignView.setVisibility(clipCount == position ? View.VISIBLE : View.GONE);
            return convertView;
        }

        holder.plusSignView.setVisibility(View.GONE);

        if (clipList != null && clipList.size() > position) {
            VideoClip clip = clipList.get(position);

            boolean selected = isSelected(clip);
            // The cell is remembered so a later selectClip or setSelectedClip(null) can clear its
            // outline in place.
            if (selected) {
                selectedView = convertView;

                holder.outlineView.setVisibility(clip.isTransition() ? View.INVISIBLE : View.VISIBLE);
                if (!dimmed) {
                    convertView.setVisibility(View.VISIBLE);
                }
                else {
                    convertView.setVisibility(View.INVISIBLE);
                }
            }

            // Transitions show a small drawable instead of a frame, and the add and outline views
            // are hidden even when selected.
            if (clip.isTransition()) {
                int resId = getTransitionDrawable(clip, selected);
                holder.transitionView.setImageResource(resId);

                holder.transitionView.setVisibility(View.VISIBLE);
                holder.addClipView.setVisibility(View.GONE);
                holder.outlineView.setVisibility(View.GONE);
            }
            else {
                // The in-memory picture is preferred and the thumbnail cache keyed by file is the
                // fallback. If both are missing, the clip_blank image from the reset stays.
                if (clip.getPicture() != null) {
                    Bitmap croppedPicture = buildFrame(convertView.getResources(), clip.getPicture(), clip.getRotateAngle());
                    holder.frameView.setImageBitmap(croppedPicture);
                }
                else {
                    Bitmap thumbnail = ThumbnailCache.getInstance().get(clip.getFile());
                    if (thumbnail != null) {
                        Bitmap croppedBitmap = buildFrame(convertView.getResources(), thumbnail, clip.getRotateAngle());
                        holder.frameView.setImageBitmap(croppedBitmap);
                    }
                }
            }
            // The border stays visible only on plus-sign and padding slots.
            holder.borderView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Applies getView's selected look straight to a given view, found by id rather than through
     * the holder, so the selection can move without a rebind.
     */
    private void highlightClip(VideoClip clip, View view) {
        if (view == null || clip == null) {
            return;
        }

        View outlineView = view.findViewById(R.id.ivClipOutline);
        
        outlineView.setVisibility(clip.isTransition() ? View.INVISIBLE : View.VISIBLE);
        if (!dimmed) {
            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.INVISIBLE);
        }
        updateTransitionFrame(clip, view, true);
    }

    /**
     * Redraws the transition drawable using selectedClip, so it must run before selectedClip is
     * replaced, as selectClip does.
     */
    private void unhighlightView(View view) {
        if (view != null) {
            View outlineView = view.findViewById(R.id.ivClipOutline);
            outlineView.setVisibility(View.INVISIBLE);
            updateTransitionFrame(selectedClip, view, false);
        }
    }

    /**
     * Only acts on transitions: it swaps between the selected and plain drawable and hides the add
     * and outline views, as getView does.
     */
    private void updateTransitionFrame(VideoClip clip, View view, boolean selected) {
        if (clip == null || !clip.isTransition()) {
            return;
        }

        ImageView transitionView = view.findViewById(R.id.ivClipTransitionFrame);

        int resId = getTransitionDrawable(clip, selected);
        transitionView.setImageResource(resId);

        transitionView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.flAddClip).setVisibility(View.GONE);
        view.findViewById(R.id.ivClipOutline).setVisibility(View.GONE);
    }

    /**
     * Compares by id, so the fresh instance that loadClips puts in the list still matches.
     */
    private boolean isSelected(VideoClip clip) {
        return selectedClip != null && selectedClip.getId() == clip.getId();
    }

    // reload updated list of clips
    public void reload() {
        loadClips();

        // Runs after loadClips so getCount and getView see the new clipCount.
        notifyDataSetChanged();
    }

    // moving clip during drag-n-drop
    public void moveClip(int position, int newPosition) {
        // newPosition indexes the list after removal. For [A,B,C], moveClip(0,2) removes A to give
        // [B,C], then inserts it at 2 to give [B,C,A]. Nothing is notified or saved here, so
        // saveOrder persists the result.
        VideoClip movedClip = clipList.get(position);
        clipList.remove(movedClip);
        clipList.add(newPosition, movedClip);
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    /**
     * With null, the old cell is cleared in place. With a clip, selectedView is dropped and every
     * cell is rebound, so getView records the new selected cell.
     */
    public void setSelectedClip(VideoClip clip) {
        if (clip == null) {
            unhighlightView(selectedView);

            selectedClip = null;
            selectedView = null;
        }
        else {
            this.selectedClip = clip;
            this.selectedView = null;

            notifyDataSetChanged();
        }
    }

    /**
     * The old cell is unhighlighted before selectedClip changes, because unhighlightView draws the
     * old transition drawable from selectedClip.
     */
    public void selectClip(VideoClip clip, View view) {
        unhighlightView(selectedView);
        highlightClip(clip, view);

        selectedClip = clip;
        selectedView = view;
    }

    public void setProject(VideoProject project) {
        this.project = project;
    }

    // update ordering information for clips
    public void saveOrder() throws SQLException {
        // Orders 0 to n-1 follow the current list positions. Each clip is updated on its own, so
        // an SQLException partway leaves the earlier clips already saved.
        int order = 0;
        for (VideoClip clip : clipList) {
            clip.setOrder(order);
            clip.update();
            order++;
        }
    }

    public void loadClips() {
        clipCount = 0;
        // The held cell is dropped because every cell will be rebound against the new list.
        selectedView = null;

        if (project != null) {
            clipList = new ArrayList<VideoClip>();

            clipCount = project.getClipList().size();
            for(VideoClip clip : project.getClipList()) {
                // A recycled bitmap can't be drawn, so clearing it makes binding fall back to the
                // thumbnail cache.
                if (clip.getPicture() != null) {
                    if (clip.getPicture().isRecycled()) {
                        clip.setPicture(null);
                    }
                }

                // Swaps selectedClip for the reloaded instance with the same id, so selection
                // state points at the current object.
                if (selectedClip != null && selectedClip.getId() == clip.getId()) {
                    selectedClip = clip;
                }

                clipList.add(clip);
            }
        }

        Logger.debug("updated count to " + clipCount);
    }

    /**
     * Maps the clip's transition type to its small drawable, choosing the selected variant when
     * asked. Any other type returns 0.
     */
    private int getTransitionDrawable(VideoClip clip, boolean selected) {
        int resId = 0;

        switch (ThemeAnimator.TransitionType.fromClip(clip)) {
            case FLASH_BLACK:
                resId = selected ? R.drawable.transition_flash_black_small_selected : R.drawable.transition_flash_black_small;
                break;
            case FLASH_WHITE:
                resId = selected ? R.drawable.transition_flash_white_small_selected : R.drawable.transition_flash_white_small;
                break;
            case FADE_TO_BLACK:
                resId = selected ? R.drawable.transition_fade_to_black_small_selected : R.drawable.transition_fade_to_black_small;
                break;
            case FADE_TO_WHITE:
                resId = selected ? R.drawable.transition_fade_to_white_small_selected : R.drawable.transition_fade_to_white_small;
                break;
            default:
                break;
        }

        return resId;
    }

    private Bitmap buildFrame(Resources res, Bitmap frameBitmap, float angle) {
        // Target frame size in pixels, taken from dimension resources. The int casts drop any
        // fraction.
        int width = (int) res.getDimension(R.dimen.clip_frame_width);
        int height = (int) res.getDimension(R.dimen.clip_frame_height);

        if (overlayBitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap originalOverlay = BitmapFactory.decodeResource(res, R.drawable.clip_overlay, opts);
            overlayBitmap = Bitmap.createScaledBitmap(originalOverlay, width, height, false);
            // At the overlay's own size the scaled bitmap is the original itself.
            if (overlayBitmap != originalOverlay) {
                originalOverlay.recycle();
            }

            Logger.debug(opts.outWidth + "x" + opts.outHeight + " ; " + overlayBitmap.getWidth() + "x" + overlayBitmap.getHeight());
        }

        return applyOverlay(frameBitmap, overlayBitmap, angle);
    }

    /**
     * The overlay's own size is passed as the output size, so every built frame matches the
     * overlay dimensions.
     */
    private Bitmap applyOverlay(Bitmap srcBitmap, Bitmap overlayBitmap, float angle) {
        return BitmapLoader.combine(srcBitmap,
                overlayBitmap,
                overlayBitmap.getWidth(),
                overlayBitmap.getHeight(),
                angle);
    }
}
