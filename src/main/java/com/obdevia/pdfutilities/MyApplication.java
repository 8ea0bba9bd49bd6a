package com.obdevia.pdfutilities;

import android.app.Application;
import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

public class MyApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // pdfbox-android reads its fonts and glyph lists from the app's assets.
        PDFBoxResourceLoader.init(appContext);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
