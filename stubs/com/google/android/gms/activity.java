/* Stand-in for the Mobile Ads SDK's activity hook (not served here): nothing to set up without an ad server. */
package com.google.android.gms;

import android.app.Activity;

public final class activity {
    private activity() {
    }

    public static void onCreate(Activity activity) {
    }
}
