/*
 * Stand-in for EasyPhotos' LoadingDialog (com.huantansheng.easyphotos.ui.dialog.LoadingDialog),
 * which no package registry serves. Only the members the app calls: get(Context), show(), dismiss().
 */
package com.huantansheng.easyphotos.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 不可取消的加载对话框，中间一个转圈进度条
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public static LoadingDialog get(Context context) {
        return new LoadingDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(padding / 2f);
        FrameLayout root = new FrameLayout(getContext());
        root.setPadding(padding, padding, padding, padding);
        root.setBackground(background);
        root.addView(new ProgressBar(getContext()));
        setContentView(root);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
