/*
 * Shows a splash screen that may collect ad consent and show one interstitial ad before moving to
 * MainActivity, or to PDFDisclosure while the terms are not accepted. The static Ad_Show flag
 * settles the race between competing paths: the timeout tasks, the ad callbacks and the consent
 * form all check or clear it, and GoToMainScreen clears it before leaving. Ad-free users skip
 * consent and ads and leave after 3 seconds. Everyone else gets a 12-second timeout while
 * requestConsentInfo, loadForm and loadSplashAd run in turn.
 */
package com.obdevia.pdfutilities.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Ad_Global;
import com.obdevia.pdfutilities.Utils.AppPref;

import java.lang.ref.WeakReference;

public class Splash_Activity extends AppCompatActivity {
    /**
     * True while the splash may still show an ad or time out; cleared when an ad is shown, when
     * the consent form appears, or on navigation.
     */
    public static boolean Ad_Show;
    private InterstitialAd interstitialAd;
    Context context;
    Splash_Activity splash_activity;
    private WeakReference<Splash_Activity> splash_activityWeakReference;
    public static boolean isRated;
    ConsentInformation consentInformation;

    /**
     * The static flags and ad counters are reset on construction, so each new splash instance
     * starts a fresh ad session.
     */
    public Splash_Activity() {
        Ad_Show = true;
        isRated = false;
        Ad_Global.adCount = 0;
        Ad_Global.adShown = 0;
    }

    /**
     * Clears Ad_Show first, so any timeout task that fires later does nothing.
     */
    private void GoToMainScreen() {
        Ad_Show = false;
        if (AppPref.IsTermsAccept(context)) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, PDFDisclosure.class));
        }
        finish();
    }

    public void loadSplashAd() {
        AdRequest request = new AdRequest.Builder().build();
        // Set again here because showing the consent form cleared it.
        Ad_Show = true;
        InterstitialAd.load(this, Ad_Global.AD_Full, request, new AdMobCallClass());
    }

    class AdMobCallClass extends InterstitialAdLoadCallback {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    GoToMainScreen();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    GoToMainScreen();
                }
            });
            Splash_Activity.this.interstitialAd = interstitialAd;
            // Shows the ad only if no other path has claimed the flag; clearing it before show()
            // stops the 12-second timeout from navigating while the ad is on screen.
            if (Splash_Activity.this.interstitialAd != null && Ad_Show) {
                Ad_Show = false;
                try {
                    Splash_Activity.this.interstitialAd.show(Splash_Activity.this);
                } catch (Exception e) {
                    // If show() throws, the splash leaves at once instead of waiting.
                    GoToMainScreen();
                }
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Waits 3 more seconds, then leaves if nothing else has left already.
            new Handler().postDelayed(new AdLoadFailureTimeoutTask(), 3000);
        }

        class AdLoadFailureTimeoutTask implements Runnable {
            public void run() {
                if (Ad_Show) {
                    GoToMainScreen();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        this.context = this;
        if (AppPref.getIsAdfree()) {
            // Ad-free: no consent and no ad, just a 3-second pause.
            new Handler(getMainLooper()).postDelayed(new SplashTimeoutTask(), 3000);
            return;
        }
        // Upper bound for everyone else; an ad that loads at 13 seconds finds Ad_Show already
        // false after the timeout navigated, so it is never shown.
        new Handler(getMainLooper()).postDelayed(new SplashTimeoutTask(), 12000);
        this.splash_activity = this;
        this.splash_activityWeakReference = new WeakReference<>(this.splash_activity);

        requestConsentInfo();
    }

    class SplashTimeoutTask implements Runnable {
        public void run() {
            if (Ad_Show) {
                GoToMainScreen();
            }
        }
    }

    public void requestConsentInfo() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // The form is loaded only when one is available; otherwise, or on an update
                    // error, the ad load starts at once.
                    if (consentInformation.isConsentFormAvailable()) {
                        loadForm();
                    } else {
                        //PROCEED
                        Log.d("CONSENT", "onConsentInfoUpdateFailure: NOTEE");
                        loadSplashAd();


                    }
                },
                error -> {
                    // PROCEED
                    Log.d("CONSENT", "onConsentInfoUpdateFailure: errorr  " + error);

                    loadSplashAd();
                });
    }

    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                consentForm -> {
                    // The form is shown only when consent is REQUIRED; Ad_Show is cleared so the
                    // timeout cannot navigate while the user answers, and loadSplashAd sets it
                    // again on dismissal.
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        Ad_Show = false;
                        consentForm.show(
                                this,
                                e -> {
                                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                        Log.d("CONSENT", "onConsentFormDismissed: consent");
                                    }

                                    Log.d("CONSENT", "onConsentFormDismissed: dismiss consent");
                                    //  PROCEED once, whatever was chosen
                                    loadSplashAd();
                                });
                    } else {
                        //Proceed
                        loadSplashAd();


                        Log.d("CONSENT", "onConsentFormDismissed: not consent");
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // A failed form load moves on to the ad as if no form were needed.
                        Log.d("CONSENT", "onConsentFormDismissed: not error" + formError);
                        loadSplashAd();

                    }
                });
    }


}
