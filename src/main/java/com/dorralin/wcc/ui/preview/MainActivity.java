/*
 * Hosts PreviewFragment in fl_main_container and lets it decide about the back key. The saved
 * language is applied to the base context before anything else is created.
 */
package com.dorralin.wcc.ui.preview;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dorralin.wcc.R;
import com.dorralin.wcc.utils.LanguageUtils;

/**
 * 启动界面，承载热成像预览 PreviewFragment
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // 使用保存的语言
        super.attachBaseContext(LanguageUtils.attachSavedLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the existing PreviewFragment. Adding one
        // only on a fresh start avoids stacking a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_main_container, new PreviewFragment())
                    .commit();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
        // When the preview fragment reports that it intercepts back, the press is consumed here.
        // Any other fragment, or none, falls through to the default handling.
        if (fragment instanceof PreviewFragment && ((PreviewFragment) fragment).isInterceptBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
