/* Stand-in for the Google Mobile Ads SDK (not served here): no ad server, every load fails with no fill. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    /** Error code of a request that the server answered with no ad. */
    static final int ERROR_CODE_NO_FILL = 3;

    /** Reports a no-fill failure to the caller's callback, later, on the main looper. */
    public static void failLater(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.");
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
