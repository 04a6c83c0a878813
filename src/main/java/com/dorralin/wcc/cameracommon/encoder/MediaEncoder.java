/*
 * Wraps one MediaCodec encoder that takes raw bytes and writes its encoded output into a
 * MediaMuxerWrapper track. Callers feed a sample and then drain without waiting, which moves any
 * finished output. A final drain with endOfStream closes the input and waits for the last buffer,
 * and release then stops the codec. The track is added only when the codec reports its output
 * format, and output that comes before that is dropped.
 */
package com.dorralin.wcc.cameracommon.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder whose output goes into a track of the MediaMuxerWrapper.
 * Input is fed as byte arrays (ByteBuffer mode, no input surface).
 */
public class MediaEncoder {
    private static final String TAG = "MediaEncoder";
    private static final long TIMEOUT_US = 10000;
    // How many empty waits the end-of-stream drain accepts before giving up (about 1 s).
    private static final int MAX_EOS_WAITS = 100;

    private final MediaMuxerWrapper mMuxer;
    private final MediaCodec mCodec;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the codec reports its output format and the muxer returns a track.
     */
    private int mTrackIndex = -1;
    /**
     * Highest time stamp queued so far; the end-of-stream buffer reuses it.
     */
    private long mLastPtsUs;

    public MediaEncoder(MediaMuxerWrapper muxer, MediaFormat format) throws IOException {
        mMuxer = muxer;
        mCodec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
    }

    // Queues length bytes of data with the given time stamp; the sample is dropped when the
    // encoder has no free input buffer in time.
    public void feed(byte[] data, int length, long ptsUs) {
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            Log.w(TAG, "feed: no input buffer, sample dropped");
            return;
        }
        ByteBuffer buffer = mCodec.getInputBuffer(index);
        buffer.clear();
        // Data longer than the input buffer is cut to fit, and the rest of that sample is lost.
        int size = Math.min(length, buffer.remaining());
        buffer.put(data, 0, size);
        // The muxer wants time stamps that never go back within a track.
        mLastPtsUs = Math.max(mLastPtsUs, ptsUs);
        // Example: a sample stamped 5000 µs that arrives after one at 6000 µs is queued at 6000
        // µs.
        mCodec.queueInputBuffer(index, 0, size, mLastPtsUs, 0);
    }

    // Moves every finished output buffer into the muxer. With endOfStream the input is closed
    // first and the call waits until the encoder has given out its last buffer.
    public void drain(boolean endOfStream) {
        if (endOfStream) {
            // Waits up to 100 ms for an input slot to carry the empty end-of-stream buffer.
            // Without a slot, the loop below ends only at its wait limit.
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US * 10);
            if (index >= 0) {
                mCodec.queueInputBuffer(index, 0, 0, mLastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
        int waits = 0;
        while (true) {
            // Without endOfStream each poll returns at once, so a drain never stalls the feeding
            // thread. With it each poll waits 10 ms, giving about 100 empty polls (about 1 s)
            // before the drain gives up.
            int index = mCodec.dequeueOutputBuffer(mInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > MAX_EOS_WAITS) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This happens once per codec, before its first data buffer; until then data
                // buffers are skipped.
                mTrackIndex = mMuxer.addTrack(mCodec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = mCodec.getOutputBuffer(index);
                // The codec config (SPS/PPS, AAC config) already went to the muxer with the format.
                boolean config = (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && mInfo.size > 0 && mTrackIndex >= 0) {
                    mMuxer.writeSampleData(mTrackIndex, data, mInfo);
                }
                // The buffer goes back to the codec right after the write, so the muxer must copy
                // any data it keeps.
                mCodec.releaseOutputBuffer(index, false);
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    public void release() {
        try {
            // stop can throw if the codec is in an error state; release still runs.
            mCodec.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "release: " + e);
        }
        mCodec.release();
    }
}
