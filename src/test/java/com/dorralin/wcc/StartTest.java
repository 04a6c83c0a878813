/*
 * Covers the first launch: default preferences, the consent dialog, and what agreeing, declining
 * or refusing permission leads to. It also checks that consent is remembered across launches. Each
 * test starts a fresh AppHost and acts on the latest dialog. It then checks preferences, started
 * intents, registered USB receivers and the colour of the seek bar's strip.
 */
package com.dorralin.wcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.TextView;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** First run saves the defaults and asks for consent; agree builds the palettes, makes the USB monitor, and is remembered. */
    @Test
    public void firstRunAgreeInitialisesAndIsRemembered() {
        AppHost host = new AppHost().start();
        SharedPreferences sp = host.prefs();
        assertEquals(1, sp.getInt("first_run", 0));
        assertEquals(1, sp.getInt("record_audio_setting", 0));
        assertEquals("en-rUS", sp.getString("language_setting", null));
        Dialog privacy = AppHost.latestDialog();
        assertTrue(privacy.isShowing());
        // The strip is grey before consent, while no palette has been built.
        assertEquals(Color.GRAY, stripColour(host.screen()));

        host.tap(privacy.findViewById(R.id.bt_privacy_agree));
        host.answerPermissions(true);
        assertFalse(privacy.isShowing());
        assertTrue(sp.getBoolean("privatePolicy", false));
        // 768 bytes is 256 colours of three bytes each.
        assertEquals(768, new File(host.app.getExternalFilesDir(null), "6.dat").length());
        assertNotEquals(Color.GRAY, stripColour(host.screen()));
        // A USB attach receiver exists only after consent with permissions granted;
        // refusedPermissionExplains expects none.
        assertFalse(shadowOf(host.app).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty());
        FragmentPreviewBinding screen = host.screen();
        assertEquals(View.VISIBLE, screen.jiaZai.getVisibility());
        assertNotNull(screen.jiaZaiImageView.getDrawable());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // The first activity is torn down so the second start is a new launch on the same
        // preferences; the stored consent means no further dialog shows.
        host.controller.pause().stop().destroy();
        new AppHost().start();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** The policy link opens the browser; decline closes the app. */
    @Test
    public void linkOpensPolicyAndDeclineCloses() {
        AppHost host = new AppHost().start();
        host.tap(AppHost.latestDialog().findViewById(R.id.tv_privacy_link));
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(host.activity.getString(R.string.userPrivatePolicyUrl), browser.getDataString());
        // Opening the link leaves the app running; only the decline button finishes it.
        assertFalse(host.activity.isFinishing());
        host.tap(AppHost.latestDialog().findViewById(R.id.bt_privacy_decline));
        assertTrue(host.activity.isFinishing());
        // Declining stores no consent.
        assertFalse(host.prefs().getBoolean("privatePolicy", false));
    }

    /** A refused permission brings the explanation dialog and no USB monitor. */
    @Test
    public void refusedPermissionExplains() {
        AppHost host = new AppHost().start();
        host.tap(AppHost.latestDialog().findViewById(R.id.bt_privacy_agree));
        host.answerPermissions(false);
        TextView message = AppHost.latestDialog().findViewById(android.R.id.message);
        assertEquals(host.activity.getString(R.string.toast_base_permission_explain), message.getText().toString());
        // With permission refused, no USB receiver is registered.
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty());
    }

    /** The middle of the seek bar's strip, grey while no palette is built. */
    private static int stripColour(FragmentPreviewBinding screen) {
        View bar = screen.customSeekbarPreviewFragment;
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        int colour = bitmap.getPixel(bar.getWidth() / 2, bar.getHeight() / 2);
        // Any shade with equal red, green and blue counts as grey, so the check does not depend on
        // which grey the bar draws.
        return Color.red(colour) == Color.green(colour) && Color.green(colour) == Color.blue(colour) ? Color.GRAY : colour;
    }
}
