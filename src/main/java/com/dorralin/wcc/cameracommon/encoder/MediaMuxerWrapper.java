/*
 * Owns one MP4 recording. The constructor picks a new file under DCIM/WCC, opens a MediaMuxer and
 * an H.264 MediaEncoder, and can start a MediaAudioEncoder on its own thread. encodeFrame converts
 * each bitmap to NV12 and feeds video on the caller's thread. Both encoders call back into
 * addTrack and writeSampleData, which are synchronized because the audio thread and the frame
 * thread share the muxer. The muxer starts only once every expected track exists, so earlier
 * samples are copied and queued; stop ends audio, then video, then the muxer.
 */
package com.dorralin.wcc.cameracommon.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes a recording to a new .mp4 under DCIM/WCC: the rendered preview frames as H.264 video
 * (MediaCodec fed with NV12 buffers) and, if asked, the microphone as an AAC track.
 * Also names the app's capture files (photos and videos).
 */
public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";
    // The app's folder under the public directories (DCIM/WCC).
    public static final String DIR_NAME = "WCC";
    private static final String VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;

    private final String mOutputPath;
    private final MediaMuxer mMuxer;
    private final int mWidth;
    private final int mHeight;
    /**
     * These buffers are reused for every frame. mArgb holds width*height pixels, and mYuv holds
     * the NV12 copy of width*height*3/2 bytes (73728 for 256x192).
     */
    private final int[] mArgb;
    private final byte[] mYuv;
    /**
     * Microsecond origin on the System.nanoTime clock, shared with the audio encoder so both
     * tracks start near zero.
     */
    private final long mStartUs;
    private final MediaEncoder mVideoEncoder;
    private MediaAudioEncoder mAudioEncoder;
    private int mTrackCount;
    private boolean mMuxerStarted;
    private boolean mStopped;
    // Samples that come out before every track is added (the muxer starts only then).
    private final List<Object[]> mPendingSamples = new ArrayList<>();

    /** The app's folder under the public directory type (e.g. DCIM), or null if it can't be made. */
    public static File getCaptureDir(String type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), DIR_NAME);
        // mkdirs runs only when the folder is missing. If it fails the method returns null, and
        // callers treat that as nowhere to save.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "getCaptureDir: can't make " + dir);
            return null;
        }
        return dir;
    }

    /** A new time-stamped file (yyyy-MM-dd-HH-mm-ss + ext, "_n" added if taken) in the app's folder, or null. */
    public static File getCaptureFile(String type, String ext) {
        File dir = getCaptureDir(type);
        if (dir == null) {
            return null;
        }
        // Locale.US keeps the digits ASCII whatever the device language.
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        File file = new File(dir, name + ext);
        // a second capture within the same second must not overwrite the first
        for (int i = 1; file.exists(); i++) {
            // Example: if name.mp4 exists, name_1.mp4 is tried, then name_2.mp4, until a free name
            // turns up.
            file = new File(dir, name + "_" + i + ext);
        }
        return file;
    }

    public MediaMuxerWrapper(int width, int height, boolean withAudio) throws IOException {
        File file = getCaptureFile(Environment.DIRECTORY_DCIM, ".mp4");
        if (file == null) {
            throw new IOException("no capture folder");
        }
        mOutputPath = file.toString();
        mWidth = width;
        mHeight = height;
        mArgb = new int[width * height];
        mYuv = new byte[width * height * 3 / 2];
        mStartUs = System.nanoTime() / 1000;
        mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
        // Semi-planar YUV420 is the layout that argbToNv12 writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The bit rate is a quarter bit per pixel per frame, width*height*25/4; for example,
        // 256x192 gives 307200 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * FRAME_RATE / 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mVideoEncoder = new MediaEncoder(this, format);

        if (withAudio) {
            try {
                // The field is assigned before start launches the audio thread, so addTrack on
                // that thread already expects two tracks.
                mAudioEncoder = new MediaAudioEncoder(this, mStartUs);
                mAudioEncoder.start();
            } catch (IOException | RuntimeException e) {
                // No microphone: the file gets the video track alone.
                Log.w(TAG, "audio off: " + e);
                // With the field null, addTrack starts the muxer after the video track alone.
                mAudioEncoder = null;
            }
        }
        Log.i(TAG, "recording to " + mOutputPath + (mAudioEncoder != null ? " with audio" : ""));
    }

    /** Encodes one rendered frame (scaled to the recording size if it differs). */
    public void encodeFrame(Bitmap frame) {
        if (mStopped || frame == null) {
            return;
        }
        // Scaling makes a new bitmap, so the caller's bitmap is left as it was.
        if (frame.getWidth() != mWidth || frame.getHeight() != mHeight) {
            frame = Bitmap.createScaledBitmap(frame, mWidth, mHeight, true);
        }
        frame.getPixels(mArgb, 0, mWidth, 0, 0, mWidth, mHeight);
        argbToNv12(mArgb, mYuv, mWidth, mHeight);
        // The stamp is time since construction, on the same clock the audio uses, so the two
        // tracks line up.
        mVideoEncoder.feed(mYuv, mYuv.length, System.nanoTime() / 1000 - mStartUs);
        mVideoEncoder.drain(false);
    }

    /** Finishes the file and returns its path. */
    public String stop() {
        // A second call does nothing and returns the same path.
        if (mStopped) {
            return mOutputPath;
        }
        mStopped = true;
        if (mAudioEncoder != null) {
            // Audio goes first: its stop joins the audio thread, which drains and releases its own
            // encoder, so no audio sample arrives after the muxer stops.
            mAudioEncoder.stop();
        }
        mVideoEncoder.drain(true);
        mVideoEncoder.release();
        try {
            // If not every track was added the muxer never started, and MediaMuxer.stop would
            // throw, so only release runs.
            if (mMuxerStarted) {
                mMuxer.stop();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop: " + e);
        }
        mMuxer.release();
        Log.i(TAG, "stop: " + mOutputPath);
        return mOutputPath;
    }

    // Called by the encoders when their output format is known; the muxer starts once every
    // track is there, and the samples held back meanwhile are written.
    synchronized int addTrack(MediaFormat format) {
        int track = mMuxer.addTrack(format);
        mTrackCount++;
        // Two tracks are expected with a microphone, else one. With audio, the first call only
        // counts, and the second starts the muxer and flushes the queue.
        if (mTrackCount == (mAudioEncoder != null ? 2 : 1)) {
            mMuxer.start();
            mMuxerStarted = true;
            // Held samples are written in arrival order, so each track keeps its rising time
            // stamps.
            for (Object[] sample : mPendingSamples) {
                mMuxer.writeSampleData((Integer) sample[0], (ByteBuffer) sample[1],
                        (MediaCodec.BufferInfo) sample[2]);
            }
            mPendingSamples.clear();
        }
        return track;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mMuxerStarted) {
            mMuxer.writeSampleData(track, data, info);
            return;
        }
        // Keep a copy until the muxer starts.
        data.position(info.offset);
        data.limit(info.offset + info.size);
        // The copy is needed because the codec gets its output buffer back as soon as the encoder
        // releases it.
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        copy.put(data);
        copy.flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        // The copied data starts at index 0, so the copied info has offset 0 and the original
        // size, stamp and flags.
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        mPendingSamples.add(new Object[]{track, copy, copyInfo});
    }

    // ARGB pixels to NV12 (Y plane, then interleaved U/V at half resolution), BT.601 limited range.
    private static void argbToNv12(int[] argb, byte[] yuv, int width, int height) {
        // The U/V pairs start right after the Y plane of width*height bytes.
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Worked example: white (255, 255, 255) gives Y = ((220*255+128)>>8)+16 = 235, and
                // both chroma bytes come out as 128.
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, with one U and one V
                // byte per block.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    yuv[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
