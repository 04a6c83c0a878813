/*
 * Tests the temperature overlay: read-outs drawn by MeasureTempContainerView, and markers and the
 * alarm on UVCCameraTextureView, checked against 256×192 float scenes. Full-app tests go through
 * start(), which sets the scene and connects a TinyC; the others build a bare overlay laid out at
 * 720×540 and feed it frames directly. drawn() captures each text a view paints, keyed to the
 * bitmap drawn before it, and touch() maps frame pixels to view coordinates.
 */
package com.dorralin.wcc;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.*;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import com.dorralin.wcc.cameracommon.widget.UVCCameraTextureView;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.MeasureTempContainerView;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.serenegiant.usb.UVCCamera;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    /**
     * The overlay-only tests never call start(); they use this host only for its application, drag
     * and preferences.
     */
    private AppHost h = new AppHost();

    @After
    public void tearDown() {
        UVCCamera.setScene(null);
    }

    /** Point, line and rectangle drawn by touch read the scene; the rectangle is an area; its tool deletes it; reset clears all. */
    @Test
    public void measuresByTouch() {
        float[] s = scene(20);
        // Background 20, with 8×8 patches: 33 at (36,36), 55 at (124,36), 77 at (196,136) and -5
        // at (216,156).
        fill(s, 36, 36, 33);
        fill(s, 124, 36, 55);
        fill(s, 196, 136, 77);
        fill(s, 216, 156, -5);
        FragmentPreviewBinding b = start(s);
        View c = b.dragTempContainerPreviewActivity;
        mode(R.id.iv_temp_mode_point);
        // The point at (40,40) lies in the 33 patch, the line along row 40 from x 100 to 160
        // crosses the 55 patch and the 20 background, and the rectangle 180–240 × 120–180 holds
        // both the 77 and the -5 patch.
        touch(c, 40, 40, 40, 40);
        mode(R.id.iv_temp_mode_line);
        touch(c, 100, 40, 160, 40);
        mode(R.id.iv_temp_mode_rectangle);
        touch(c, 180, 120, 240, 180);
        assertEquals(Set.of("33.0°C", "H:55.0°C L:20.0°C", "H:77.0°C L:-5.0°C"), drawn(c).keySet());
        // Only the rectangle reaches the camera as an area, given by its corner pixels.
        assertArrayEquals(new int[]{180, 120, 240, 180}, cam().getAreas());
        // A tap on the rectangle's left edge selects it; child 0 of the container is then its
        // tool.
        touch(c, 180, 150, 180, 150);
        h.tap(((ViewGroup) c).getChildAt(0));
        assertEquals(0, cam().getAreas().length);
        assertEquals(Set.of("33.0°C", "H:55.0°C L:20.0°C"), drawn(c).keySet());
        h.tap(b.ivPreviewLeftReset);
        assertTrue(drawn(c).isEmpty());
    }

    /** High, low and centre markers sit on their pixels and follow the trace pop-up and the settings switches. */
    @Test
    public void markersFollowTraceAndSettings() {
        float[] s = scene(20);
        // Index y * 256 + x: 90 at (200,30), -10 at (30,160), and 33 at (128,96), the frame
        // centre.
        s[30 * 256 + 200] = 90;
        s[160 * 256 + 30] = -10;
        s[96 * 256 + 128] = 33;
        FragmentPreviewBinding b = start(s);
        View tv = b.textureViewPreviewActivity;
        Map<String, PointF> m = drawn(tv);
        assertEquals(Set.of("90.0°C", "-10.0°C", "33.0°C"), m.keySet());
        // Each marker's bitmap centre must lie within 1 px of its pixel's centre scaled to the
        // view.
        at(tv, m.get("90.0°C"), 200, 30);
        at(tv, m.get("-10.0°C"), 30, 160);
        at(tv, m.get("33.0°C"), 128, 96);
        h.tap(b.toggleShowHighLowTemp);
        h.tap(pop(R.id.cb_main_preview_highlowcenter_trace_high));
        assertEquals(Set.of("-10.0°C", "33.0°C"), drawn(tv).keySet());
        // The second tap brings the high marker back, so the next step changes only the low one.
        h.tap(pop(R.id.cb_main_preview_highlowcenter_trace_high));
        h.tap(b.ivPreviewRightSetting);
        h.idle(1000);
        View low = pop(R.id.switch_choice_low);
        // Down, moves and up all at one spot three quarters along the switch, which turns the low
        // marker off.
        h.drag(low, low.getWidth() * .75f, 5, low.getWidth() * .75f, 5);
        assertEquals(Set.of("90.0°C", "33.0°C"), drawn(tv).keySet());
    }

    /** Area check sends the whole frame as an area and turns the fixed bar off; the fixed bar turns area check off. */
    @Test
    public void areaCheckExcludesFixedBar() {
        FragmentPreviewBinding b = start(null);
        h.tap(b.toggleFixedTempBar);
        h.tap(b.toggleAreaCheck);
        // The whole frame as inclusive corner pixels, from 0,0 to 255,191.
        assertArrayEquals(new int[]{0, 0, 255, 191}, cam().getAreas());
        assertEquals(1, cam().getAreaCheck());
        assertFalse(b.toggleFixedTempBar.isSelected());
        h.tap(b.toggleFixedTempBar);
        assertEquals(0, cam().getAreaCheck());
        assertFalse(b.toggleAreaCheck.isSelected());
    }

    /** A threshold below the scene's maximum (60 °C) shows the alarm on the preview, one above it none. */
    @Test
    public void alarmAboveThreshold() {
        FragmentPreviewBinding b = start(null);
        // The alarm text names 60.0°C, the maximum of the scene UVCCamera uses when none is set.
        String alarm = h.activity.getString(R.string.view_high_temp_alarm, "60.0°C");
        // Only the tens picker is set: 5 is below the 60 °C maximum and 7 above it.
        threshold(5);
        assertTrue(drawn(b.textureViewPreviewActivity).containsKey(alarm));
        // This tap switches the alarm off so that threshold's own tap turns it on again and
        // reopens the dialog.
        h.tap(b.toggleHighTempAlarm);
        threshold(7);
        assertFalse(drawn(b.textureViewPreviewActivity).containsKey(alarm));
    }

    /** With auto gain on, a scene beyond high gain's 150 °C makes the app switch the camera to low gain. */
    @Test
    public void autoGainLeavesHighGain() {
        float[] s = scene(25);
        // An 8×8 patch at 200 °C in a 25 °C scene goes past the 150 °C high-gain range.
        fill(s, 50, 50, 200);
        start(s);
        h.idle(1000);
        assertFalse(cam().isHighGain());
        assertEquals(1, h.prefs().getInt("gain_toggle_setting", 0));
    }

    /** A point reads the frame pixel under the finger, edges included, and follows each new frame. */
    @Test
    public void pointReadsItsPixel() {
        float[] t = new float[256 * 192];
        // t[i] = i makes each reading name its pixel: value = y * 256 + x.
        for (int i = 0; i < t.length; i++) t[i] = i;
        MeasureTempContainerView c = overlay(t, 1);
        // At 720×540 each frame pixel spans 2.8125 view pixels: (0,0) gives pixel 0, (719,539)
        // gives (255,191) = 49151, and (100,200) gives (35,71) = 71 × 256 + 35 = 18211.
        h.drag(c, 0, 0, 0, 0);
        h.drag(c, 719, 539, 719, 539);
        h.drag(c, 100, 200, 100, 200);
        assertEquals(Set.of("0.0°C", "49151.0°C", "18211.0°C"), drawn(c).keySet());
        for (int i = 0; i < t.length; i++) t[i] += .5f;
        // The same three points re-read the new frame, each 0.5 higher.
        c.updateTemperature(t, 256, 192);
        assertEquals(Set.of("0.5°C", "49151.5°C", "18211.5°C"), drawn(c).keySet());
    }

    /** A rectangle, drawn either way, reads the highest and lowest pixel within its edges only. */
    @Test
    public void rectangleReadsMaxMinInside() {
        float[] s = scene(20);
        // 90 at (100,80) and -10 at (50,40) are the rectangle's corners; the 99s and the -20s sit
        // one pixel outside, next to them.
        s[80 * 256 + 100] = 90;
        s[80 * 256 + 101] = 99;
        s[81 * 256 + 100] = 99;
        s[40 * 256 + 50] = -10;
        s[40 * 256 + 49] = -20;
        s[39 * 256 + 50] = -20;
        MeasureTempContainerView c = overlay(s, 3);
        // Drawn from bottom-right to top-left; H:90 and L:-10 show that the edges count and the
        // pixels outside do not.
        touch(c, 100, 80, 50, 40);
        assertEquals(Set.of("H:90.0°C L:-10.0°C"), drawn(c).keySet());
    }

    /** Read-outs and markers show °F and K with their suffix. */
    @Test
    public void unitSuffix() {
        // 36.62 °C is 97.916 °F and 309.77 K, shown to one decimal.
        float[] s = scene(36.62f);
        MeasureTempContainerView c = overlay(s, 1);
        h.drag(c, 50, 50, 50, 50);
        UVCCameraTextureView tv = new UVCCameraTextureView(h.app, null);
        tv.layout(0, 0, 720, 540);
        // A bare texture view gets the same uniform frame, so its markers read 36.62 too.
        tv.onFrame(null, s, 256, 192);
        c.setTempSuffix(1);
        // Unit 1 means °F and 2 means K; each is set both on the overlay and in the saved
        // temp_unit before either view is drawn.
        h.prefs().edit().putInt("temp_unit", 1).commit();
        assertEquals(Set.of("97.9°F"), drawn(c).keySet());
        assertEquals(Set.of("97.9°F"), drawn(tv).keySet());
        c.setTempSuffix(2);
        h.prefs().edit().putInt("temp_unit", 2).commit();
        assertEquals(Set.of("309.8K"), drawn(c).keySet());
        assertEquals(Set.of("309.8K"), drawn(tv).keySet());
    }

    /** Rectangles, drawn either way, moved against the edge, or the whole-frame check, give their areas in frame pixels. */
    @Test
    public void areaArrayInFramePixels() {
        MeasureTempContainerView c = overlay(scene(20), 3);
        // The first rectangle is 10,20–60,70, and the reversed second one is stored as
        // 120,100,200,150.
        touch(c, 10, 20, 60, 70);
        touch(c, 200, 150, 120, 100);
        // A tap inside the first rectangle selects it. The drag from (35,45) to (-100,-100) then
        // pushes it past the corner, where it stops at 0,0, keeps its 50×50 size and replaces
        // 10,20,60,70.
        touch(c, 10, 45, 10, 45);
        touch(c, 35, 45, -100, -100);
        // Area check appends the whole frame, 0,0,255,191, after the rectangles.
        c.openAreaCheck(720, 540);
        assertArrayEquals(new int[]{0, 0, 50, 50, 120, 100, 200, 150, 0, 0, 255, 191}, c.getAreaIntArray());
    }

    private FragmentPreviewBinding start(float[] scene) {
        UVCCamera.setScene(scene);
        h = AppHost.withCamera(AppHost.TINYC);
        return h.screen();
    }

    private static UVCCamera cam() {
        return UVCCamera.getLastOpened();
    }

    private static float[] scene(float t) {
        float[] s = new float[256 * 192];
        Arrays.fill(s, t);
        return s;
    }

    /** An 8x8 patch at (x, y). */
    private static void fill(float[] s, int x, int y, float t) {
        // There is no bounds check: an x above 248 spills into the next row, and a y above 184
        // runs past the end of the array.
        for (int j = y; j < y + 8; j++) Arrays.fill(s, j * 256 + x, j * 256 + x + 8, t);
    }

    private MeasureTempContainerView overlay(float[] t, int mode) {
        // 720×540 keeps the frame's 4:3 ratio at 2.8125 view pixels per frame pixel on both axes.
        // The mode is 1 in the point tests and 3 in the rectangle ones.
        MeasureTempContainerView c = new MeasureTempContainerView(h.app, null);
        c.layout(0, 0, 720, 540);
        c.setConnect(true);
        c.setDrawTempMode(mode);
        c.updateTemperature(t, 256, 192);
        return c;
    }

    private void mode(int id) {
        // Opens the temperature-mode pop-up, then taps the option with this id.
        h.tap(h.screen().ivPreviewRightTempMode);
        h.tap(pop(id));
    }

    /** A touch from frame pixel (x1, y1) to (x2, y2), at the pixels' centres. */
    private void touch(View v, int x1, int y1, int x2, int y2) {
        // Pixel centres: on a 720-wide view sx = 2.8125, so pixel 40 maps to 40.5 × 2.8125 ≈
        // 113.9.
        float sx = v.getWidth() / 256f, sy = v.getHeight() / 192f;
        h.drag(v, (x1 + .5f) * sx, (y1 + .5f) * sy, (x2 + .5f) * sx, (y2 + .5f) * sy);
    }

    private static void at(View v, PointF p, int x, int y) {
        assertEquals((x + .5f) * v.getWidth() / 256, p.x, 1);
        // A tolerance of 1 view pixel on each axis.
        assertEquals((y + .5f) * v.getHeight() / 192, p.y, 1);
    }

    private void threshold(int tens) {
        h.tap(h.screen().toggleHighTempAlarm);
        // Precondition: the toggle tap has just opened the threshold dialog, so it is the latest
        // dialog.
        Dialog d = AppHost.latestDialog();
        ((NumberPickerView) d.findViewById(R.id.np_my_number_picker_decade)).setValue(tens);
        h.tap(d.findViewById(R.id.bt_my_number_picker_confirm));
    }

    /** The view of this id in the latest pop-up window. */
    private static View pop(int id) {
        View found = null;
        WindowManagerGlobal w = WindowManagerGlobal.getInstance();
        for (String n : w.getViewRootNames()) {
            View v = w.getRootView(n).findViewById(id);
            // The result depends on getViewRootNames order, since a later root with this id
            // replaces an earlier match; it is null when none has it.
            found = v != null ? v : found;
        }
        return found;
    }

    /** Texts a view draws, each with the centre of the bitmap drawn just before it. */
    private static Map<String, PointF> drawn(View v) {
        Map<String, PointF> out = new HashMap<>();
        // A one-element array, so the anonymous canvas can update it.
        PointF[] last = {null};
        // Only these two overloads are overridden. Bitmaps drawn through this one are recorded
        // instead of painted; other overloads draw as usual and go unseen.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) {
                last[0] = new PointF(dst.centerX(), dst.centerY());
            }

            @Override
            public void drawText(String t, float x, float y, Paint p) {
                // Keys are texts, so two identical read-outs count once, and a text with no
                // earlier bitmap maps to null.
                out.put(t, last[0]);
            }
        });
        return out;
    }
}
