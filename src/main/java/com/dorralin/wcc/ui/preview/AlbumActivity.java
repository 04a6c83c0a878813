/*
 * Shows the .jpg and .mp4 files of the capture folder in a grid, newest first. onResume reloads
 * the shared file list every time the screen returns, and the adapter reads that list and turns
 * each file into a thumbnail through a cache keyed by path. Thumbnails are built on demand on the
 * thread that calls getView: photos by down-sampled decoding, videos through the platform's video
 * thumbnail. An empty list makes the grid show its empty view instead.
 */
package com.dorralin.wcc.ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.encoder.MediaMuxerWrapper;
import com.dorralin.wcc.utils.LanguageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 相册：the photos and videos captured into DCIM/WCC, newest first, with thumbnails.
 */
public class AlbumActivity extends AppCompatActivity {
    private static final String TAG = "AlbumActivity";
    /**
     * Smallest edge, in pixels, that photo down-sampling keeps. Sampling stops before either side
     * would fall below it.
     */
    private static final int THUMB_SIZE = 160;

    private final List<File> mFiles = new ArrayList<>();
    /**
     * LruCache counts entries by default, so this holds up to 60 thumbnails and evicts the least
     * recently used one when a 61st is added.
     */
    private final LruCache<String, Bitmap> mThumbs = new LruCache<>(60);
    /**
     * Created in onCreate and used by loadFiles, which runs from onResume, so the lifecycle order
     * guarantees it exists before the first reload.
     */
    private AlbumAdapter mAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.attachSavedLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        GridView gridView = findViewById(R.id.gv_album);
        // The empty view shows whenever the adapter reports a count of zero.
        gridView.setEmptyView(findViewById(R.id.tv_album_empty));
        mAdapter = new AlbumAdapter();
        gridView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up files captured while another screen was in front.
        loadFiles();
    }

    // Lists the photos (.jpg) and videos (.mp4) of the app's DCIM folder, newest first.
    private void loadFiles() {
        mFiles.clear();
        // When getCaptureDir yields null, files stays null and the list stays empty.
        File dir = MediaMuxerWrapper.getCaptureDir(Environment.DIRECTORY_DCIM);
        File[] files = dir == null ? null : dir.listFiles((d, name) -> isPhoto(name) || isVideo(name));
        // Modification times are compared newest first. Equal times fall back to names in
        // descending order, so of two files from the same second, the one whose name sorts later
        // comes first.
        if (files != null) {
            // Names are time stamps, so the name breaks ties between files of the same second.
            Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                    ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
            mFiles.addAll(Arrays.asList(files));
        }
        Log.i(TAG, "loadFiles: " + mFiles.size() + " in " + dir);
        // The adapter reads mFiles directly, so this notification is what makes the grid query the
        // new list again.
        mAdapter.notifyDataSetChanged();
    }

    private static boolean isPhoto(String name) {
        // The suffix test is case-insensitive, so .JPG matches as well.
        return name.toLowerCase().endsWith(".jpg");
    }

    private static boolean isVideo(String name) {
        return name.toLowerCase().endsWith(".mp4");
    }

    // A small bitmap of the file: photos decoded down-sampled, videos from a frame; null if none.
    private Bitmap getThumbnail(File file) {
        // Keys are full paths; a hit skips all decoding.
        Bitmap thumb = mThumbs.get(file.getPath());
        if (thumb != null) {
            return thumb;
        }
        if (isVideo(file.getName())) {
            thumb = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode only fills outWidth and outHeight and returns no bitmap, so the
            // size is known before any pixels are allocated. For an unreadable file the bounds
            // stay at -1, the loop ends at once, and the second decode returns null.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = 1;
            // Doubles the sample size while both halved sides stay at least THUMB_SIZE. For a
            // 1280x720 photo: 640x360 passes, giving 2; 320x180 passes, giving 4; 160x90 fails on
            // height, so the size stays 4 and the photo decodes to 320x180.
            while (options.outWidth / (options.inSampleSize * 2) >= THUMB_SIZE
                    && options.outHeight / (options.inSampleSize * 2) >= THUMB_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            thumb = BitmapFactory.decodeFile(file.getPath(), options);
        }
        // Only non-null results are cached, so a file that fails is tried again on every getView.
        if (thumb != null) {
            mThumbs.put(file.getPath(), thumb);
        }
        return thumb;
    }

    private class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public File getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the grid hands one back, and inflates item_album only
            // for new rows.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
            File file = getItem(position);
            ImageView imageView = view.findViewById(R.id.iv_album_item);
            Bitmap thumb = getThumbnail(file);
            if (thumb != null) {
                // CENTER_CROP fills the cell with the thumbnail, while the placeholder below uses
                // CENTER so the small icon keeps its size.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(thumb);
            } else {
                // Placeholder: a play sign for videos, a picture sign for unreadable photos.
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(isVideo(file.getName())
                        ? android.R.drawable.ic_media_play : android.R.drawable.ic_menu_gallery);
            }
            ((TextView) view.findViewById(R.id.tv_album_item_name)).setText(file.getName());
            return view;
        }
    }
}
