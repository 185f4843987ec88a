/*
 * Flattens the frames of all the project's clips into one strip. rebuildFrames walks the clips in
 * order and generates frames for any clip that has none. A running duration gives each frame its
 * start time and the fractional strip positions of the 6.5 s, 10 s and 60 s marks and of subtitle
 * and sound bubbles. getView binds each frame with dividers at clip edges, a solid color for
 * transitions and extra margins at the two ends. reload resets the marks and rebuilds, refresh
 * also notifies the view, and getCount reports the count from the last rebuild.
 */
package com.dalderel.app.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalderel.app.DalderelApp;
import com.dalderel.app.entity.AudioData;
import com.dalderel.app.entity.Bubble;
import com.dalderel.app.entity.SubtitleData;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoFrame;
import com.dalderel.app.entity.VideoProject;
import com.dalderel.app.video.FrameLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.Logger;
import unnamed.ThemeAnimator;
import unnamed.ThumbnailCache;

import video.shows.videoshow.video.R;

/**
 * Adapter for the frames of all clips in a project.
 *
 */
public class FrameAdapter extends BaseAdapter {
    public static class FrameViewHolder {
        ImageView frameView;
        View leftDivider;
        View rightDivider;
        int position;

        public int getPosition() {
            return position;
        }
    }

    /**
     * Frame count from the last rebuild. The bubble math reads the previous build's value while a
     * rebuild is in progress.
     */
    private int frameCount;
    /**
     * Running sum during a rebuild that already includes the current clip, so totalFrames -
     * allFrames is the number of frames before that clip.
     */
    private int totalFrames;
    private int leftMargin;
    private int rightMargin;
    /**
     * Mark positions are fractional frame indexes, and -1 means the project never reaches that
     * time.
     */
    private float instagramPosition = -1;
    private float tenSecondPosition = -1;
    private float vinePosition = -1;
    private List<VideoFrame> frames;                // list of all frames to display
    private List<Bubble> bubbles;
    private FrameLoader frameRecycler;
    private VideoProject project;

    @Override
    public Object getItem(int position) {
        return getFrame(position);
    }

    public List<Bubble> getBubbles() {
        return bubbles;
    }

    @Override
    public int getCount() {
        return frameCount;
    }

    public VideoFrame getFrame(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;           // we don't use it, but implement it just in case
    }

    public float getInstagramPosition() {
        return instagramPosition;
    }

    public float getTenSecondPosition() {
        return tenSecondPosition;
    }

    public float getVinePosition() {
        return vinePosition;
    }

    public List<VideoFrame> getFrames() {
        return frames;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // if this is the first time bound - inflate layout and perform
            // first time binding
            LayoutInflater layoutInflater = LayoutInflater.from(DalderelApp.getAppContext());
            convertView = layoutInflater.inflate(R.layout.adapter_frame, parent, false);

            FrameViewHolder holder = new FrameViewHolder();
            holder.frameView = convertView.findViewById(R.id.ivVideoFrame);
            holder.leftDivider = convertView.findViewById(R.id.ivClipDividerLeft);
            holder.rightDivider = convertView.findViewById(R.id.ivClipDividerRight);

            convertView.setTag(holder);
        }

        // Every bind starts from the placeholder image. A failure in bindFrame is logged and
        // leaves the placeholder rather than breaking the whole strip.
        FrameViewHolder holder = (FrameViewHolder) convertView.getTag();
        holder.position = position;
        holder.frameView.setImageResource(R.drawable.test_frame);

        if (position < frames.size()) {
            try {
                bindFrame(holder, frames.get(position), position);
            }
            catch (Exception ex) {
                Logger.error(ex);
            }
        }

        return convertView;
    }

    private void bindFrame(FrameViewHolder holder, VideoFrame frame, int position) {
        // Key frames get a left divider and the last frame of a clip gets a right divider, so
        // dividers mark clip boundaries.
        holder.leftDivider.setVisibility(frame.isKeyFrame() ? View.VISIBLE : View.GONE);
        holder.rightDivider.setVisibility(frame.isLastInClip() ? View.VISIBLE : View.GONE);

        // Recycled views may keep a crop or rotation from another frame, so both are reset first.
        holder.frameView.setClipBounds(null);
        holder.frameView.setRotation(0);

        // Transitions show no image, only the clip's transition color as background.
        if (frame.isTransition()) {
            holder.frameView.setImageResource(android.R.color.transparent);
            holder.frameView.setBackgroundColor(ThemeAnimator.getTransitionColor(frame.getVideoClip()));
        }
        else {
            if (frame.getPicture() != null) {
                setRotatedBitmap(holder.frameView, frame.getPicture(), frame.getVideoClip().getRotateAngle());
            }
            else {
                Bitmap frameBitmap = ThumbnailCache.getInstance().get(frame.getFile());
                if (frameBitmap == null) {
                    holder.frameView.setImageResource(R.drawable.test_frame);
                }
                else {
                    setRotatedBitmap(holder.frameView, frameBitmap, frame.getVideoClip().getRotateAngle());
                }
            }
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.frameView.getLayoutParams();

        // The first item gets leftMargin and the last gets rightMargin. With a single item only
        // the first branch runs, so rightMargin is not applied.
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

        holder.frameView.setLayoutParams(lp);
        ((FrameLayout.LayoutParams)holder.leftDivider.getLayoutParams()).leftMargin = lp.leftMargin;
    }

    /**
     * At 90 or 270 degrees the view is cropped to a square centered on its height. For width 100
     * and height 160 the bounds are top 30 and bottom 130, giving 100x100. It reads pixel sizes
     * from the layout params.
     */
    private void setRotatedBitmap(ImageView imageView, Bitmap frameBitmap, int angle) {
        imageView.setImageBitmap(frameBitmap);
        imageView.setRotation(angle);
        if (imageView.getRotation() == 90 || imageView.getRotation() == 270) {
            int imageViewWidth = imageView.getLayoutParams().width;
            int imageViewHeight = imageView.getLayoutParams().height;
            imageView.setClipBounds(new Rect(0, (imageViewHeight - imageViewWidth) / 2, imageViewWidth, imageViewHeight - (imageViewHeight - imageViewWidth) / 2));
        }
    }

    public void recycleFrames() {
        if (frames != null) {
            // Needs setFrameRecycler to have been called once frames exist.
            frameRecycler.recycle(frames);
        }
    }

    public void notifyChanged() {
        super.notifyDataSetChanged();
    }

    private void resetPositions() {
        instagramPosition = -1;
        vinePosition = -1;
        tenSecondPosition = -1;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public void setProject(VideoProject project) {
        this.project = project;
    }

    public void setFrameRecycler(FrameLoader frameRecycler) {
        this.frameRecycler = frameRecycler;
    }

    /**
     * Needs project to be set. The old lists are cleared before being replaced, so lists that
     * getFrames or getBubbles returned earlier end up empty.
     */
    private synchronized void rebuildFrames() {
        if (frames != null) {
            frames.clear();
        }
        frames = new ArrayList<>();

        if (bubbles != null) {
            bubbles.clear();
        }
        bubbles = new ArrayList<>();

        int accCount = 0;
        long framesDuration = 0;
        long duration = 0;
        this.totalFrames = 0;
        for (VideoClip videoClip : project.getClipList()) {
            Logger.debug("clip duration " + videoClip.getDuration());
            int allFrames = videoClip.getVideoFrames().size();

            if (allFrames == 0) {
                try {
                    // Clips with no frames get them generated here, and a database failure becomes
                    // a RuntimeException.
                    VideoClipManager.generateVideoFrames(videoClip);
                    allFrames = videoClip.getVideoFrames().size();
                } catch (SQLException exception) {
                    throw new RuntimeException("Can't generate video frames");
                }
            }

            totalFrames += allFrames;

            // After this line, duration is the end time of the current clip, which the bubble math
            // uses to find the clip's start.
            duration += videoClip.getDuration();

            boolean onlyOneInClip = allFrames == 1;

            // Counts from 1, so the last frame of the clip is the one where localCount equals
            // allFrames.
            int localCount = 0;
            for (VideoFrame videoFrame : videoClip.getVideoFrames()) {
                localCount++;

                // bubbles are placed using the frame count of the previous build
                if (frameCount != 0) {
                    // A frameCount of 0 means no earlier build, and skipping then also keeps the
                    // offset division from yielding Infinity or NaN.
                    addSubtitleBubbles(videoFrame, framesDuration, accCount, videoClip, duration, allFrames);
                    addSoundBubbles(videoFrame, framesDuration, accCount, videoClip, duration, allFrames);
                }

                // The mark bounds are inclusive at both ends, so a mark that falls exactly on a
                // frame boundary matches both frames and the later one wins with a fraction of 0.
                markInstagram(videoFrame, accCount, framesDuration);
                markVine(videoFrame, accCount, framesDuration);
                markTenSeconds(videoFrame, accCount, framesDuration);

                videoFrame.setDurationBefore(framesDuration);
                videoFrame.setOnlyOneInClip(onlyOneInClip);

                if (allFrames == localCount) {
                    videoFrame.setLastInClip(true);
                }

                if (videoFrame.getPicture() != null) {
                    if (videoFrame.getPicture().isRecycled()) {
                        videoFrame.setPicture(null);
                    }
                }

                frames.add(videoFrame);

                framesDuration += videoFrame.getDuration();
                accCount++;
            }
        }

        // getCount only picks this up once the caller notifies the view.
        frameCount = accCount;

        Logger.debug("updated count to " + frameCount + "; instagram " + instagramPosition + "; vine " + vinePosition);
    }

    // reload information (called when something is changed in other fragments or in this one)
    public void reload() {
        // Marks are only written when reached, so they are reset first, or a project that got
        // shorter would keep its old values.
        resetPositions();
        rebuildFrames();
    }

    public void refresh() {
        reload();
        notifyDataSetChanged();
    }

    public void removeEmptySubtitles() {
        if (project.hasSubtitleList()) {
            // Removed through the project's list, which deletes each row, so that no bubble is
            // left for a deleted subtitle.
            for (Iterator<SubtitleData> it = project.getSubtitleList().iterator(); it.hasNext(); ) {
                if (it.next().isEmpty()) {
                    try {
                        // A failing removal is logged and the loop moves on to the remaining
                        // subtitles. Bubbles are not rebuilt here, so a reload is needed to update
                        // them.
                        it.remove();
                    } catch (RuntimeException ex) {
                        Logger.error(ex);
                    }
                }
            }
        }
    }

    /**
     * Uses the clip's getSecondsBefore value plus an average frame duration. For getSecondsBefore
     * 4000, a 3000 ms clip with 3 frames, index 5, framesBefore 3 and offsetRatio 0.5, it returns
     * 4000 + 1000 × 2.5 = 6500.
     */
    public long getFrameTime(int index, float offsetRatio) {
        VideoFrame videoFrame = getFrames().get(index);
        float msBefore = videoFrame.getVideoClip().getSecondsBefore();
        float frameDuration = videoFrame.getVideoClip().getDuration() / videoFrame.getVideoClip().getVideoFrames().size();
        return (long)(msBefore + frameDuration * (index - videoFrame.getVideoClip().getFramesBefore() + offsetRatio));
    }

    private void addSubtitleBubbles(VideoFrame videoFrame, long framesDuration, int accCount, VideoClip videoClip, long duration, int allFrames) {
        for (SubtitleData subtitle : project.getSubtitleList()) {
            // A subtitle is attached to the frame whose start-inclusive, end-exclusive span
            // contains its start time.
            if (subtitle.getStartTime() >= framesDuration
                    && subtitle.getStartTime() < framesDuration + videoFrame.getDuration()) {

                float pos = (float)(subtitle.getStartTime() - (duration - videoClip.getDuration())) / videoClip.getDuration();
                float offset = (float)(totalFrames - allFrames) / frameCount;
                // Simplifies to framesBefore + pos × (clipDuration/2000 + 1). With 4 earlier
                // frames, a 4000 ms clip and a subtitle 2000 ms in, pos is 0.5 and the position is
                // 4 + 0.5 × 3 = 5.5.
                addBubble(subtitle, frameCount * (offset + pos * ((videoClip.getDuration() / 2000 + 1)) / frameCount));
            }
        }
    }

    private void addSoundBubbles(VideoFrame videoFrame, long framesDuration, int accCount, VideoClip videoClip, long duration, int allFrames) {
        for (AudioData audio : project.getSoundList()) {
            if (audio.getStartTime() >= framesDuration
                    && audio.getStartTime() < framesDuration + videoFrame.getDuration()) {

                // Same placement as for subtitles, using the sound's start time.
                float pos = (float)(audio.getStartTime() - (duration - videoClip.getDuration())) / videoClip.getDuration();
                float offset = (float)(totalFrames - allFrames) / frameCount;
                addBubble(audio, frameCount * (offset + pos * ((videoClip.getDuration() / 2000 + 1)) / frameCount));
            }
        }
    }

    // position of the 60000 ms mark
    private void markInstagram(VideoFrame videoFrame, int accCount, long framesDuration) {
        // Fractional index of the mark. For a frame at index 12 that starts at 58000 ms and lasts
        // 4000 ms, the result is 12 + 2000/4000 = 12.5.
        if (60000L >= framesDuration
                && 60000L <= framesDuration + videoFrame.getDuration()) {

            instagramPosition = accCount + (float)(60000L - framesDuration) / videoFrame.getDuration();
        }
    }

    // position of the 6500 ms mark
    private void markVine(VideoFrame videoFrame, int accCount, long framesDuration) {
        // Same rule as the 60000 ms mark, for 6500 ms.
        if (6500L >= framesDuration
                && 6500L <= framesDuration + videoFrame.getDuration()) {

            vinePosition = accCount + (float)(6500L - framesDuration) / videoFrame.getDuration();
        }
    }

    // position of the 10000 ms mark
    private void markTenSeconds(VideoFrame videoFrame, int accCount, long framesDuration) {
        // Same rule as the 60000 ms mark, for 10000 ms.
        if (10000L >= framesDuration
                && 10000L <= framesDuration + videoFrame.getDuration()) {

            tenSecondPosition = accCount + (float)(10000L - framesDuration) / videoFrame.getDuration();
        }
    }

    private void addBubble(Object obj, float position) {
        Bubble bubble = new Bubble();
        bubble.setPosition(position);
        bubble.setObject(obj);
        // Skips a bubble that bubbles.contains already reports as present.
        if (!bubbles.contains(bubble)) {
            bubbles.add(bubble);
        }
    }
}
