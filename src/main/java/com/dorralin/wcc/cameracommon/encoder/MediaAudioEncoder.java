/*
 * Records microphone sound and encodes it to AAC as a track of a MediaMuxerWrapper recording. The
 * constructor opens the AudioRecord and a MediaEncoder. start launches a thread whose run loop
 * reads PCM chunks, stamps each from the sample count, and feeds and drains the encoder. stop
 * clears the running flag and joins that thread, which then ends the stream and frees the recorder
 * and codec. start must come before stop, and startUs must be on the same clock as the video
 * frames.
 */
package com.dorralin.wcc.cameracommon.encoder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Microphone sound (AudioRecord, 16 bit mono PCM) encoded to AAC on its own thread.
 */
public class MediaAudioEncoder implements Runnable {
    private static final String TAG = "MediaAudioEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int READ_SIZE = 2048;

    private final AudioRecord mAudioRecord;
    private final MediaEncoder mEncoder;
    private final long mStartUs;
    private Thread mThread;
    private volatile boolean mRunning;

    // Throws IOException when the microphone can't be opened (no RECORD_AUDIO permission, busy).
    @SuppressLint("MissingPermission")
    public MediaAudioEncoder(MediaMuxerWrapper muxer, long startUs) throws IOException {
        mStartUs = startUs;
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, READ_SIZE) * 2);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.release();
            throw new IOException("AudioRecord not initialized");
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, READ_SIZE);
        try {
            mEncoder = new MediaEncoder(muxer, format);
        } catch (IOException | RuntimeException e) {
            // If the encoder fails, the recorder that is already open is released before the error
            // goes on, so the microphone is not left held.
            mAudioRecord.release();
            throw e;
        }
    }

    public void start() {
        mRunning = true;
        mAudioRecord.startRecording();
        mThread = new Thread(this, TAG);
        mThread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[READ_SIZE];
        // Count of 16-bit mono samples read so far; each full 2048-byte read adds 1024.
        long samples = 0;
        while (mRunning) {
            int read = mAudioRecord.read(buffer, 0, buffer.length);
            if (read <= 0) {
                continue;
            }
            // Time stamp from the samples read so far (2 bytes a sample).
            long ptsUs = samples * 1000000L / SAMPLE_RATE;
            // The stamp marks the start of this chunk. For example, the second read gets 1024 *
            // 1000000 / 44100 = 23219 µs, and the count then grows to 2048.
            samples += read / 2;
            mEncoder.feed(buffer, read, ptsUs);
            mEncoder.drain(false);
            // A real microphone blocks in read(); a source that answers at once is held to real time.
            long aheadMs = (ptsUs - (System.nanoTime() / 1000 - mStartUs)) / 1000;
            // Example: a chunk stamped 23219 µs with 20000 µs elapsed since mStartUs gives 3 ms
            // ahead, so the loop sleeps 3 ms.
            if (aheadMs > 0) {
                try {
                    Thread.sleep(aheadMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // Reached when the flag clears or a sleep is interrupted. The encoder is closed first so
        // its last AAC frames reach the muxer, and then the recorder is stopped and released on
        // this same thread.
        mEncoder.drain(true);
        mEncoder.release();
        mAudioRecord.stop();
        mAudioRecord.release();
    }

    // Stops reading, finishes the AAC stream and waits for the thread to end.
    public void stop() {
        // run reads this volatile flag and sees the change after its current read and sleep.
        mRunning = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Log.w(TAG, "stop: " + e);
        }
    }
}
