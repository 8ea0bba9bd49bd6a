package com.obdevia.pdfutilities.Utils;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdevia.pdfutilities.R;

/**
 * Ad unit ids and counters shared by every screen. An empty id means no ad unit is set.
 */
public class Ad_Global {
    public static String AD_Banner = "";
    public static String AD_Full = "";
    public static String AD_Native = "";

    /** Interstitials shown, and back-screen calls made, since the splash screen. */
    public static int adCount = 0;
    public static int adShown = 0;
    /** No new interstitial is loaded once adCount reaches this. */
    public static int adLimit = 3;

    /**
     * Shows a shimmer in the banner area while a banner loads, then the banner. The whole area is
     * hidden when the app is ad-free or no banner loads.
     */
    public static void loadBannerAd(Context context, FrameLayout frmMainBannerView, ShimmerFrameLayout frmShimmer, FrameLayout bannerView) {
        if (AppPref.getIsAdfree()) {
            frmMainBannerView.setVisibility(View.GONE);
            return;
        }
        frmShimmer.startShimmer();
        AdView adView = new AdView(context);
        adView.setAdUnitId(AD_Banner);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                frmShimmer.stopShimmer();
                frmShimmer.setVisibility(View.GONE);
                bannerView.removeAllViews();
                bannerView.addView(adView);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                frmShimmer.stopShimmer();
                frmMainBannerView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Fills the medium native ad layout with the ad's headline and hands the ad to its view. */
    public static void populateMedium(NativeAd nativeAd, NativeAdView adView) {
        TextView headline = adView.findViewById(R.id.ad_headline);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);
        adView.setNativeAd(nativeAd);
    }
}
