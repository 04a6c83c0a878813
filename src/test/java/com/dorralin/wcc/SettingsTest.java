/*
 * Checks the settings pop-up against plugged cameras. Values typed into its fields must reach the
 * camera's parameter blocks, come back in each temperature unit, pass range checks and be saved on
 * dismiss. Helpers open the pop-up from the preview's settings button and fetch its data binding,
 * type into a field and return the toast it raised, tap one tab of a multi-button switch, and read
 * floats back from a camera block. Asynchronous effects are awaited by polling until() over
 * mHost.idle. Language, manual and byte-layout tests round it off.
 */
package com.dorralin.wcc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import com.dorralin.wcc.cameracommon.utils.ByteUtil;
import com.dorralin.wcc.common.widget.SwitchMultiButton;
import com.dorralin.wcc.customize.mileseey.PdfActivity;
import com.dorralin.wcc.databinding.PopSettingBinding;
import com.dorralin.wcc.ui.preview.MainActivity;
import com.dorralin.wcc.utils.ByteUtilsCC;
import com.serenegiant.usb.UVCCamera;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost mHost;
    /**
     * Binding of the pop-up now open; open() replaces it, so it goes stale after a dismiss.
     */
    private PopSettingBinding mPop;

    /**
     * Drains every activity the application started and returns the first one aimed at
     * MainActivity, or null if there is none. Intents read here are consumed, and String.valueOf
     * keeps a null component from throwing.
     */
    private Intent restart() {
        for (Intent i; (i = shadowOf(mHost.app).getNextStartedActivity()) != null; ) {
            if (String.valueOf(i.getComponent()).contains("MainActivity")) return i;
        }
        return null;
    }

    private void until(BooleanSupplier done) {
        // Waits at most 100 x 100 ms, ten seconds of looper time, stopping as soon as done holds;
        // it gives up silently, so callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) mHost.idle(100);
    }

    private PopupWindow window() {
        return shadowOf(mHost.app).getLatestPopupWindow();
    }

    private void open() {
        mHost.tap(mHost.screen().ivPreviewRightSetting);
        until(() -> window() != null && window().isShowing());
        // DataBindingUtil.getBinding yields null for a view without a binding, so mPop is only
        // usable if the pop-up was inflated through data binding.
        mPop = DataBindingUtil.getBinding(window().getContentView());
    }

    private void close(BooleanSupplier saved) {
        // The dismiss is what triggers the save; saved tells when it has reached the camera.
        window().dismiss();
        until(saved);
        assertTrue(saved.getAsBoolean());
    }

    private String type(EditText field, String text) {
        // Resetting first makes the return value the toast of this entry alone, or null if it
        // raised none.
        ShadowToast.reset();
        field.setText(text);
        // Done is sent as a keyboard would send it after typing.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        mHost.idle(500);
        return ShadowToast.getTextOfLatestToast();
    }

    private void tab(SwitchMultiButton button, int index, int tabs) {
        // Taps the centre of one of several equal-width tabs: with a width of 300 and 3 tabs,
        // index 1 is at x = 300 x 1.5 / 3 = 150.
        float x = button.getWidth() * (index + 0.5f) / tabs;
        mHost.drag(button, x, 5, x, 5);
        mHost.idle(500);
    }

    private String shown() {
        // Field order is emittance, revise, reflect, then ambient temperature.
        return mPop.etCameraSettingEmittance.getText() + " " + mPop.etCameraSettingRevise.getText() + " "
                + mPop.etCameraSettingReflect.getText() + " " + mPop.etCameraSettingFreeAirTemp.getText();
    }

    private static String held(byte[] block, int... at) {
        String s = "";
        // Reads little-endian floats at the given byte offsets, then appends the camera's adjusted
        // value, separated by spaces.
        for (int a : at) s += ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getFloat(a) + " ";
        return s + UVCCamera.getLastOpened().getAdjustedValue();
    }

    private static String s0() {
        // Offsets 16, 4, 8 and 12 hold emittance, reflect, ambient and humidity, so the string
        // reads in that order followed by the revise value.
        return held(UVCCamera.getLastOpened().getTemperaturePara(128), 16, 4, 8, 12);
    }

    /** S0: the pop-up shows the camera's values, entries are written to its registers, shown again, defaults restore, dismiss saves. */
    @Test
    public void s0SettingsReachTheCamera() {
        mHost = AppHost.withCamera(AppHost.S0);
        open();
        // The defaults are emittance 1.0 and revise 0.0, with reflect and ambient at 25 shown
        // without decimals.
        assertEquals("1.0 0.0 25 25", shown());
        assertEquals("50", mPop.etCameraSettingHumidity.getText().toString());
        assertTrue(mPop.tvCheckVersionInfo.getText().toString().contains("3.04.17"));
        assertEquals("TR256i", mPop.tvDeviceType.getText().toString());
        assertEquals(View.VISIBLE, mPop.tvCompanyTel.getVisibility());
        assertEquals(View.VISIBLE, mPop.tvCompanyEmail.getVisibility());
        assertFalse(mPop.switchChoiceSuperResolution.isEnabled());
        mHost.tap(mPop.tvPrivatePolicyUserAgreement);
        assertEquals(Intent.ACTION_VIEW, shadowOf(mHost.activity).getNextStartedActivity().getAction());
        assertEquals(mHost.app.getString(R.string.toast_complete_Emittance), type(mPop.etCameraSettingEmittance, "0.95"));
        type(mPop.etCameraSettingRevise, "1.5");
        type(mPop.etCameraSettingReflect, "30");
        type(mPop.etCameraSettingFreeAirTemp, "20");
        type(mPop.etCameraSettingHumidity, "45");
        // Humidity 45 is held as the fraction 0.45, and revise 1.5 goes to the adjusted value
        // rather than into the block.
        assertEquals("0.95 30.0 20.0 0.45 1.5", s0());
        // The dismiss alone must save; the save is detected through register 0x80 of the camera
        // reaching 0xFF.
        close(() -> UVCCamera.getLastOpened().getRegister(0x80) == 0xFF);
        mHost.idle(2000);
        open();
        assertEquals("0.95 1.5 30 20", shown());
        assertEquals("45", mPop.etCameraSettingHumidity.getText().toString());
        mHost.tap(mPop.btSettingDefault);
        mHost.idle(1000);
        assertEquals("1.0 0.0 25 25", shown());
        // Restoring defaults writes them to the camera as well as to the fields.
        assertEquals("1.0 25.0 25.0 0.5 0.0", s0());
    }

    /** TinyC: entries in °F go to the parameter block, come back in °F and K; super resolution, manual gain, dismiss saves. */
    @Test
    public void tinyCSettingsInEachUnit() {
        mHost = AppHost.withCamera(AppHost.TINYC);
        UVCCamera camera = UVCCamera.getLastOpened();
        open();
        // This camera has no humidity entry.
        assertEquals(View.GONE, mPop.etCameraSettingHumidity.getVisibility());
        // Tab 1 of 3 is °F, so 86 °F and 68 °F arrive as 30.0 and 20.0 °C.
        tab(mPop.switchChoiceTempUnit, 1, 3);
        type(mPop.etCameraSettingEmittance, "0.95");
        type(mPop.etCameraSettingReflect, "86");
        type(mPop.etCameraSettingFreeAirTemp, "68");
        type(mPop.etCameraSettingRevise, "35.6");
        // The revise entry is converted like a temperature, so (35.6 - 32) / 1.8 is about 2.0.
        // Block offsets 0, 4 and 8 hold emittance, reflect and ambient.
        assertEquals("0.95 30.0 20.0 " + (35.6f - 32) / 1.8f, held(camera.getTinyCCameraParams(20), 0, 4, 8));
        tab(mPop.switchChoiceSuperResolution, 0, 2);
        assertTrue(camera.isSuperResolution());
        // Manual gain stays disabled while gain switching is automatic; tab 1 of the mode switch
        // makes it manual and enables it.
        assertFalse(mPop.switchHighlowGain.isEnabled());
        tab(mPop.switchGainSwitchMode, 1, 2);
        // Tab 1 chooses low gain and tab 0 high gain; the camera changes asynchronously, hence the
        // polling.
        tab(mPop.switchHighlowGain, 1, 2);
        until(() -> !camera.isHighGain());
        assertFalse(camera.isHighGain());
        tab(mPop.switchHighlowGain, 0, 2);
        until(camera::isHighGain);
        assertTrue(camera.isHighGain());
        // Exactly one parameter save is expected from the dismiss.
        close(() -> camera.getParamSaveCount() == 1);
        mHost.idle(2000);
        open();
        assertEquals("0.95 35.6 86 68", shown());
        tab(mPop.switchChoiceTempUnit, 2, 3);
        // In kelvin the revise reads 2.0 + 273.15 = 275.15 with decimals, while 30 and 20 °C show
        // as the whole numbers 303 and 293.
        assertEquals("0.95 275.15 303 293", shown());
        assertTrue(mPop.switchHighlowGain.isEnabled());
    }

    /** Entries are checked in °C after conversion from the shown unit; out-of-range ones are refused with the limits in that unit, empty ones ignored. */
    @Test
    public void rangeChecksInEachUnit() {
        mHost = AppHost.withCamera(AppHost.S0);
        open();
        // Limits in °C are 0.01 to 1 for emittance, -20 to 20 for revise and 0 to 100 for
        // humidity.
        assertEquals("Please enter a value from 0.01 to 1.00", type(mPop.etCameraSettingEmittance, "0"));
        assertEquals("Please enter a value from -20.00 to 20.00", type(mPop.etCameraSettingRevise, "20.5"));
        assertEquals("Please enter a value from 0 to 100", type(mPop.etCameraSettingHumidity, "101"));
        // An empty entry raises no toast and changes nothing.
        assertNull(type(mPop.etCameraSettingReflect, ""));
        tab(mPop.switchChoiceTempUnit, 1, 3);
        // The reflect limits shown in °F, -4 to 248, are -20 and 120 °C under x 1.8 + 32. So 249
        // is refused, and 248 is stored as (248 - 32) / 1.8 = 120 °C.
        assertEquals("Please enter a value from -4 to 248", type(mPop.etCameraSettingReflect, "249"));
        assertEquals(mHost.app.getString(R.string.toast_complete_Reflect), type(mPop.etCameraSettingReflect, "248"));
        tab(mPop.switchChoiceTempUnit, 2, 3);
        // In kelvin the ambient limits read 253 to 323, and 254 K is stored as 254 - 273.15 =
        // -19.15 °C.
        assertEquals("Please enter a value from 253 to 323", type(mPop.etCameraSettingFreeAirTemp, "324"));
        assertEquals(mHost.app.getString(R.string.toast_complete_FreeAirTemp), type(mPop.etCameraSettingFreeAirTemp, "254"));
        // Only the two accepted entries changed the camera; emittance, humidity and revise keep
        // their defaults.
        assertEquals("1.0 " + (248 - 32) / 1.8f + " " + (254 - 273.15f) + " 0.5 0.0", s0());
    }

    /** Choosing Chinese closes the camera and restarts the app in Chinese. */
    @Test
    public void chineseRestartsTheApp() {
        mHost = AppHost.withCamera(AppHost.TINYC);
        open();
        mHost.tap(mPop.btShowChoiceLanguage);
        // Picks the item from the language list dialog by its visible text.
        shadowOf(((AlertDialog) AppHost.latestDialog()).getListView()).clickFirstItemContainingText("简体中文");
        mHost.idle(1000);
        // The camera closes asynchronously before the restart.
        until(() -> !UVCCamera.getLastOpened().isOpened());
        assertFalse(UVCCamera.getLastOpened().isOpened());
        // The restart intent is built into a fresh activity, whose palette label must now be in
        // Chinese.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, restart()).setup().get();
        assertEquals("色板", ((TextView) next.findViewById(R.id.iv_preview_left_palette)).getText().toString());
    }

    /** Choosing the language the app already shows only toasts. */
    @Test
    public void sameLanguageToasts() {
        mHost = AppHost.withCamera(AppHost.TINYC);
        // The stored language is changed only after the screen was built. Picking English still
        // brings the same-language toast and no restart, so the choice is not compared with the
        // stored string alone.
        mHost.prefs().edit().putString("language_setting", "zh-rCN").putInt("language_setting_index", 1).apply();
        open();
        mHost.tap(mPop.btShowChoiceLanguage);
        shadowOf(((AlertDialog) AppHost.latestDialog()).getListView()).clickFirstItemContainingText("English");
        mHost.idle(1000);
        assertEquals(mHost.app.getString(R.string.toast_select_same_language), ShadowToast.getTextOfLatestToast());
        assertNull(restart());
    }

    /** The user manual row stops a recording and opens the manual, which shows its pages. */
    @Test
    public void manualStopsRecordingAndShowsPages() {
        // Recording needs encoders, so pass-through video and audio encoders are registered as in
        // MediaTest.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(147456, 147456, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        mHost = AppHost.withCamera(AppHost.TINYC);
        mHost.tap(mHost.screen().btPreviewLeftRecord);
        mHost.idle(1000);
        // The record button stays selected while a recording runs.
        assertTrue(mHost.screen().btPreviewLeftRecord.isSelected());
        open();
        mHost.tap(mPop.tvUserManual);
        // Tapping the manual row deselects the record button, ending the recording.
        assertFalse(mHost.screen().btPreviewLeftRecord.isSelected());
        Intent manual = shadowOf(mHost.activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), manual.getComponent().getClassName());
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, manual).setup().get();
        // The manual opens on page 1 of 2, with that page drawn into the image view.
        assertEquals("1 / 2", ((TextView) pdf.findViewById(R.id.tv_pdf_page)).getText().toString());
        assertNotNull(((ImageView) pdf.findViewById(R.id.iv_pdf_page)).getDrawable());
        pdf.findViewById(R.id.bt_pdf_next).performClick();
        assertEquals("2 / 2", ((TextView) pdf.findViewById(R.id.tv_pdf_page)).getText().toString());
    }

    /** Parameter blocks read back the floats putFloat packs, at the addresses the fragment writes. */
    @Test
    public void parameterBlocksParse() {
        byte[] b = new byte[4];
        ByteUtil.putFloat(b, 1f, 0);
        // putFloat writes IEEE 754 single precision, little-endian: 1.0f is 0x3F800000, stored low
        // byte first as 00 00 80 3F.
        assertArrayEquals(new byte[]{0, 0, (byte) 0x80, 0x3F}, b);
        byte[] s0 = new byte[128];
        float[] v = {-12.5f, 40f, 0.45f, 0.95f, 1.5f};
        // In the S0 layout, five floats sit at offsets 4 to 20, in the order of the keys below.
        for (int i = 0; i < 5; i++) ByteUtil.putFloat(s0, v[i], 4 + 4 * i);
        Map<String, Float> m = ByteUtilsCC.byte2Float(s0);
        String[] keys = {"setting_reflect", "setting_environment", "setting_humidity", "setting_emittance", "setting_distance"};
        for (int i = 0; i < 5; i++) assertEquals(keys[i], v[i], m.get(keys[i]), 0);
        byte[] t = new byte[20];
        // The TinyC layout fits in 20 bytes: emittance at 0, reflect at 4, environment at 8,
        // humidity at 12 and distance at 16.
        int[] at = {4, 8, 12, 0, 16};
        for (int i = 0; i < 5; i++) ByteUtil.putFloat(t, v[i], at[i]);
        m = ByteUtilsCC.tinyCByte2HashMap(t);
        for (int i = 0; i < 5; i++) assertEquals(keys[i], v[i], m.get(keys[i]), 0);
    }
}
