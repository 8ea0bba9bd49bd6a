/* Stand-in for the Google Mobile Ads SDK (not served here): no ad server, every load fails with no fill. */
package com.google.android.gms.ads.admanager;

public final class AdManagerAdRequest {
    public static final class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
