/*
 * Shows a given list of frames as equal-width thumbnails that share the parent's width, all
 * rotated by one angle, with extra margins on the first and last item.
 */
package com.dalderel.app.ui.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.VideoFrame;

import java.util.List;

import unnamed.ThumbnailCache;

import video.shows.videoshow.video.R;

public class TrimFrameAdapter extends BaseAdapter {
    private int leftMargin;
    private int rightMargin;
    /**
     * One angle applied to every cell on its next bind.
     */
    private int rotation;

    private List<VideoFrame> frames;

    @Override
    public Object getItem(int position) {
        return getFrame(position);
    }

    @Override
    public int getCount() {
        // setFrames must be called before the adapter is attached.
        return frames.size();
    }

    public VideoFrame getFrame(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;           // we don't use it, but implement it just in case
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * No view holder is used, so the image view is looked up by id on every bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // if this is the first time bound - inflate layout and perform
            // first time binding
            LayoutInflater layoutInflater = LayoutInflater.from(DalderelApp.getAppContext());
            convertView = layoutInflater.inflate(R.layout.adapter_frame_trim, parent, false);
        }

        VideoFrame frame = frames.get(position);

        ImageView frameView = convertView.findViewById(R.id.ivVideoFrame);
        frameView.setClipBounds(null);
        frameView.setRotation(rotation);

        // For a 600 px parent and 8 frames each cell is 75 px wide. Integer division drops any
        // remainder, and before layout a parent width of 0 gives 0.
        frameView.getLayoutParams().width = parent.getWidth() / getCount();
        frameView.requestLayout();

        // The picture is preferred, then the cached thumbnail for the file. If the cache has no
        // entry, the image view keeps whatever it already shows.
        if (frame.getPicture() != null) {
            frameView.setImageBitmap(frame.getPicture());
        }
        else if (frame.getFile() != null) {
            Bitmap frameBitmap = ThumbnailCache.getInstance().get(frame.getFile());
            if (frameBitmap != null) {
                frameView.setImageBitmap(frameBitmap);
            }
        }
        else {
            frameView.setImageResource(R.drawable.test_frame);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) frameView.getLayoutParams();

        // Same margin rule as the frame strip: with one frame only leftMargin applies.
        if (position == 0) {
            lp.leftMargin = leftMargin;
            lp.rightMargin = 0;
        }
        else if (position + 1 == getCount()) {
            lp.leftMargin = 0;
            lp.rightMargin = rightMargin;
        }
        else {
            lp.leftMargin = 0;
            lp.rightMargin = 0;
        }
        frameView.setLayoutParams(lp);

        return convertView;
    }

    /**
     * Does not notify the view, so the caller must do that after swapping the list.
     */
    public void setFrames(List<VideoFrame> frames) {
        this.frames = frames;
    }
}
