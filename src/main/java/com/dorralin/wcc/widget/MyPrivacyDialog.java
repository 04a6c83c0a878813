/*
 * Shows a privacy dialog at 60% of the screen width that the back key and outside touches cannot
 * close, and hands each of its three taps to one listener as a BTN_ code; nothing in the dialog
 * dismisses it, so the listener decides what follows.
 */
package com.dorralin.wcc.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import com.dorralin.wcc.R;

/**
 * 隐私政策对话框：2 打开政策链接，3 同意，4 不同意
 */
public class MyPrivacyDialog extends AppCompatDialog {
    /**
     * The codes passed to OnBtnClickListener.onClick; each view wired in onCreate reports exactly
     * one of them.
     */
    public static final int BTN_POLICY_LINK = 2;
    public static final int BTN_AGREE = 3;
    public static final int BTN_DECLINE = 4;

    public interface OnBtnClickListener {
        void onClick(int which);
    }

    private OnBtnClickListener mListener;

    public MyPrivacyDialog(Activity activity) {
        super(activity);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setOnBtnClickListener(OnBtnClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request has to come before setContentView, which builds the window's decor.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_my_privacy);
        // 横屏下占屏幕宽度的 60%
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.6f);
        // Example: a 1920-pixel-wide display gives (int)(1920 × 0.6) = 1152; the height follows
        // the content.
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.tv_privacy_link).setOnClickListener(v -> report(BTN_POLICY_LINK));
        findViewById(R.id.bt_privacy_agree).setOnClickListener(v -> report(BTN_AGREE));
        findViewById(R.id.bt_privacy_decline).setOnClickListener(v -> report(BTN_DECLINE));
    }

    /**
     * With no listener set, taps are dropped.
     */
    private void report(int which) {
        if (mListener != null) {
            mListener.onClick(which);
        }
    }
}
