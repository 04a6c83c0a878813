/*
 * Drives MainActivity under Robolectric the way a phone and its user would. start builds the
 * activity, ready adds the privacy agreement and permission answers, and plug and unplug register
 * a USB device with the shadow UsbManager and then broadcast the attach or detach. Every step ends
 * in idle, which advances the paused main looper in 100 ms steps while giving background threads
 * real time, so callers can assert right after a call. controller and activity are set by start
 * and used by every later method, so start, ready or withCamera must run first.
 */
package com.dorralin.wcc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import androidx.databinding.DataBindingUtil;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.ui.preview.MainActivity;
import com.dorralin.wcc.ui.preview.PreviewFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Plays the phone's part for the tests and the launcher: starts the app, answers its prompts, plugs in the stand-in camera. */
public final class AppHost {
    public static final String[] PERMISSIONS = {Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Vendor/product id pairs for plug, vendor first.
     */
    public static final int[] TINYC = {3034, 22592}, S0 = {5396, 1}, VISIBLE = {12762, 22598};

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Counts devices plugged over this host's life and is never decremented, so each device gets
     * its own path and serial: the first is "/dev/bus/usb/001/001" with "SN1", the second
     * ".../002" with "SN2".
     */
    private int mDevices;

    /** Starts the app as the launcher does, in a fresh process (the fragment's static double-tap time too). */
    public AppHost start() {
        // startTime is static and would keep an earlier test's value in the same JVM; zeroing it
        // makes each start behave like a first launch.
        PreviewFragment.startTime = 0;
        // setup() takes the activity through create, start, resume and visible before the looper
        // is idled.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(100);
        return this;
    }

    /** Agrees to the privacy dialog and allows every permission: the screen then waits for a camera. */
    public AppHost ready() {
        start();
        // Precondition: the privacy dialog is the most recently shown dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bt_privacy_agree));
        answerPermissions(true);
        return this;
    }

    /** Started and agreed, with a camera of these ids plugged in and streaming. */
    public static AppHost withCamera(int[] ids) {
        AppHost host = new AppHost().ready();
        host.plug(ids);
        return host;
    }

    public PreviewFragment fragment() {
        return (PreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    public FragmentPreviewBinding screen() {
        return DataBindingUtil.getBinding(fragment().requireView());
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences("DYT_IR_SP_MILESEEY", Activity.MODE_PRIVATE);
    }

    /** Answers the system's permission prompt, which pauses the activity while it shows: all allowed, or the last one refused. */
    public void answerPermissions(boolean allowAll) {
        // Pausing first mirrors the system prompt covering the activity; the result is delivered
        // while paused, and the resume comes after it, in the order a device uses.
        controller.pause();
        ShadowActivity shadow = shadowOf(activity);
        // Expects the activity to have just requested permissions; the answered names come from
        // that request, not from PERMISSIONS.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // With allowAll false only the final name is refused: for six requested names, indices
            // 0–4 are granted and 5 is denied. Granted names are also granted on the application
            // so that later permission checks agree.
            boolean allow = allowAll || i < names.length - 1;
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allow) {
                shadowOf(app).grantPermissions(names[i]);
            }
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Robolectric records the request as an activity started for a result, so the answer goes
        // back through that intent with RESULT_OK and the standard extras.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        controller.resume();
        idle(100);
    }

    /** Plugs in a stand-in camera with these vendor / product ids, as the phone reports it. */
    public UsbDevice plug(int[] ids) {
        mDevices++;
        // Builder order: path, vendor id, product id, class, subclass and protocol, then the
        // strings, an empty configuration list and the serial. The serial reader answers "SN" for
        // every package.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + mDevices, ids[0], ids[1], 239, 2, 1,
                "Camera", "Camera", "1.0", new UsbConfiguration[0], "SN" + mDevices, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN";
                    }
                });
        // The device is listed, with permission already granted, before the broadcast, so a
        // receiver that queries UsbManager on attach finds it and needs no permission request.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Four seconds, or 40 looper steps, gives the app time to open the device and start
        // streaming.
        idle(4000);
        return device;
    }

    public void unplug(UsbDevice device) {
        // The device leaves the list before the detach broadcast, so receivers no longer find it
        // there, as after a real unplug.
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(500);
    }

    /** Lets time pass on the main looper (the clock the camera thread follows too) and in real time. */
    public void idle(long millis) {
        // Steps are 100 ms and round up: idle(150) runs two steps, which is 200 ms of looper time,
        // and idle(0) does nothing.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            SystemClock.sleep(0);
            try {
                // The short real sleep gives threads outside the looper, such as the camera
                // thread, time to post work back.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Runs what those threads posted during the sleep without moving the clock further.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void tap(View view) {
        // performClick calls the listener directly; no touch events are sent.
        view.performClick();
        idle(100);
    }

    /** A finger down at (x1, y1), moved to and lifted at (x2, y2), in the view's own coordinates. */
    public void drag(View view, float x1, float y1, float x2, float y2) {
        // All events share one down time; the four moves come 20 ms apart and the up at +100 ms.
        // From x 0 to 100 the moves land at 25, 50, 75 and 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(200);
    }

    /** Draws every window of the app (activity, dialogs, pop-ups) into a PNG under target/. */
    public File screenshot(String name) throws Exception {
        // The activity window is drawn first at the origin, and every other root is painted over
        // it in getViewRootNames order.
        View decor = activity.getWindow().getDecorView();
        Rect screen = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String root : windows.getViewRootNames()) {
            View view = windows.getRootView(root);
            if (view == decor) {
                continue;
            }
            Rect at = new Rect(0, 0, view.getWidth(), view.getHeight());
            // Windows with WindowManager params are placed by their gravity and x/y offsets inside
            // the screen rect; any other root stays at the top-left.
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams lp) {
                Gravity.apply(lp.gravity, view.getWidth(), view.getHeight(), screen, lp.x, lp.y, at);
            }
            canvas.save();
            canvas.translate(at.left, at.top);
            view.draw(canvas);
            canvas.restore();
        }
        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
