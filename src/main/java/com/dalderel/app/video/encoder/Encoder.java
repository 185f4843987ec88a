/*
 * Fills in encode() for BaseEncoder. MediaExtractor reads the input, and each audio and video
 * track is registered with an MPEG-4 MediaMuxer. Samples are then copied in the extractor's
 * interleaved order until one lies past the end time, checking the cancel flag and reporting
 * progress on every sample. The muxer is stopped only if at least one sample was written, and a
 * cancelled run deletes the output file.
 */
package com.dalderel.app.video.encoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dalderel.app.exception.CancelOperationException;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Cuts the part of a video between two times (in seconds) into a new file, copying the samples of
 * every video and audio track without re-encoding. Copying starts at the key frame at or before
 * the start, so the cut begins with a whole picture; times in the output count from there.
 */
public class Encoder extends BaseEncoder {

    /**
     * One buffer of this size is reused for every sample read.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private double startTime;
    private double endTime;

    public void setStartTime(double seconds) {
        startTime = seconds;
    }

    /**
     * 0 or less cuts to the end.
     */
    public void setEndTime(double seconds) {
        endTime = seconds;
    }

    @Override
    public void encode() throws Exception {
        long startUs = (long) (startTime * 1000000);
        // E.g. an end of 12.5 s gives 12,500,000 µs; 0 or less leaves Long.MAX_VALUE, which also
        // turns off progress reports in the loop.
        long endUs = endTime > 0 ? (long) (endTime * 1000000) : Long.MAX_VALUE;
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean written = false;
        try {
            extractor.setDataSource(inputPath);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] outputTracks = new int[extractor.getTrackCount()];
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Stays -1 for tracks that are neither video nor audio; these are never selected,
                // and the check before writing skips them.
                outputTracks[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    outputTracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        // Each track with a rotation sets the hint again, so the last such track
                        // decides it.
                        muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                    }
                }
            }
            // Tracks must be added before start(); the seek then places reading at the sync sample
            // at or before startUs.
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long firstUs = -1;
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                if (cancelled) {
                    throw new CancelOperationException();
                }
                int track = extractor.getSampleTrackIndex();
                if (track < 0) {
                    break;
                }
                info.size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                if (info.size < 0 || time > endUs) {
                    break;
                }
                if (firstUs < 0) {
                    // The first copied sample becomes time zero: with a key frame at 4.8 s and a
                    // start of 5 s, the sample at 5 s lands at 0.2 s.
                    firstUs = time;
                }
                info.offset = 0;
                info.presentationTimeUs = time - firstUs;
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                if (outputTracks[track] >= 0) {
                    muxer.writeSampleData(outputTracks[track], buffer, info);
                    written = true;
                }
                if (endUs != Long.MAX_VALUE && endUs > startUs) {
                    // Percent of the span from start to end; e.g. start 10 s, end 20 s, sample at
                    // 15 s gives 50. Samples before the start give negative values, which
                    // reportProgress turns into 0.
                    reportProgress((int) ((time - startUs) * 100 / (endUs - startUs)));
                }
                extractor.advance();
            }
            reportProgress(100);
        } finally {
            extractor.release();
            if (muxer != null) {
                // Stop is skipped when nothing was written, e.g. when the start lies past the last
                // sample.
                if (written) {
                    muxer.stop();
                }
                muxer.release();
            }
            if (cancelled) {
                // Runs on every exit, including an exception, whenever the flag is set, even when
                // the loop had already finished.
                new File(outputPath).delete();
            }
        }
    }
}
