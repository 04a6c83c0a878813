/*
 * Robolectric tests that connect cameras by vendor/product id through AppHost and then check three
 * things together: the app's views, its saved preferences and the state UVCCamera keeps for the
 * last opened camera. Frames come from a 256×192 float scene set statically on UVCCamera. halves()
 * gives a two-valued scene whose colours shown() samples and palette() predicts, and tearDown
 * clears the scene so that it never reaches the next test.
 */
package com.dorralin.wcc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.WindowManagerGlobal;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.constans.DYTApplication;
import com.dorralin.wcc.constans.DYTRobotSingle;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.ui.preview.PreviewFragment;
import com.dorralin.wcc.utils.ByteUtilsCC;
import com.serenegiant.usb.UVCCamera;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private AppHost h;

    @After
    public void tearDown() {
        UVCCamera.setScene(null);
    }

    private static void halves() {
        float[] s = new float[256 * 192];
        // The left 128 columns of every row hold 20 and the right 128 hold 40; the frame has no
        // other values.
        for (int i = 0; i < s.length; i++) s[i] = i % 256 < 128 ? 20 : 40;
        UVCCamera.setScene(s);
    }

    private int[] shown() {
        // x = 60 lies in the 20-valued half and x = 200 in the 40-valued half, both on row 150, so
        // the pair gives the colour each temperature got.
        Bitmap b = h.screen().textureViewPreviewActivity.captureBitmap(256, 192);
        return new int[]{b.getPixel(60, 150), b.getPixel(200, 150)};
    }

    private int[] palette(int n) throws Exception {
        byte[] d = new byte[768];
        // Each palette asset holds 256 RGB triples (768 bytes). Only the first and last triples
        // are taken, since the lower scene value is expected in entry 0 and the higher one in
        // entry 255.
        try (InputStream in = h.app.getAssets().open(n + ".dat")) {
            // readNBytes returns fewer than 768 only at end of stream, so a short asset fails here
            // instead of being compared as zeros.
            assertEquals(768, in.readNBytes(d, 0, 768));
        }
        // & 255 turns the signed bytes into 0–255 before Color.rgb.
        return new int[]{Color.rgb(d[0] & 255, d[1] & 255, d[2] & 255), Color.rgb(d[765] & 255, d[766] & 255, d[767] & 255)};
    }

    private static View pop(int id) {
        View found = null;
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String n : g.getViewRootNames()) {
            // If several windows hold this id, the last root in the iteration wins; the result is
            // null when none does.
            View v = g.getRootView(n).findViewById(id);
            if (v != null) found = v;
        }
        return found;
    }

    private static Bitmap draw(View v) {
        // createBitmap rejects a zero width or height, so the view must already be laid out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** A TinyC connects in the saved palette; unplugging stops the recording and resets. */
    @Test
    public void tinyCConnectsAndUnplugResets() throws Exception {
        // These encoders only copy their input to their output, which lets recording run and save
        // a file.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(147456, 147456, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        halves();
        h = new AppHost().ready();
        // Written after ready but before plug, so the saved palette is already in place when the
        // camera connects.
        h.prefs().edit().putInt("palette_number", 2).commit();
        UsbDevice d = h.plug(AppHost.TINYC);
        FragmentPreviewBinding b = h.screen();
        UVCCamera cam = UVCCamera.getLastOpened();
        assertTrue(cam.isPreviewing());
        assertEquals(View.INVISIBLE, b.blackCloth.getVisibility());
        assertEquals(View.INVISIBLE, b.jiaZai.getVisibility());
        assertEquals(DYTRobotSingle.TinYC_256_192, DYTApplication.getRobotSingle());
        assertArrayEquals(palette(2), shown());
        h.tap(b.btPreviewLeftRecord);
        // One second gives the recording frames to encode before the unplug.
        h.idle(1000);
        h.unplug(d);
        assertEquals(View.VISIBLE, b.jiaZai.getVisibility());
        assertEquals(DYTRobotSingle.NO_DEVICE, DYTApplication.getRobotSingle());
        assertFalse(b.btPreviewLeftRecord.isSelected());
        // Exactly one path handed to the media scanner shows that the unplug closed and saved the
        // recording.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        assertFalse(cam.isOpened());
        // The handler is private, so it is read by reflection to confirm the unplug released it.
        Field f = PreviewFragment.class.getDeclaredField("mUvcCameraHandler");
        f.setAccessible(true);
        assertTrue(((UVCCameraHandler) f.get(h.fragment())).isReleased());
    }

    /** An S0 connects; its decoded frames hide the cover and its status stores the user SN. */
    @Test
    public void s0ConnectsAndReportsDecodeAndStatus() {
        h = AppHost.withCamera(AppHost.S0);
        assertTrue(UVCCamera.getLastOpened().isPreviewing());
        assertEquals(DYTRobotSingle.S0_256_196, DYTApplication.getRobotSingle());
        assertEquals(View.INVISIBLE, h.screen().blackCloth.getVisibility());
        assertEquals(View.INVISIBLE, h.screen().jiaZai.getVisibility());
        // The defaults make these checks strict: null fails unless a serial was stored, and true
        // fails unless "Is_C" was stored as false.
        assertEquals("IR000001", h.prefs().getString("UserSN", null));
        assertFalse(h.prefs().getBoolean("Is_C", true));
    }

    /** A palette chosen in the pop-up recolours the frames, moves the seek bar and is saved. */
    @Test
    public void paletteChoiceRecoloursAndIsSaved() throws Exception {
        halves();
        h = AppHost.withCamera(AppHost.TINYC);
        FragmentPreviewBinding b = h.screen();
        h.tap(b.ivPreviewLeftPalette);
        h.tap(pop(R.id.palette_layout_Heire));
        h.idle(1000);
        // Palette 4's end colours now fill the halves, matching the saved number 4.
        assertArrayEquals(palette(4), shown());
        assertEquals(4, h.prefs().getInt("palette_number", 0));
        // The bar as the choice left it must match, pixel for pixel, the bar redrawn after
        // setPalette(3), so the choice must already have put the bar in that state.
        Bitmap bar = draw(b.customSeekbarPreviewFragment);
        b.customSeekbarPreviewFragment.setPalette(3);
        assertTrue(bar.sameAs(draw(b.customSeekbarPreviewFragment)));
    }

    /** A second camera gives the fusion buttons; patterns and X/Y nudges (within ±40) reach the camera. */
    @Test
    public void secondCameraGivesFusion() {
        h = AppHost.withCamera(AppHost.TINYC);
        UVCCamera ir = UVCCamera.getLastOpened();
        h.plug(AppHost.VISIBLE);
        FragmentPreviewBinding b = h.screen();
        // After the second camera, these two buttons carry the fusion skins; getCreatedFromResId
        // names the drawable each background was inflated from.
        assertEquals(R.drawable.selector_main_preview_pattern_edge, shadowOf(b.toggleShowHighLowTemp.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.selector_main_preview_fusion_deviation, shadowOf(b.toggleAreaCheck.getBackground()).getCreatedFromResId());
        h.tap(b.toggleShowHighLowTemp);
        h.tap(pop(R.id.pattern_layout_degrees_of_fusion));
        assertEquals(3, ir.getPattern());
        h.tap(b.toggleAreaCheck);
        h.tap(b.coefficientRegulationLeft);
        h.tap(b.coefficientRegulationUp);
        // Turning area check on switches the pattern to 2, and one left and one up nudge send 1
        // for X and 1 for Y.
        assertArrayEquals(new int[]{2, 1, 1}, new int[]{ir.getPattern(), ir.getCoefficientX(), ir.getCoefficientY()});
        // 40 goes only to the preferences, not to the camera, so the next two nudges show how a
        // saved value at the 40 limit is handled.
        h.prefs().edit().putInt("X_Coefficient", 40).commit();
        h.tap(b.coefficientRegulationLeft);
        assertEquals(1, ir.getCoefficientX());
        h.tap(b.coefficientRegulationRight);
        assertEquals(39, ir.getCoefficientX());
    }

    /** The flip pop-up's mirrors and orientation lock reach the camera. */
    @Test
    public void flipPopupReachesCamera() {
        h = AppHost.withCamera(AppHost.TINYC);
        UVCCamera cam = UVCCamera.getLastOpened();
        h.tap(h.screen().cbFunctionFlip);
        // Each check box toggles one flag: first horizontal comes on, then vertical and the lock
        // join it, and finally horizontal and the lock go off, leaving only vertical.
        h.tap(pop(R.id.cb_horizontal_mirror));
        assertTrue(cam.isMirrorHorizontal() && !cam.isMirrorVertical());
        h.tap(pop(R.id.cb_vertical_mirror));
        h.tap(pop(R.id.cb_orientation_lock));
        assertTrue(cam.isMirrorVertical() && cam.isDirectionLock());
        h.tap(pop(R.id.cb_horizontal_mirror));
        h.tap(pop(R.id.cb_orientation_lock));
        assertFalse(cam.isMirrorHorizontal() || cam.isDirectionLock());
    }

    /** Before a camera is plugged in: the trace button opens nothing, the lock is kept. */
    @Test
    public void traceAndLockBeforeCamera() {
        h = new AppHost().ready();
        // No camera is plugged in, so this tap is expected to open nothing; the flip pop-up is
        // then the only one holding the lock box.
        h.tap(h.screen().toggleShowHighLowTemp);
        h.tap(h.screen().cbFunctionFlip);
        h.tap(pop(R.id.cb_orientation_lock));
        assertTrue(h.prefs().getBoolean("FlipLock", false));
        // Saving FlipLock also fixes the requested orientation at landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.activity.getRequestedOrientation());
    }

    /** Rolling the phone one way turns the image 180°, rolling it back turns it again. */
    @Test
    public void rollingPhoneTurnsImage() throws Exception {
        halves();
        h = new AppHost().start();
        SensorManager sm = h.activity.getSystemService(SensorManager.class);
        // The sensors are added between start() and the privacy answer, which is why this test
        // repeats ready()'s steps by hand.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        h.tap(AppHost.latestDialog().findViewById(R.id.bt_privacy_agree));
        h.answerPermissions(true);
        h.plug(AppHost.TINYC);
        // This test saves no palette number and expects palette 1's colours.
        int[] p = palette(1);
        for (float ax : new float[]{-6.9f, 6.9f}) {
            // With ±6.9 on x and 6.9 on z, gravity tilts the phone 45° to one side; a magnetic
            // reading is sent alongside it each time.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{ax, 0, 6.9f}).build());
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{0, 20, -40}).build());
            h.idle(1000);
            // The first pass (ax = -6.9) expects the turn, with the halves swapped and the colder
            // colour on the right; the second pass (6.9) expects both back.
            assertEquals(ax < 0, UVCCamera.getLastOpened().isRotate180());
            assertArrayEquals(ax < 0 ? new int[]{p[1], p[0]} : p, shown());
        }
    }

    /** The vendor / product ids pick the device type (S0, TinyC, visible, or no camera). */
    @Test
    public void deviceTypeByIds() {
        h = new AppHost().ready();
        int[][] ids = {{5396, 1}, {3034, 22592}, {3034, 22576}, {12762, 22598}, {1409, 2816}, {3034, 1}};
        StringBuilder got = new StringBuilder();
        for (int[] id : ids) {
            UsbDevice d = h.plug(id);
            // getLastOpened may still return a camera from an earlier round, so the flag records
            // whether that camera previews now; the null check covers a round where none was ever
            // opened.
            UVCCamera cam = UVCCamera.getLastOpened();
            got.append(DYTApplication.getRobotSingle()).append(cam != null && cam.isPreviewing())
                    .append(h.screen().jiaZai.getVisibility()).append(' ');
            h.unplug(d);
        }
        // 4 is View.INVISIBLE and 0 is View.VISIBLE: the loading view is hidden only for the three
        // typed devices. {12762, 22598} and {1409, 2816} still preview, while {3034, 1} does not.
        assertEquals("S0_256_196true4 TinYC_256_192true4 TinYC_256_192true4 NO_DEVICEtrue0 NO_DEVICEtrue0 NO_DEVICEfalse0 ",
                got.toString());
    }

    /** An S0 float write lands little-endian in four registers and reads back; no preview, no write. */
    @Test
    public void s0FloatWritesPackIntoRegisters() {
        h = new AppHost().ready();
        // -1 while no camera is connected.
        assertEquals(-1, h.fragment().sendS0Order(1f, 16));
        h.plug(AppHost.S0);
        UVCCamera cam = UVCCamera.getLastOpened();
        int shutter = cam.getShutterCount();
        // Each write is followed by a short idle so that the camera thread can apply it before the
        // next one.
        h.fragment().sendS0Order(-12.5f, 4);
        h.idle(300);
        h.fragment().sendS0Order(0.95f, 16);
        h.idle(300);
        // IEEE-754 bits, low byte first: -12.5f is 0xC1480000, giving 00 00 48 C1 at 4–7, and
        // 0.95f is 0x3F733333, giving 33 33 73 3F at 16–19.
        assertArrayEquals(new int[]{0, 0, 0x48, 0xC1, 0x33, 0x33, 0x73, 0x3F}, new int[]{cam.getRegister(4),
                cam.getRegister(5), cam.getRegister(6), cam.getRegister(7), cam.getRegister(16),
                cam.getRegister(17), cam.getRegister(18), cam.getRegister(19)});
        // Reading 128 bytes of parameters back and decoding them must give both floats exactly.
        Map<String, Float> m = ByteUtilsCC.byte2Float(cam.getTemperaturePara(128));
        assertEquals(-12.5f, m.get("setting_reflect"), 0);
        assertEquals(0.95f, m.get("setting_emittance"), 0);
        // One shutter is expected per write: two writes, two more shutters.
        assertEquals(shutter + 2, cam.getShutterCount());
    }
}
