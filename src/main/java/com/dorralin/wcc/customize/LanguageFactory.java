/*
 * Holds the supported languages as two parallel lists, with each key and its display name at the
 * same index, and builds a single-choice dialog for them. Clicks pass through mDialogListener,
 * which reads the listener set by setListener only at click time. That listener may therefore be
 * set before or after the dialog is built.
 */
package com.dorralin.wcc.customize;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dorralin.wcc.R;

import java.util.Arrays;
import java.util.List;

/**
 * 应用支持的语言列表（只列出有字符串资源的语言）和语言选择对话框
 */
public class LanguageFactory {
    /** 与资源目录限定符相同的写法 */
    private static final List<String> LIST_KEYS = Arrays.asList("en-rUS", "zh-rCN");
    private static final List<String> LIST_VALUES = Arrays.asList("English", "简体中文");

    private DialogInterface.OnClickListener mListener;
    private DialogInterface.OnClickListener mDialogListener;

    public List<String> getListKeys() {
        return LIST_KEYS;
    }

    public List<String> getListValues() {
        return LIST_VALUES;
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * 对话框的点击转给 setListener 设置的监听
     */
    public void createDialogListener() {
        mDialogListener = (dialog, which) -> {
            if (mListener != null) {
                mListener.onClick(dialog, which);
            }
        };
    }

    /**
     * 单选对话框，选中当前保存的语言
     */
    public AlertDialog createAlertDialog(Context context) {
        if (mDialogListener == null) {
            createDialogListener();
        }
        // The checked row is the stored index into LIST_VALUES, or 0, the first entry, when
        // nothing is saved.
        int checked = context.getSharedPreferences("DYT_IR_SP_MILESEEY", Context.MODE_PRIVATE)
                .getInt("language_setting_index", 0);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_language_title)
                .setSingleChoiceItems(LIST_VALUES.toArray(new String[0]), checked, mDialogListener)
                .create();
    }
}
