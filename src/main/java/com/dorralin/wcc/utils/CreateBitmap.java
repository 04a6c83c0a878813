/*
 * Reads a 768-byte palette asset and paints it as a bitmap 4 pixels wide and 256 pixels tall, with
 * one colour per row.
 */
package com.dorralin.wcc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

/**
 * 由 assets 中的色板文件（256 x RGB，第 0 项最冷）生成竖直色带，最热在上
 */
public class CreateBitmap {
    private static final int STRIP_WIDTH = 4;
    private static final int ENTRIES = 256;

    public Bitmap GenerateBitmap(Context context, String datName) throws IOException {
        byte[] rgb = new byte[ENTRIES * 3];
        try (InputStream is = context.getAssets().open(datName)) {
            int read = 0;
            // A single read may return fewer bytes than asked, so the loop keeps reading. A stream
            // that ends early throws with the count read so far, and bytes beyond 768 are ignored.
            while (read < rgb.length) {
                int n = is.read(rgb, read, rgb.length - read);
                if (n < 0) {
                    throw new IOException(datName + ": " + read + " of " + rgb.length + " bytes");
                }
                read += n;
            }
        }
        int[] pixels = new int[STRIP_WIDTH * ENTRIES];
        for (int y = 0; y < ENTRIES; y++) {
            // Row 0 takes entry 255 and row 255 takes entry 0; for example, y = 10 reads bytes 735
            // to 737.
            int i = (ENTRIES - 1 - y) * 3;
            // Color.rgb sets alpha to 255, so every pixel is opaque.
            int color = Color.rgb(rgb[i] & 0xFF, rgb[i + 1] & 0xFF, rgb[i + 2] & 0xFF);
            for (int x = 0; x < STRIP_WIDTH; x++) {
                pixels[y * STRIP_WIDTH + x] = color;
            }
        }
        return Bitmap.createBitmap(pixels, STRIP_WIDTH, ENTRIES, Bitmap.Config.ARGB_8888);
    }
}
