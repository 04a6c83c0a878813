/*
 * Stores a chosen language code in shared preferences and turns it back into a Locale for
 * contexts. attachSavedLanguage builds a new, reconfigured context for an activity, while
 * applySavedLanguage changes the given context's resources in place. Both read through
 * getSavedLocale and change nothing when no language is saved. saveSpLocaleLanguage only writes
 * the code, so it takes effect the next time one of the other two runs.
 */
package com.dorralin.wcc.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.dorralin.wcc.customize.LanguageFactory;

import java.util.Locale;

/**
 * 应用内语言切换：保存选择的语言，启动时应用到 Context 的配置
 */
public class LanguageUtils {
    private static final String TAG = "LanguageUtils";
    private static final String SP_NAME = "DYT_IR_SP_MILESEEY";
    private static final String KEY_LOCALE_LANGUAGE = "locale_language";

    /**
     * 当前应用语言（语言和国家）是否与 locale 相同
     */
    public static boolean isSimpleLanguage(Context context, Locale locale) {
        Locale current = context.getResources().getConfiguration().getLocales().get(0);
        // Compares only language and country, so locales that differ only in script or variant
        // count as equal.
        return current.getLanguage().equals(locale.getLanguage())
                && current.getCountry().equals(locale.getCountry());
    }

    /**
     * 保存选择的语言代码，如 "zh"、"en"
     */
    public static void saveSpLocaleLanguage(Context context, String language) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LOCALE_LANGUAGE, language).apply();
    }

    /**
     * 把 context 的资源配置改为 locale
     */
    @SuppressWarnings("deprecation")
    public static void updateLanguage(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // Mutates the context's own Resources instead of creating a new context.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        Log.d(TAG, "updateLanguage: " + locale);
    }

    /**
     * 应用启动时使用保存的语言（没有保存时不变）
     */
    public static void applySavedLanguage(Context context) {
        Locale locale = getSavedLocale(context);
        // Skips the update when the locale already matches, avoiding a needless configuration
        // change.
        if (locale != null && !isSimpleLanguage(context, locale)) {
            updateLanguage(context, locale);
        }
    }

    /**
     * Activity.attachBaseContext 用：返回使用保存语言的 Context
     */
    public static Context attachSavedLanguage(Context base) {
        Locale locale = getSavedLocale(base);
        if (locale == null) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        // The base context is left untouched; only the returned context carries the saved locale.
        return base.createConfigurationContext(config);
    }

    /**
     * 保存的语言代码补上语言列表中的国家，如 "zh" -> zh_CN；没有保存时返回 null
     */
    private static Locale getSavedLocale(Context context) {
        String language = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LOCALE_LANGUAGE, null);
        if (language == null || language.isEmpty()) {
            return null;
        }
        for (String key : new LanguageFactory().getListKeys()) {
            // Keys are matched in the "-r" resource form. For a saved "zh" and the key "zh-rCN",
            // the substring from index 4 is "CN", so the locale is zh_CN. The first matching key
            // in list order wins.
            if (key.startsWith(language + "-r")) {
                return new Locale(language, key.substring(language.length() + 2));
            }
        }
        // Without a matching key, the locale carries the language alone, with no country.
        return new Locale(language);
    }
}
