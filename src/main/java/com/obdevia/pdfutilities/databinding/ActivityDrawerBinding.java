/*
 * Holds typed references to the views of a layout whose root is a LinearLayout, found once in
 * bind(). bind() casts the root, so a root of another type throws ClassCastException. The
 * constructor fills each field with findViewById, which searches the whole subtree. A field stays
 * null if its id is missing from the layout. The three banner fields match the parameters of
 * Ad_Global.loadBannerAd: the outer area, the shimmer and the slot that receives the AdView.
 */
package com.obdevia.pdfutilities.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.obdevia.pdfutilities.R;

/**
 * Binding of layout activity_drawer, as the data binding generator writes it: one field per id.
 */
public class ActivityDrawerBinding {
    /**
     * The view given to bind(), returned as is by getRoot().
     */
    private final LinearLayout rootView;
    public final FrameLayout frmMainBannerView;
    public final ShimmerFrameLayout frmShimmer;
    public final FrameLayout bannerView;
    public final TextView preTxt1;
    public final TextView preTxt2;
    public final LinearLayout llPro;
    public final ImageView imgClose;
    public final TextView homeNav;
    public final TextView generatedPdf;
    public final TextView rateUs;
    public final TextView share;
    public final TextView navPrivacyPolicy;
    public final TextView navTermsofservice;
    public final FrameLayout cardNative;

    private ActivityDrawerBinding(LinearLayout rootView) {
        this.rootView = rootView;
        frmMainBannerView = rootView.findViewById(R.id.frmMainBannerView);
        frmShimmer = rootView.findViewById(R.id.frmShimmer);
        bannerView = rootView.findViewById(R.id.bannerView);
        preTxt1 = rootView.findViewById(R.id.preTxt1);
        preTxt2 = rootView.findViewById(R.id.preTxt2);
        llPro = rootView.findViewById(R.id.llPro);
        imgClose = rootView.findViewById(R.id.imgClose);
        // Snake-case ids map to camel-case fields, e.g. R.id.home_nav to homeNav.
        homeNav = rootView.findViewById(R.id.home_nav);
        generatedPdf = rootView.findViewById(R.id.generated_pdf);
        rateUs = rootView.findViewById(R.id.rate_us);
        share = rootView.findViewById(R.id.share);
        navPrivacyPolicy = rootView.findViewById(R.id.nav_privacy_policy);
        navTermsofservice = rootView.findViewById(R.id.nav_termsofservice);
        cardNative = rootView.findViewById(R.id.cardNative);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityDrawerBinding bind(View rootView) {
        return new ActivityDrawerBinding((LinearLayout) rootView);
    }
}
