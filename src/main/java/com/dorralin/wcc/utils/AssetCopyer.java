/*
 * Copies the app's assets into destDir recursively, keeping their relative paths. copyAllAssets
 * walks the root listing and skips the listed top-level folders. copy treats a path that has
 * children as a folder and anything else as a file. An IOException during the walk logs its
 * message and stops the remaining copies, while files already written stay in place.
 */
package com.dorralin.wcc.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * 把 assets 中的全部文件（保留目录结构和文件名）拷贝到指定目录
 */
public class AssetCopyer {
    private static final String TAG = "AssetCopyer";
    /** 系统自带的 assets 目录，不拷贝 */
    private static final List<String> SKIP_DIRS = Arrays.asList("images", "webkit", "sounds", "geoid_map");

    public static void copyAllAssets(Context context, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            // 有的实现直接列出 "images/xxx.png" 这样的路径，按第一级目录判断
            for (String name : assets.list("")) {
                // Taking the part before the first slash also matches plain folder names, since
                // "images".split("/")[0] is "images".
                if (!SKIP_DIRS.contains(name.split("/")[0])) {
                    copy(assets, name, new File(destDir, name));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "copyAllAssets: " + e.getMessage());
        }
    }

    private static void copy(AssetManager assets, String path, File dest) throws IOException {
        String[] children = assets.list(path);
        // A path that lists no children is tried as a file, so a folder with no entries also lands
        // here.
        if (children != null && children.length > 0) {
            // 目录
            dest.mkdirs();
            for (String child : children) {
                copy(assets, path + "/" + child, new File(dest, child));
            }
            return;
        }
        // 文件（打不开的是空目录）
        InputStream in;
        try {
            in = assets.open(path);
        } catch (IOException e) {
            // Such entries fail to open and are skipped without creating anything at dest.
            return;
        }
        // For a top-level asset the parent is destDir itself, which may not exist yet.
        dest.getParentFile().mkdirs();
        try (InputStream is = in; OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            // Reads until the stream reports its end. Try-with-resources closes both streams even
            // if a write throws.
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        }
    }
}
