/*
 * Runs a side-menu screen that sends each tap to another screen, an external app or a web page,
 * and shows a banner and a native ad unless the user is ad-free. onCreate binds the layout, starts
 * the banner, sets the premium labels from AppPref, calls refreshAd and then wires every menu item
 * to its handler. refreshAd keeps at most one native ad in the nativeAd field and retries failed
 * loads on the main thread up to a cap, and onDestroy releases whatever ad is still held. The
 * rate-us path stores a preference flag once feedback is submitted, which stops the dialog from
 * opening again.
 */
package com.obdevia.pdfutilities.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Ad_Global;
import com.obdevia.pdfutilities.Utils.AppPref;
import com.obdevia.pdfutilities.Utils.BetterActivityResult;
import com.obdevia.pdfutilities.databinding.ActivityDrawerBinding;

public class DrawerActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read by every click handler and ad callback, so none of them may
     * run before the layout is bound.
     */
    ActivityDrawerBinding binding;
    /**
     * Points to this activity itself; EmailUs reads the package name through it.
     */
    Context context;
    /**
     * The one native ad currently on screen. A newly loaded ad destroys and replaces it, and
     * onDestroy destroys whatever is left.
     */
    private NativeAd nativeAd;

    String title = "Support us by giving rate and your precious review !!\nIt will take few seconds only.";
    String playStoreUrl = "https://play.google.com/store/apps/details?id=com.obdevia.pdfutilities";

    /**
     * Created in a field initializer, so it already exists when onCreate attaches the premium
     * button to it.
     */
    private BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    /**
     * Counts failed native-ad loads across retries. With the cap of 3, failures one and two each
     * schedule a retry (1 < 3, 2 < 3), and the third (3 < 3 is false) hides the card, giving three
     * requests in all.
     */
    private int adLoadAttempts = 0;
    private static final int MAX_AD_LOAD_ATTEMPTS = 3;

    /**
     * Builds the rating dialog on every call but shows it only while "shownever" in the
     * "MyProject" preferences is false. Only the form-submit listener sets that flag, so after one
     * submitted feedback a tap shows a toast instead.
     */
    private void showDialog() {

        final SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyProject", Context.MODE_PRIVATE);

        final RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .session(1)
                .threshold(4)
                .title(title)
                .icon(getDrawable(R.mipmap.ic_launcher))
                .titleTextColor(R.color.black)
                .negativeButtonText("Never")
                .positiveButtonTextColor(R.color.white)
                .negativeButtonTextColor(R.color.colorPrimary)
                .formTitle("Submit Feedback")
                .formHint("Tell us where we can improve")
                .formSubmitText("Submit")
                .formCancelText("Cancel")
                .ratingBarColor(R.color.ratingBarColor)
                .ratingBarBackgroundColor(R.color.ratingBarBackgroundColor)
                .playstoreUrl(playStoreUrl)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        // Hands the typed feedback to an email app first, then records the rate-us
                        // action in AppPref and in the local flag. commit writes the flag
                        // synchronously.
                        EmailUs(feedback);
                        AppPref.setIsRateusAction(true);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("shownever", true);
                        editor.commit();

                    }
                })
                .build();

        // The flag defaults to false, so a user who has never submitted feedback sees the dialog.
        if (!sharedpreferences.getBoolean("shownever", false)) {
            ratingDialog.show();
        } else {
            Toast.makeText(this, "Already Submitted", Toast.LENGTH_SHORT).show();
        }
    }

    private void startActivityGeneratedPdf() {
        // Opens the generated-PDF list and passes PagerPosition 0 as an extra.
        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 0));

    }

    /**
     * Appends the device manufacturer, model, Android release and app version to the feedback,
     * then builds a SENDTO email with recipient, subject and body. Any exception, including no app
     * to handle it, is logged and swallowed, so the rating flow carries on.
     */
    public void EmailUs(String feedback) {
        try {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            String deviceInfo = "\nDevice Manufacturer : " + manufacturer + "\nDevice Model : " + model + "\nAndroid Version : " + Build.VERSION.RELEASE + "\nApp Version : 1.14";
            Intent selector = new Intent(Intent.ACTION_SENDTO);
            selector.setData(Uri.parse("mailto:"));
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@example.com"});
            String subject = "Your Suggestion - " + getString(R.string.app_name) + "(" + context.getPackageName() + ")";
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, feedback + deviceInfo);
            // The mailto: selector limits resolution to email apps, while the recipient, subject
            // and text extras stay on the intent that is sent.
            email.setSelector(selector);
            startActivity(email);
        } catch (Exception ex) {
            Log.d("", ex.toString());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DataBindingUtil sets the content view and returns the generated binding that every later
        // step uses.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_drawer);
        context = DrawerActivity.this;


        // Banner loading is left to Ad_Global, which gets the container, the shimmer placeholder
        // and the banner view.
        Ad_Global.loadBannerAd(context, binding.frmMainBannerView, binding.frmShimmer, binding.bannerView);

        // The two labels reflect ad-free status. The same branch runs again after the premium
        // screen returns.
        if (AppPref.getIsAdfree()) {
            binding.preTxt1.setText("Premium Activated");
            binding.preTxt2.setText("All premium features unlocked");
        } else {
            binding.preTxt1.setText("Get Premium");
            binding.preTxt2.setText("Unlock all the premium features");
        }

        refreshAd();

        binding.llPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The result callback ignores the returned ActivityResult and reads AppPref again,
                // so the labels follow whatever the premium screen changed.
                activityLauncher.launch(new Intent(DrawerActivity.this, ProVersionActivity.class), result -> {
                    if (AppPref.getIsAdfree()) {
                        binding.preTxt1.setText("Premium Activated");
                        binding.preTxt2.setText("All premium features unlocked");
                    } else {
                        binding.preTxt1.setText("Get Premium");
                        binding.preTxt2.setText("Unlock all the premium features");
                    }
                });
            }
        });

        // Close and home both just finish, which returns to the screen that opened this one.
        binding.imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        binding.homeNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        binding.generatedPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityGeneratedPdf();
            }
        });

        binding.rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        binding.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        binding.navPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both legal links come from static strings on PDFDisclosure and open through
                // openWebPage.
                openWebPage(PDFDisclosure.strPrivacyUri);
            }
        });

        binding.navTermsofservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage(PDFDisclosure.strTermsUri);
            }
        });
    }


    /**
     * For ad-free users the native card is hidden and no request is made. Otherwise it builds a
     * loader for the Ad_Global.AD_Native unit, attaches the load and failure callbacks, and sends
     * one request.
     */
    public void refreshAd() {
        try {
            if (AppPref.getIsAdfree()) {
                binding.cardNative.setVisibility(View.GONE);
                return;
            }


            AdLoader.Builder builder = new AdLoader.Builder(this, Ad_Global.AD_Native);
            builder.forNativeAd(
                    new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd loadedAd) {
                            // If this callback occurs after the activity is destroyed, destroy the ad
                            // and return to avoid a memory leak.
                            if (DrawerActivity.this.isDestroyed()) {
                                loadedAd.destroy();
                                return;
                            }
                            // The previous ad is destroyed before the field is overwritten, so
                            // each reload leaves at most one ad held.
                            if (nativeAd != null) {
                                nativeAd.destroy();
                            }
                            nativeAd = loadedAd;
                            if (nativeAd == null) {
                                return;
                            } else {
                                try {

                                    // The ad view is inflated without a parent and filled by
                                    // Ad_Global.populateMedium. The card is then emptied so only
                                    // this ad stays in it.
                                    NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_admob_native_medium_new1, null);
                                    Ad_Global.populateMedium(nativeAd, adView);
                                    binding.cardNative.removeAllViews();
                                    binding.cardNative.addView(adView);


                                } catch (Exception e) {
                                   // A failure while inflating or filling leaves the card as it
                                   // was, but the new ad is still kept in nativeAd.
                                   e.printStackTrace();
                                }

                            }
                        }
                    });

            // Video ads start muted.
            VideoOptions videoOptions =
                    new VideoOptions.Builder().setStartMuted(true).build();

            NativeAdOptions adOptions =
                    new NativeAdOptions.Builder().setVideoOptions(videoOptions).setAdChoicesPlacement(1).build();

            builder.withNativeAdOptions(adOptions);


            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {

                    // The counter is a field, so it keeps counting across the fresh loaders that
                    // each retry builds.
                    adLoadAttempts++;
                    if (adLoadAttempts < MAX_AD_LOAD_ATTEMPTS) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The retry is posted to the main looper two seconds later and calls
                        // refreshAd again, which checks ad-free status once more before asking for
                        // a new ad.
                        handler.postDelayed(() -> refreshAd(), 2000); // Retry after 2 seconds
                    } else {
                        // Give up and hide the ad card
                        binding.cardNative.setVisibility(View.GONE);
                    }
                }
            }).build();

            // Success arrives in onNativeAdLoaded and failure in onAdFailedToLoad.
            adLoader.loadAd(new AdManagerAdRequest.Builder().build());

        } catch (Exception e) {

        }


    }

    /**
     * Opens a chooser with a plain-text app description and a store link built from
     * getPackageName, so the link follows the installed package id. Failures are logged.
     */
    public void share() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, "PDF Tools - Merge, Rotate, Watermark, Split\n" +
                    "An ultimate combination of PDF Tools & Utilities. PDF Merge, PDF Split, Lock PDF & Unlock PDF, " +
                    "Extract PDF Pages, Extract Images from PDF, Rotate PDF Pages, Reorder PDF Pages, " +
                    "Delete Specific Pages, Add Watermark Text and many more.Advance PDF Tools \n\n" +
                    "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(i, "Share via"));
        } catch (Exception e) {
            Log.d("", e.toString());
        }
    }


    @Override
    protected void onDestroy() {
        // The held native ad is released with the screen.
        if (nativeAd != null) {
            // Releases the native ad with the screen, because its callback is tied to this
            // activity.
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Opens the URL in a viewer activity. NO_HISTORY keeps that viewer out of the back stack, and
     * MULTIPLE_TASK with NEW_DOCUMENT starts it as its own document task.
     */
    public void openWebPage(String url) {
        Uri link = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, link);
        it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);


        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            // When no app can view the link, a store developer page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")));
        }
    }
}
