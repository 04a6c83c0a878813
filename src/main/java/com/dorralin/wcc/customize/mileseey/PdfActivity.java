/*
 * Shows a PDF from the app's assets one page at a time. onCreate loads it into mDocument and
 * mRenderer, wires the two buttons to showPage with the neighbouring index and shows page 0.
 * showPage renders one page to a bitmap and updates the counter text and button states. onDestroy
 * closes the document. If loading fails, the screen closes at once.
 */
package com.dorralin.wcc.customize.mileseey;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorralin.wcc.R;
import com.dorralin.wcc.utils.LanguageUtils;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用户手册：the manual PDF from assets, one page at a time with previous / next buttons.
 * Rendered with pdfbox-android (the platform's PdfRenderer draws nothing under Robolectric).
 */
public class PdfActivity extends AppCompatActivity {
    private static final String TAG = "PdfActivity";
    public static final String MANUAL_ASSET = "user_manual.pdf";
    // Page pixels per PDF point.
    private static final float RENDER_SCALE = 1.5f;

    private PDDocument mDocument;
    private PDFRenderer mRenderer;
    private ImageView mPageView;
    private TextView mPageText;
    private Button mPreviousButton;
    private Button mNextButton;
    private int mPageIndex;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced before the activity uses it, so resources come from the
        // context that LanguageUtils.attachSavedLanguage returns.
        super.attachBaseContext(LanguageUtils.attachSavedLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        mPageView = findViewById(R.id.iv_pdf_page);
        mPageText = findViewById(R.id.tv_pdf_page);
        mPreviousButton = findViewById(R.id.bt_pdf_previous);
        mNextButton = findViewById(R.id.bt_pdf_next);

        // pdfbox reads its fonts and glyph lists from the app's assets.
        PDFBoxResourceLoader.init(getApplicationContext());
        // try-with-resources closes the asset stream once load returns, whether it succeeds or
        // fails.
        try (InputStream in = getAssets().open(MANUAL_ASSET)) {
            mDocument = PDDocument.load(in);
            mRenderer = new PDFRenderer(mDocument);
        } catch (IOException e) {
            Log.e(TAG, "onCreate: " + e);
            Toast.makeText(this, R.string.media_pdf_open_failed, Toast.LENGTH_SHORT).show();
            // finish plus return skips the button wiring and showPage, so the null mRenderer is
            // never used.
            finish();
            return;
        }
        mPreviousButton.setOnClickListener(v -> showPage(mPageIndex - 1));
        mNextButton.setOnClickListener(v -> showPage(mPageIndex + 1));
        showPage(0);
    }

    private int getPageCount() {
        // Returns 0 when loading failed, which makes every showPage call return early.
        return mDocument == null ? 0 : mDocument.getNumberOfPages();
    }

    private void showPage(int index) {
        int count = getPageCount();
        // Out-of-range clicks are ignored, so mPageIndex stays within 0..count-1.
        if (index < 0 || index >= count) {
            return;
        }
        try {
            // Example: a page 612 points wide renders 918 pixels wide at scale 1.5.
            Bitmap page = mRenderer.renderImage(index, RENDER_SCALE);
            mPageView.setImageBitmap(page);
        } catch (IOException e) {
            // After a render error the previous bitmap stays on screen, but the index, counter and
            // buttons still move to the new page.
            Log.e(TAG, "showPage " + index + ": " + e);
        }
        mPageIndex = index;
        mPageText.setText(getString(R.string.media_pdf_page, index + 1, count));
        // Example with 5 pages: at index 4 Next is disabled, and at index 0 Previous is.
        mPreviousButton.setEnabled(index > 0);
        mNextButton.setEnabled(index < count - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mDocument is null when loading failed, so there is nothing to close.
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException e) {
                Log.e(TAG, "onDestroy: " + e);
            }
        }
    }
}
