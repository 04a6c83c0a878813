/*
 * Base for fragments that use data binding. onAttach keeps a weak reference to the host context.
 * onCreateView inflates the subclass's bindingLayout() into mDataBinding, and onViewCreated then
 * calls initView, so subclasses can use mDataBinding there. The toast and keyboard helpers go
 * through mContext.get() and need the fragment attached.
 */
package com.dorralin.wcc.common.base;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Fragment 基类：数据绑定布局、宿主 Activity 的弱引用、提示和隐藏键盘
 */
public abstract class BaseFragment<T extends ViewDataBinding> extends Fragment {
    /**
     * Set per instance from the runtime class, so each subclass logs under its own simple name.
     */
    protected String TAG = getClass().getSimpleName();
    protected boolean isDebug = false;
    protected T mDataBinding;
    /** 宿主 Activity */
    protected WeakReference<Context> mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = new WeakReference<>(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root itself.
        mDataBinding = DataBindingUtil.inflate(inflater, bindingLayout(), container, false);
        return mDataBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    protected abstract void initView();

    protected abstract int bindingLayout();

    /**
     * @return true 时 Activity 不执行默认的返回
     */
    protected abstract boolean isInterceptBackPress();

    protected void showToast(int resId) {
        // mContext is set only in onAttach, so the toast helpers must not run before the fragment
        // is attached.
        Toast.makeText(mContext.get(), resId, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String text) {
        Toast.makeText(mContext.get(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 隐藏软键盘
     */
    protected void hideInput(IBinder windowToken) {
        // mContext.get() is dereferenced directly, so call this only while the host is still
        // alive.
        InputMethodManager imm = (InputMethodManager) mContext.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }
}
