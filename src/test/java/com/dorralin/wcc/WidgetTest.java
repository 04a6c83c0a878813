/*
 * Exercises the preview's temperature widgets. These are the range seek bar with its set-max/min
 * wheel pop-up, the high-temperature alarm dialog, the fixed-bar and area toggles, decimal input
 * watchers and the settings switches. Most tests plug in a TinyC camera and act through taps and
 * drags on views found across all open windows. They then read the camera's range, gain and strip
 * state, saved preferences, or pixels of the rendered preview. Temperatures reach the camera in °C
 * whichever unit the screen shows.
 */
package com.dorralin.wcc;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import com.dorralin.wcc.common.widget.MyCustomRangeSeekBar;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.ui.preview.DecimalInputTextWatcher;
import com.serenegiant.usb.UVCCamera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private AppHost mHost;
    private MyCustomRangeSeekBar mBar;
    private UVCCamera mCam;
    /**
     * The last four values a thumb move handed to the listener, written by put and checked by
     * drag.
     */
    private final float[] mArgs = new float[4];

    private void plug() {
        mHost = AppHost.withCamera(AppHost.TINYC);
        mBar = mHost.screen().customSeekbarPreviewFragment;
        mCam = UVCCamera.getLastOpened();
    }

    /**
     * Searches every window root, the activity's and those of dialogs and pop-ups alike, and
     * returns the first shown view with the id. Null means no open window shows it, which the
     * tests use to tell that a pop-up has closed.
     */
    private static View find(int id) {
        WindowManagerGlobal w = WindowManagerGlobal.getInstance();
        for (String name : w.getViewRootNames()) {
            View v = w.getRootView(name).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    private void touch(View v, float x, float y) {
        // A drag that starts and ends on the same point acts as a tap there.
        mHost.drag(v, x, y, x, y);
    }

    private void label(boolean max) {
        // A tap near the top of the bar opens the set-max pop-up, and a tap near the bottom opens
        // the set-min one.
        touch(mBar, mBar.getWidth() / 2f, max ? 5 : mBar.getHeight() - 5);
    }

    private void turn(int id, int n) {
        View v = find(id);
        // Each tap below a wheel's centre steps it up and each tap above steps it down, |n| times.
        for (int i = 0; i < Math.abs(n); i++) touch(v, v.getWidth() / 2f, n > 0 ? v.getHeight() - 5 : 5);
    }

    private void tab(int id, boolean last) {
        View v = find(id);
        // Taps 5 pixels inside the left or right edge, hitting the first or last tab.
        touch(v, last ? v.getWidth() - 5 : 5, v.getHeight() / 2f);
    }

    private void submit() {
        mHost.tap(find(R.id.bt_submit));
    }

    /** Dragging a thumb renders its range on the camera; a long press locks it against further drags. */
    @Test
    public void seekBarDragRendersRangeAndLongPressLocks() {
        plug();
        float x = mBar.getWidth() / 2f, h = mBar.getHeight();
        // Dragging the max thumb from near the top to the middle turns the range on.
        mHost.drag(mBar, x, 50, x, h / 2);
        assertTrue(mCam.isRangeOn());
        assertEquals(25, mCam.getRangeMin(), 0.5);
        assertEquals(42.5, mCam.getRangeMax(), 1);
        long t = SystemClock.uptimeMillis();
        // Down and up 700 ms apart on the min thumb make a long press, which sets the lock.
        mBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h - 50, 0));
        mHost.idle(700);
        mBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, h - 50, 0));
        assertTrue(mBar.getThumbLockState());
        // With the lock set, dragging back up leaves the max where it was.
        mHost.drag(mBar, x, h / 2, x, 50);
        assertEquals(42.5, mCam.getRangeMax(), 1);
    }

    /** Set max / min in °F: the five-wheel pop-up applies a bound beyond the other thumb, warns otherwise; cancel closes it. */
    @Test
    public void setMaxMinPopup() {
        plug();
        mHost.prefs().edit().putInt("temp_unit", 1).apply();
        label(true);
        turn(R.id.numberPicker_hundreds_main_preview_overTemp_pop, -1);
        turn(R.id.numberPicker_decade_main_preview_overTemp_pop, 3);
        // This first value is refused: isTaskRunning shows the warning, no range is applied and
        // the pop-up stays open.
        submit();
        assertTrue(mBar.isTaskRunning);
        assertFalse(mCam.isRangeOn());
        turn(R.id.numberPicker_hundreds_main_preview_overTemp_pop, 2);
        submit();
        assertNull(find(R.id.bt_submit));
        // 132.2 °C is about 270 °F, and the min keeps its earlier value.
        assertEquals(132.2, mCam.getRangeMax(), 0.05);
        assertEquals(25, mCam.getRangeMin(), 0.5);
        label(false);
        // Flipping the sign wheel makes the min negative; -60.6 °C is about -77 °F, by -60.6 x 1.8
        // + 32.
        turn(R.id.numberPicker_symbol_main_preview_overTemp_pop, 1);
        submit();
        assertEquals(-60.6, mCam.getRangeMin(), 0.05);
        label(true);
        // Cancel closes the pop-up without touching the max.
        mHost.tap(find(R.id.bt_cancel));
        assertNull(find(R.id.bt_submit));
        assertEquals(132.2, mCam.getRangeMax(), 0.05);
    }

    /** Wheel digits make the value, for negative values too (the fragment's onValueChange). */
    @Test
    public void wheelDigitsToValue() {
        plug();
        label(true);
        // In °C the digits combine as sign x (hundreds x 100 + tens x 10 + units + tenths / 10);
        // for example, 9, 6, 3 and 4 give 963.4.
        turn(R.id.numberPicker_unit_main_preview_overTemp_pop, 3);
        turn(R.id.numberPicker_decimal_main_preview_overTemp_pop, 4);
        turn(R.id.numberPicker_hundreds_main_preview_overTemp_pop, 9);
        submit();
        assertEquals(963.4, mCam.getRangeMax(), 0.01);
        label(false);
        // With the sign wheel negative the same sum is negated, here giving -152.9.
        turn(R.id.numberPicker_symbol_main_preview_overTemp_pop, 1);
        turn(R.id.numberPicker_hundreds_main_preview_overTemp_pop, 1);
        turn(R.id.numberPicker_decade_main_preview_overTemp_pop, 3);
        turn(R.id.numberPicker_unit_main_preview_overTemp_pop, 7);
        turn(R.id.numberPicker_decimal_main_preview_overTemp_pop, -1);
        submit();
        assertEquals(-152.9, mCam.getRangeMin(), 0.01);
    }

    /**
     * Stores the listener's arguments: min and max percent, then two temperatures.
     */
    private void put(float pMin, float pMax, float tA, float tB) {
        mArgs[0] = pMin;
        mArgs[1] = pMax;
        mArgs[2] = tA;
        mArgs[3] = tB;
    }

    /**
     * Drags at x = 45, the middle of a 90-pixel-wide bar, and checks all four values to within
     * 0.01.
     */
    private void drag(float y1, float y2, float pMin, float pMax, float tA, float tB) {
        mHost.drag(mBar, 45, y1, 45, y2);
        assertArrayEquals(new float[]{pMin, pMax, tA, tB}, mArgs, 0.01f);
    }

    /** A thumb's percent maps onto the frame's range or the set bounds, in °C whatever the unit; the min thumb stops at the max. */
    @Test
    public void thumbPercentToTemperature() {
        mHost = new AppHost();
        // Built without an activity and laid out 90 by 400, so every 4 pixels of height is one
        // percent; for example, y = 200 is 50 %.
        mBar = new MyCustomRangeSeekBar(mHost.app, null);
        mBar.layout(0, 0, 90, 400);
        mBar.setmThumbListener(new MyCustomRangeSeekBar.ThumbListener() {
            public void onThumbLocked(boolean isMax, float a, float b, float c, float d) {}
            public void thumbChanged(float a, float b, float c, float d) {}
            public void onUpMinThumb(float a, float b, float c, float d) {}
            public void onUpMaxThumb(float a, float b, float c, float d) {}
            public void onMinMove(float a, float b, float c, float d) { put(a, b, c, d); }
            public void onMaxMove(float a, float b, float c, float d) { put(a, b, c, d); }
            public void onSetMax(float a, float b, float c, float d) {}
            public void onSetMin(float a, float b, float c, float d) {}
        });
        mHost.drag(mBar, 45, 50, 45, 200);
        // Before any frame temperature is set, the temperature comes out as NaN.
        assertTrue(Float.isNaN(mArgs[2]));
        mBar.setPercentSelectedMaxValue(1);
        mBar.setFrameTemp(20, 70);
        mBar.setTempUnit(1);
        // With the max at 50 %, 20 + 0.5 x (70 - 20) = 45 °C, while the min at 0 % gives 20 °C;
        // switching to °F leaves these °C values unchanged.
        drag(50, 200, 0, 50, 45, 20);
        // The min thumb dragged to the top stops at the max's 50 %, so both read 45 °C.
        drag(350, 0, 50, 50, 45, 45);
        // From here on the set bounds take part in the mapping instead of only the frame's range.
        mBar.setMaxTemp(120);
        drag(50, 200, 25, 50, 70, 45);
        mBar.setMinTemp(-80);
        drag(350, 200, 50, 75, 70, 20);
        mBar.setPercentSelectedMaxValue(1);
        mBar.setPercentSelectedMinValue(0);
        drag(50, 400, 0, 0, 20, 20);
    }

    /** Decimal fields keep at most that many characters and decimals, typed or set. */
    @Test
    public void decimalLimits() {
        EditText e = new EditText(new AppHost().app), f = new EditText(e.getContext());
        e.addTextChangedListener(new DecimalInputTextWatcher(e, 6, 2));
        f.addTextChangedListener(new DecimalInputTextWatcher(f, 4, 0));
        // Typed one character at a time, the text stops at six characters, -123.4, before the
        // two-decimal limit is reached.
        for (char c : "-123.456".toCharArray()) e.append(String.valueOf(c));
        assertEquals("-123.4", e.getText().toString());
        // Text set directly is cut too: 1.505 loses its third decimal, and 1234567 loses its
        // seventh character.
        e.setText("1.505");
        assertEquals("1.50", e.getText().toString());
        e.setText("1234567");
        assertEquals("123456", e.getText().toString());
        // A leading minus with no integer digit is kept.
        e.setText("-.5");
        assertEquals("-.5", e.getText().toString());
        // With zero decimals the point and everything after it are dropped.
        f.setText("12.5");
        assertEquals("12", f.getText().toString());
    }

    /** The fixed-bar toggle fixes the camera's strip and stops thumb drags; area check turns it off. */
    @Test
    public void fixedBarToggle() {
        plug();
        FragmentPreviewBinding s = mHost.screen();
        mHost.tap(s.toggleFixedTempBar);
        assertTrue(s.toggleFixedTempBar.isSelected());
        assertTrue(mCam.isFixedStrip());
        // While the strip is fixed, a thumb drag turns no range on.
        mHost.drag(mBar, 45, 50, 45, 200);
        assertFalse(mCam.isRangeOn());
        // The area check and the fixed bar exclude each other, since turning either on turns the
        // other off.
        mHost.tap(s.toggleAreaCheck);
        assertFalse(s.toggleFixedTempBar.isSelected());
        assertEquals(1, mCam.getAreaCheck());
        assertFalse(mCam.isFixedStrip());
        mHost.tap(s.toggleFixedTempBar);
        assertEquals(0, mCam.getAreaCheck());
        mHost.tap(s.toggleFixedTempBar);
        assertFalse(mCam.isFixedStrip());
        mHost.drag(mBar, 45, 50, 45, 200);
        assertTrue(mCam.isRangeOn());
    }

    private int pixel(int x, int y) {
        var v = mHost.screen().textureViewPreviewActivity;
        // Scales 256 x 192 frame coordinates to the view's size; in a 512 x 384 view, (160, 80)
        // becomes (320, 160).
        return v.captureBitmap(0, 0).getPixel(x * v.getWidth() / 256, y * v.getHeight() / 192);
    }

    /** The alarm dialog takes the threshold in °F, the alarm then fires above it; off stops it, cancel leaves it off. */
    @Test
    public void alarmThresholdInUnit() {
        plug();
        mHost.prefs().edit().putInt("temp_unit", 1).apply();
        View toggle = mHost.screen().toggleHighTempAlarm;
        mHost.tap(toggle);
        assertEquals("°F", ((TextView) find(R.id.tv_my_number_picker_unit)).getText().toString());
        // The picker shows °F, and after the two turns it holds a value stored as 50 °C, which is
        // 122 °F by 50 x 1.8 + 32.
        turn(R.id.np_my_number_picker_hundreds, 1);
        turn(R.id.np_my_number_picker_decade, -1);
        mHost.tap(find(R.id.bt_my_number_picker_confirm));
        assertEquals(50, mHost.prefs().getFloat("overTemp", 0), 0.01);
        assertTrue(toggle.isSelected());
        // With the alarm on, the top-left pixel of the preview turns red.
        assertEquals(Color.RED, pixel(0, 0));
        mHost.tap(toggle);
        assertNotEquals(Color.RED, pixel(0, 0));
        mHost.tap(toggle);
        // Turning the alarm back on and then cancelling the dialog leaves it off.
        mHost.tap(find(R.id.bt_my_number_picker_cancel));
        assertFalse(toggle.isSelected());
        assertNotEquals(Color.RED, pixel(0, 0));
    }

    /** The settings switches report their tab (markers, unit with labels, audio, gain) and a decimal field cuts extra digits. */
    @Test
    public void settingsSwitchesAndDecimalField() {
        plug();
        mHost.tap(mHost.screen().ivPreviewRightSetting);
        mHost.idle(3000);
        // Samples the marker pixel once the pop-up has had time to show.
        int marker = pixel(160, 80);
        // Switching the marker tab changes what is drawn at frame point (160, 80).
        tab(R.id.switch_choice_high, true);
        assertNotEquals(marker, pixel(160, 80));
        tab(R.id.switch_choice_record_audio, false);
        assertEquals(0, mHost.prefs().getInt("record_audio_setting", 1));
        // The last of three unit tabs is kelvin, stored as 2 and shown in the revise label.
        tab(R.id.switch_choice_temp_unit, true);
        assertEquals(2, mHost.prefs().getInt("temp_unit", 0));
        assertTrue(((TextView) find(R.id.tv_camera_setting_revise)).getText().toString().contains("K"));
        tab(R.id.switch_gain_switch_mode, true);
        assertFalse(mHost.prefs().getBoolean("auto_switch_gain", true));
        // With manual mode set just before, the last gain tab stores 1 and switches the camera to
        // low gain.
        tab(R.id.switch_highlow_gain, true);
        mHost.idle(2000);
        assertEquals(1, mHost.prefs().getInt("gain_toggle_setting", 0));
        assertFalse(mCam.isHighGain());
        EditText revise = (EditText) find(R.id.et_camera_setting_revise);
        // The revise field keeps two decimals, cutting -10.005 to -10.00.
        revise.setText("-10.005");
        assertEquals("-10.00", revise.getText().toString());
    }
}
