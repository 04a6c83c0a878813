/*
 * Holds process-wide state: a static handle to the application, the kind of connected device and
 * one LanguageFactory. onCreate sets the handle, resets the device kind to NO_DEVICE and applies
 * the saved language. It runs before any activity is created, so getInstance returns null only
 * before that point.
 */
package com.dorralin.wcc.constans;

import android.app.Application;
import android.util.Log;

import com.dorralin.wcc.customize.LanguageFactory;
import com.dorralin.wcc.utils.LanguageUtils;

/**
 * 应用入口：全局实例、语言列表、当前机芯类型
 */
public class DYTApplication extends Application {
    private static final String TAG = "DYTApplication";

    private static DYTApplication sInstance;
    private static DYTRobotSingle sRobotSingle = DYTRobotSingle.NO_DEVICE;

    private LanguageFactory mLanguageFactory;

    public static DYTApplication getInstance() {
        return sInstance;
    }

    public static DYTRobotSingle getRobotSingle() {
        return sRobotSingle;
    }

    public static void setRobotSingle(DYTRobotSingle robotSingle) {
        sRobotSingle = robotSingle;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sRobotSingle = DYTRobotSingle.NO_DEVICE;
        mLanguageFactory = new LanguageFactory();
        // 应用启动时使用保存的语言
        LanguageUtils.applySavedLanguage(this);
        Log.d(TAG, "onCreate: locale " + getResources().getConfiguration().getLocales().get(0));
    }

    public LanguageFactory getLanguageFactory() {
        return mLanguageFactory;
    }
}
