/*
 * Reads and writes four boolean flags in one private SharedPreferences file, and each flag reads
 * as false until it is set. Setters use apply(), so a read right after a set already sees the new
 * value while the disk write finishes in the background. The getters and setters without a Context
 * need MyApplication.onCreate to have run.
 */
package com.obdevia.pdfutilities.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdevia.pdfutilities.MyApplication;

/**
 * The app's stored flags. Calls without a Context use the application context.
 */
public class AppPref {
    /**
     * Renaming the file or any key would lose values already stored on devices, which would then
     * read as false.
     */
    private static final String PREFS_NAME = "AppPref";
    private static final String TERMS_ACCEPT = "IsTermsAccept";
    private static final String AD_FREE = "IsAdfree";
    private static final String RATE_US = "IsRateUs";
    private static final String RATE_ACTION = "IsRateAction";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean IsTermsAccept(Context context) {
        return prefs(context).getBoolean(TERMS_ACCEPT, false);
    }

    public static void setIsTermsAccept(Context context, boolean value) {
        prefs(context).edit().putBoolean(TERMS_ACCEPT, value).apply();
    }

    public static boolean getIsAdfree() {
        return prefs(MyApplication.getAppContext()).getBoolean(AD_FREE, false);
    }

    public static void setIsAdfree(boolean value) {
        prefs(MyApplication.getAppContext()).edit().putBoolean(AD_FREE, value).apply();
    }

    public static boolean IsRateUs(Context context) {
        return prefs(context).getBoolean(RATE_US, false);
    }

    public static void setIsRateus(Context context, boolean value) {
        prefs(context).edit().putBoolean(RATE_US, value).apply();
    }

    public static boolean isRateAction(Context context) {
        return prefs(context).getBoolean(RATE_ACTION, false);
    }

    public static void setIsRateusAction(boolean value) {
        prefs(MyApplication.getAppContext()).edit().putBoolean(RATE_ACTION, value).apply();
    }
}
