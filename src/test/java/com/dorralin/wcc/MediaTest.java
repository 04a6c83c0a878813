/*
 * Drives the preview screen through photos, recordings, the gallery and capture-file naming, then
 * checks what lands on disk. Each test plugs a camera into an AppHost, taps buttons and advances
 * the looper with idle. It then reads files from the capture folder, sorted by name. setUp
 * registers pass-through encoders and a temperature scene, and tearDown clears the static scene
 * and audio source. Because the encoders copy input to output, a recorded file can be checked byte
 * by byte against frames of FRAME bytes.
 */
package com.dorralin.wcc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import com.dorralin.wcc.cameracommon.encoder.MediaMuxerWrapper;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.ui.preview.AlbumActivity;
import com.serenegiant.usb.UVCCamera;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Bytes in one 256 x 192 frame at 1.5 bytes per pixel: 49152 of luma, 73728 in all. record()
     * reads row 150 of the luma plane at the start of the file.
     */
    private static final int FRAME = 256 * 192 * 3 / 2;
    private AppHost host;
    private FragmentPreviewBinding s;

    @Before
    public void setUp() {
        // The codec copies each input buffer unchanged to its output, so the file holds the frames
        // as they were fed in; 147456 is two frames of 73728 bytes.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(147456, 147456, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        // One temperature per pixel, the same on every row, rising 0.2 per column from 20 at
        // column 0 to 71 at column 255, so the rendered colour depends only on x.
        float[] scene = new float[256 * 192];
        for (int i = 0; i < scene.length; i++) scene[i] = 20 + i % 256 * 0.2f;
        UVCCamera.setScene(scene);
    }

    @After
    public void tearDown() {
        // The scene and the audio source are static, so they are reset here to keep them out of
        // later tests.
        UVCCamera.setScene(null);
        ShadowAudioRecord.clearSource();
    }

    private void camera() {
        host = new AppHost().ready();
        // Palette 2 is stored before the camera is plugged in, matching the 2.dat asset that
        // palette() reads as the expected colours.
        host.prefs().edit().putInt("palette_number", 2).apply();
        host.plug(AppHost.TINYC);
        s = host.screen();
    }

    private static File[] files(String ext) {
        // Names are time stamps (see captureFileNaming), so sorting by name puts captures in time
        // order; an empty extension matches every file.
        File[] f = MediaMuxerWrapper.getCaptureDir(Environment.DIRECTORY_DCIM).listFiles((d, n) -> n.endsWith(ext));
        Arrays.sort(f);
        return f;
    }

    private static File newest() {
        File[] f = files(".mp4");
        // Last in name order is the most recent capture.
        return f[f.length - 1];
    }

    private void record(int ms) {
        host.tap(s.btPreviewLeftRecord);
        host.idle(ms);
        host.tap(s.btPreviewLeftRecord);
    }

    private int[] palette() throws Exception {
        // The asset holds 256 RGB triples; masking with 255 turns each signed byte into 0 to 255.
        byte[] b = host.app.getAssets().open("2.dat").readAllBytes();
        int[] c = new int[256];
        for (int i = 0; i < 256; i++) c[i] = Color.rgb(b[3 * i] & 255, b[3 * i + 1] & 255, b[3 * i + 2] & 255);
        return c;
    }

    /** The photo is the frame in the chosen palette, animated, scanned; a tap within the lock does nothing. */
    @Test
    public void photo() throws Exception {
        camera();
        // With the choreographer paused the save animation cannot finish, so the button stays
        // locked for the second tap.
        ShadowChoreographer.setPaused(true);
        host.tap(s.ivPreviewLeftTakePhoto);
        File jpg = files(".jpg")[0];
        assertEquals(View.VISIBLE, s.ivSaveImgAnimator.getVisibility());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(jpg.getPath()));
        Bitmap b = BitmapFactory.decodeFile(jpg.getPath());
        assertEquals(s.textureViewPreviewActivity.getWidth(), b.getWidth());
        int[] pal = palette();
        for (int k = 1; k < 4; k++) {
            // Samples columns at a quarter, half and three quarters of the width, on the row three
            // quarters down. The expected palette index is the column's share of 256; for example,
            // x = width / 2 gives entry 128.
            int x = b.getWidth() * k / 4, c = b.getPixel(x, b.getHeight() * 3 / 4), p = pal[x * 256 / b.getWidth()];
            // Shifts of 0, 8 and 16 compare blue, green and red separately, each within 30.
            for (int sh = 0; sh < 24; sh += 8) assertEquals(p >> sh & 255, c >> sh & 255, 30);
        }
        // The photo is deleted first, so a count of zero afterwards proves that the locked tap
        // wrote nothing.
        assertTrue(jpg.delete());
        host.tap(s.ivPreviewLeftTakePhoto);
        assertEquals(0, files(".jpg").length);
        ShadowChoreographer.setPaused(false);
        // Resuming frames lets the animation end, which hides the animator and unlocks the button.
        host.idle(100);
        assertEquals(View.GONE, s.ivSaveImgAnimator.getVisibility());
        assertTrue(s.ivPreviewLeftTakePhoto.isClickable());
        host.tap(s.ivPreviewLeftTakePhoto);
        assertEquals(1, files(".jpg").length);
    }

    /** The record button runs the chronometer and a video of the rendered frames until tapped again. */
    @Test
    public void record() throws Exception {
        camera();
        host.tap(s.btPreviewLeftRecord);
        host.idle(3000);
        assertEquals(View.VISIBLE, s.chronometerRecordTimeInfo.getVisibility());
        // Three seconds of idle time must read as 00:03.
        assertEquals("00:03", s.chronometerRecordTimeInfo.getText().toString());
        // The video file exists while recording, before the stop tap.
        assertEquals(1, files(".mp4").length);
        host.tap(s.btPreviewLeftRecord);
        assertNotEquals(View.VISIBLE, s.chronometerRecordTimeInfo.getVisibility());
        File mp4 = files(".mp4")[0];
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
        byte[] data = Files.readAllBytes(mp4.toPath());
        // Only whole FRAME-sized chunks, and at least two of them, as the copy encoders pass
        // frames through unchanged.
        assertEquals(0, data.length % FRAME);
        assertTrue(data.length / FRAME >= 2);
        int[] pal = palette();
        // Columns 32, 96, 160 and 224 are tested; with 256 columns the palette index equals x.
        for (int x = 32; x < 256; x += 64) {
            // Expected luma uses the fixed-point form Y = ((66R + 129G + 25B + 128) >> 8) + 16.
            // For white, 220 x 255 = 56100, plus 128, shifted right by 8 is 219, plus 16 gives
            // 235.
            int c = pal[x], y = ((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128) >> 8) + 16;
            // Row 150 of the first frame's luma plane, within 4.
            assertEquals(y, data[150 * 256 + x] & 255, 4);
        }
    }

    /** Photo and record buttons without a camera: the connect toast, no file, no chronometer. */
    @Test
    public void noCamera() {
        host = new AppHost().ready();
        s = host.screen();
        String text = host.activity.getString(R.string.toast_need_connect_camera);
        host.tap(s.ivPreviewLeftTakePhoto);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Clearing the toast means the next check can only pass if the record tap raised its own
        // toast.
        ShadowToast.reset();
        host.tap(s.btPreviewLeftRecord);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, s.chronometerRecordTimeInfo.getVisibility());
        // Neither tap wrote anything to the capture folder.
        assertEquals(0, files("").length);
    }

    private AlbumActivity album() {
        host.tap(s.ivPreviewLeftGallery);
        // The gallery button only starts an intent, so the activity is built from that same intent
        // and sees what the app passed.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    /** The gallery shows the empty text, then the photo and the video, newest first. */
    @Test
    public void gallery() {
        camera();
        assertEquals(View.VISIBLE, album().findViewById(R.id.tv_album_empty).getVisibility());
        host.tap(s.ivPreviewLeftTakePhoto);
        // The pause puts the recording after the photo, which the newest-first order below depends
        // on.
        host.idle(1000);
        record(1000);
        AlbumActivity album = album();
        GridView grid = album.findViewById(R.id.gv_album);
        assertEquals(View.GONE, album.findViewById(R.id.tv_album_empty).getVisibility());
        assertEquals(2, grid.getCount());
        assertTrue(((File) grid.getItemAtPosition(0)).getName().endsWith(".mp4"));
        assertTrue(((File) grid.getItemAtPosition(1)).getName().endsWith(".jpg"));
        // Child 1 is the photo cell, whose thumbnail must have been decoded into a bitmap.
        ImageView thumb = grid.getChildAt(1).findViewById(R.id.iv_album_item);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
    }

    /** getCaptureFile: folder made under the given directory, new time-stamped name with the extension; null if no folder. */
    @Test
    public void captureFileNaming() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), MediaMuxerWrapper.DIR_NAME);
        // The folder must not exist yet, so the call below is shown to create it.
        assertFalse(dir.exists());
        File f = MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_MOVIES, ".mp4");
        assertTrue(dir.isDirectory());
        assertEquals(dir, f.getParentFile());
        // A four-digit year, then five two-digit fields joined by hyphens as yyyy-MM-dd-HH-mm-ss,
        // then the extension.
        assertTrue(f.getName().matches("\\d{4}(-\\d\\d){5}\\.mp4"));
        // Parsing stops at the end of the pattern, so the trailing .mp4 is ignored.
        long t = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).parse(f.getName()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - t) < 2000);
        assertTrue(f.createNewFile());
        // Once the first name is taken on disk, a second call must return a different file.
        assertNotEquals(f, MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_MOVIES, ".mp4"));
        // A plain file in the folder's place under Pictures means no folder can be made there, so
        // getCaptureFile returns null.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MediaMuxerWrapper.DIR_NAME).createNewFile());
        assertNull(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_PICTURES, ".jpg"));
    }

    /** Record-audio setting 0 records the microphone into the file beside the frames; 1 leaves it closed. */
    @Test
    public void audioOnOff() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Counts every microphone read and reports 1000 bytes each time, so the test can tell
        // whether audio capture ran.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                reads.incrementAndGet();
                return 1000;
            }
        });
        camera();
        host.prefs().edit().putInt("record_audio_setting", 0).apply();
        record(3000);
        assertTrue(reads.get() > 0);
        // Audio samples are expected to add bytes, so the length is no longer a whole number of
        // frames.
        assertNotEquals(0, newest().length() % FRAME);
        reads.set(0);
        host.prefs().edit().putInt("record_audio_setting", 1).apply();
        record(3000);
        // With setting 1 the microphone is never read, and the file again holds whole frames only.
        assertEquals(0, reads.get());
        assertEquals(0, newest().length() % FRAME);
    }
}
