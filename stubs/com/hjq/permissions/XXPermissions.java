/*
 * Small working stand-in for the XXPermissions library (com.hjq.permissions.XXPermissions),
 * which no package registry serves. Only the members the app calls:
 * with(Fragment).permission(List).request(OnPermissionCallback) and startPermissionActivity.
 * The system is asked through the activity's ActivityResultRegistry (RequestMultiplePermissions,
 * i.e. Activity.requestPermissions); results are reported as the library does: refused ones to
 * onDenied first, then granted ones to onGranted(granted, allGranted).
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class XXPermissions {
    private static final String TAG = "XXPermissions";
    private static int sRequestIndex = 0;

    private final Fragment mFragment;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Fragment fragment) {
        mFragment = fragment;
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment);
    }

    public XXPermissions permission(List<String> permissions) {
        for (String permission : permissions) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        FragmentActivity activity = mFragment.requireActivity();
        // No manifest check is made here; XXPermissions, in debug mode, throws when a requested
        // permission is not declared in the app's manifest.
        List<String> denied = getDenied(activity, mPermissions);
        if (denied.isEmpty()) {
            // 已全部授予，直接回调
            callback.onGranted(new ArrayList<>(mPermissions), true);
            return;
        }
        // 向系统申请权限，结果只回调一次
        ActivityResultRegistry registry = activity.getActivityResultRegistry();
        final List<String> requested = new ArrayList<>(mPermissions);
        final ActivityResultLauncher<?>[] holder = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> launcher = registry.register(TAG + "#" + (sRequestIndex++),
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    holder[0].unregister();
                    dispatchResult(activity, requested, result, callback);
                });
        holder[0] = launcher;
        Log.d(TAG, "request: " + denied);
        launcher.launch(requested.toArray(new String[0]));
    }

    private static void dispatchResult(Activity activity, List<String> requested,
                                       Map<String, Boolean> result, OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : requested) {
            boolean isGranted = Boolean.TRUE.equals(result.get(permission))
                    || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            (isGranted ? granted : denied).add(permission);
        }
        if (denied.isEmpty()) {
            callback.onGranted(granted, true);
            return;
        }
        // 被拒绝且系统不再说明理由的，视为永久拒绝
        boolean doNotAskAgain = false;
        for (String permission : denied) {
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                doNotAskAgain = true;
                break;
            }
        }
        callback.onDenied(denied, doNotAskAgain);
        if (!granted.isEmpty()) {
            callback.onGranted(granted, false);
        }
    }

    private static List<String> getDenied(Activity activity, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * 打开本应用的系统设置页，让用户手动开启权限
     */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        // The permissions list is ignored in this stub, and the app's details page always opens;
        // XXPermissions instead picks a settings page to suit the permissions given, and falls
        // back to the app's details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
