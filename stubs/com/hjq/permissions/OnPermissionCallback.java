/*
 * Stand-in for XXPermissions' OnPermissionCallback (com.hjq.permissions), a library that no
 * package registry serves. Same shape as the library's callback.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * @param permissions 已授予的权限
     * @param allGranted  是否全部授予
     */
    void onGranted(List<String> permissions, boolean allGranted);

    /**
     * @param permissions   被拒绝的权限
     * @param doNotAskAgain 是否有权限被永久拒绝（系统不再弹出询问）
     */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
