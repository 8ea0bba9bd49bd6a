/*
 * Main screen of the PDF tools app, holding MainFragment in frame_container under a toolbar whose
 * menu icon opens DrawerActivity. On creation it starts loading a static interstitial ad and a
 * banner, and it runs a storage-access flow that ends in createFolder once access is granted. On
 * Android R and later the flow goes through the all-files-access settings screen, and on older
 * versions it uses runtime permission requests with code 1001; both repeat through dialogs and
 * activityLauncher callbacks until access is granted or the user leaves. Back presses go through
 * onBackPressedCall, which picks a rating dialog or closes the task, using AppPref flags and the
 * "shownever" key.
 */
package com.obdevia.pdfutilities.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.activity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.obdevia.pdfutilities.FontStyle.CustomTypefaceSpan;
import com.obdevia.pdfutilities.MyApplication;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Ad_Global;
import com.obdevia.pdfutilities.Utils.AppConstants;
import com.obdevia.pdfutilities.Utils.AppPref;
import com.obdevia.pdfutilities.Utils.BetterActivityResult;
import com.obdevia.pdfutilities.Utils.adBackScreenListener;
import com.obdevia.pdfutilities.fragments.MainFragment;

import java.io.File;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Folder name that createFolder appends to the external storage root; it is public and static,
     * so it can be read without an instance.
     */
    public static String roootFolderName = "PDFTools";
    private static final int REQUEST = 1005;

    public Context context;
    FrameLayout bannerView;
    public static final String MainPP_SP = "MainPP_data";
    File file;

    /**
     * One cached interstitial, shared by every instance because it is static. Null means no ad is
     * ready: it is set when a load succeeds and cleared once the ad shows or fails to show.
     */
    private static InterstitialAd admob_interstitial;
    /**
     * Set again on each BackPressedAd call, so only the latest caller gets the BackScreen
     * callback.
     */
    private static adBackScreenListener mAdBackScreenListener;

    /**
     * Created while the activity is constructed, so it exists before onCreate. The settings-screen
     * flows call launch with a lambda that runs when that screen returns.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    /**
     * Holds the result of the latest storage check in askForStoragePermission; true means
     * createFolder was called directly.
     */
    public boolean permissionNotify = false;
    String title = "Support us by giving rate and your precious review !!\nIt will take few seconds only.";
    String playStoreUrl = "https://play.google.com/store/apps/details?id=com.obdevia.pdfutilities";
    String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    FrameLayout frmMainBannerView;
    ShimmerFrameLayout frmShimmer;

/* To Show Admob Ad*/

    public static void BackPressedAd(Activity context, adBackScreenListener listener) {
        // The listener is stored before the ad is shown so that BackScreen, which runs later from
        // the dismiss callback, can reach it.
        mAdBackScreenListener = listener;
        if (admob_interstitial != null) {
            try {
                // On success the flow continues in adlistener: dismissal calls BackScreen. If show
                // throws, BackScreen runs at once so the caller still moves on.
                admob_interstitial.show(context);
            } catch (Exception e) {
                BackScreen();
            }
            // adCount grows only when an ad was ready, while adShown grows on every call. For
            // example, three calls with an ad ready only on the first give adCount 1 and adShown
            // 3.
            Ad_Global.adCount =Ad_Global.adCount+1;
            Ad_Global.adShown =Ad_Global.adShown+1;
        }
        else
        {
            Ad_Global.adShown =Ad_Global.adShown+1;
            BackScreen();
        }
    }

    /**
     * Tells the waiting caller to continue, then requests a new ad if one is allowed. For example,
     * with adLimit 3 and adCount 3, no further ad is loaded.
     */
    private static void BackScreen() {
        if (mAdBackScreenListener != null)
            mAdBackScreenListener.BackScreen();

        // The null check keeps an ad that has loaded but not yet been shown from being replaced by
        // a new request.
        if (Ad_Global.adCount  < Ad_Global.adLimit && admob_interstitial == null) {
            LoadAd();
        }
    }

    /**
     * Returns at once for ad-free users. Otherwise it requests an interstitial and, on load,
     * caches it with the callback below attached. Any exception is printed and leaves the cached
     * ad unchanged.
     */
    public static void LoadAd() {
        try {
            if (AppPref.getIsAdfree()){
               return;
            }
            Log.d("Loadad","called");
            FullScreenContentCallback adlistener = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    BackScreen();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    admob_interstitial = null;
                    BackScreen();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Clearing the ad on show sends later BackPressedAd calls to the no-ad branch.
                    // It also lets BackScreen, after dismissal, see null and request a fresh ad.
                    admob_interstitial = null;
                }
            };
            AdRequest adRequest = new AdRequest.Builder().build();

            // Uses the application context because this static method has no activity of its own.
            InterstitialAd.load(MyApplication.getAppContext(), Ad_Global.AD_Full, adRequest, new InterstitialAdLoadCallback() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load is not retried here; the next attempt comes only from
                    // BackScreen.
                    admob_interstitial = null;
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    admob_interstitial = interstitialAd;
                    admob_interstitial.setFullScreenContentCallback(adlistener);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity.onCreate(this);
        // If any setup step throws, the exception is printed and the remaining steps are skipped,
        // but the back callback below is still registered.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            context = this;
            // Starts the interstitial load early so an ad may be ready by the first BackPressedAd
            // call.
            LoadAd();

            // Runs before the toolbar and fragment are set up, so a permission dialog or request
            // can appear while the screen is still being built.
            askForStoragePermission();
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.drawable.ic_action_menu);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MainActivity.this, DrawerActivity.class));
                }
            });
            frmMainBannerView = findViewById(R.id.frmMainBannerView);
            frmShimmer = findViewById(R.id.frmShimmer);
            bannerView = findViewById(R.id.bannerView);
            Ad_Global.loadBannerAd(MainActivity.this, frmMainBannerView,frmShimmer, bannerView);
            MainFragment fragment = new MainFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Pops any back-stack entry before the replace. The transaction itself is not added to
            // the back stack, so a back press reaches the callback below instead of removing the
            // fragment.
            getSupportFragmentManager().popBackStack();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.replace(R.id.frame_container, fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This callback is enabled from the start, so every back press goes to onBackPressedCall
        // rather than the default finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCall();
            }
        });

    }

    /**
     * Shows the app name and its installed versionName in a custom dialog. Both buttons only
     * dismiss it, and any failure, including a missing package entry, is caught and printed.
     */
    private void aboutDialog() throws Exception {
        try {
            String version_name = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            final Dialog dialog = new Dialog(this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.about_dialog_custom);
            TextView tvMessage = dialog.findViewById(R.id.message);
            TextView title = dialog.findViewById(R.id.title_dialog);
            title.setText(getString(R.string.app_name));
            tvMessage.setText("-Version " + version_name);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog is shown before its buttons get listeners. This works because
            // setContentView has already inflated the views.
            dialog.show();
            View btnOk = dialog.findViewById(R.id.positive_button);
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override

                public void onClick(View v) {

                    dialog.dismiss();

                }

            });

            View btnCancel = dialog.findViewById(R.id.close_button);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }

            });
        } catch (Exception x) {
            x.printStackTrace();
        }

    }

    /**
     * Explains why storage access is needed, using the dialog_permissions layout with its text
     * views repurposed: txtCancel holds the message and txtSave labels the Settings card. The
     * dialog cannot be cancelled, so the user must choose one of the cards.
     */
    private void alertStoragePermission(int perCode) {
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_permissions,null,false);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(viewDialog);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ImageView imgPermission = viewDialog.findViewById(R.id.imgPermission);
        CardView cardSave = viewDialog.findViewById(R.id.cardSave);
        CardView cardCancel = viewDialog.findViewById(R.id.cardCancel);
        TextView txtCancel = viewDialog.findViewById(R.id.txtCancel);
        TextView txtPermissionMsg = viewDialog.findViewById(R.id.txtPermissionMsg);
        TextView txtSave = viewDialog.findViewById(R.id.txtSave);

        imgPermission.setVisibility(View.GONE);
        txtCancel.setText("Storage permission is required in order to provide manage and edit PDF feature, please enable permission.");
        txtPermissionMsg.setText("ok");
        txtSave.setText("Settings");

        // Callers pass PERMISSION_GRANTED or PERMISSION_DENIED. With DENIED the cancel card is
        // hidden because asking again would not show the system prompt.
        if (perCode == PackageManager.PERMISSION_DENIED)
            cardCancel.setVisibility(View.INVISIBLE);

        cardCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Asks again with code 1001, so the answer comes back through
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);

            }
        });

        cardSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.obdevia.pdfutilities"));
                // The result itself is ignored; the permission is checked again because the user
                // may or may not have changed it in settings. If it is still missing, the same
                // dialog with the same perCode reappears, so the loop ends only when access is
                // granted.
                activityLauncher.launch(intent, result -> {
                    if (AppConstants.checkStoragePermissionApi19(MainActivity.this))
                        createFolder();
                    else
                        alertStoragePermission(perCode);
                });
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Every item is forwarded to displaySelectedScreen and reported as handled by returning true.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        displaySelectedScreen(menuItem.getItemId());
        return true;
    }

    /**
     * Loads the Poppins asset on each call and spans the whole title, from 0 to its length, with
     * that typeface.
     */
    private void applyFontToMenuItem(MenuItem mi) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/poppins_regular.ttf");
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * Maps each navigation id to its action; ids not listed do nothing. Home rebuilds MainFragment
     * in the same way onCreate does.
     */
    private void displaySelectedScreen(int itemId) {
        try {
            if (itemId == R.id.home_nav) {
                MainFragment fragment = new MainFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                getSupportFragmentManager().popBackStack();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.replace(R.id.frame_container, fragment);
                transaction.commit();
            } else if (itemId == R.id.generated_pdf) {
                startActivityGeneratedPdf();
            } else if (itemId == R.id.settings) {
                startActivity(new Intent(getApplicationContext(), AppSettingActivity.class));
            } else if (itemId == R.id.rate_us) {
                showDialog();
            }
            else if (itemId == R.id.share) {
                share();
            } else if (itemId == R.id.nav_privacy_policy) {
                openWebPage(PDFDisclosure.strPrivacyUri);
            } else if (itemId == R.id.nav_termsofservice) {
                openWebPage(PDFDisclosure.strTermsUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two checks are independent, and super is always called afterwards, so default handling
     * also runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_pro) {
            startActivity(new Intent(this, ProVersionActivity.class));
        }
        if (id == R.id.action_generated_pdf) {
            try {
                startActivityGeneratedPdf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void startActivityGeneratedPdf() {
        // PagerPosition 0 is passed so the list screen opens on its first page.
        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 0));
    }

    /**
     * Builds a plain-text share with a store link based on the package name, and shows it through
     * a chooser. A failure is only logged.
     */
    public void share() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);

            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, "PDF Tools - Merge, Rotate, Watermark, Split\n" +
                    "An ultimate combination of PDF Tools & Utilities. " +
                    "PDF Merge, PDF Split, Lock PDF & Unlock PDF, Extract PDF Pages, Extract Images from PDF, " +
                    "Rotate PDF Pages, Reorder PDF Pages, Delete Specific Pages, Add Watermark Text and many more." +
                    "Advance PDF Tools \n\n" +
                    "https://play.google.com/store/apps/details?id=" + getPackageName());

            startActivity(Intent.createChooser(share, "Share via"));
        } catch (Exception e) {
            Log.d("", e.toString());
        }
    }


    /**
     * Sends user feedback as an email with device manufacturer, model and Android release appended
     * to the body.
     */
    public void EmailUs(final String body) {
        try {

            final String MANUFACTURER = android.os.Build.MANUFACTURER;
            final String MODEL = android.os.Build.MODEL;

            Intent selector = new Intent(Intent.ACTION_SENDTO);
            selector.setData(Uri.parse("mailto:"));

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Your Suggestion - " + getString(R.string.app_name) + "(" + context.getPackageName() + ")");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body +
                    "\n\nDevice Manufacturer : " + MANUFACTURER + "\nDevice Model : " + MODEL + "\nAndroid Version : " + android.os.Build.VERSION.RELEASE + "\nApp Version : 1.14");

            // The mailto selector limits the apps offered to email handlers, while the recipient,
            // subject and body stay on the main intent.
            emailIntent.setSelector(selector);
            startActivity(emailIntent);

        } catch (Exception e) {

            Log.d("", e.toString());
        }

    }

    /**
     * Opens the link in its own document task with no history. If no app can handle it, the
     * developer's store page opens instead.
     */
    public void openWebPage(String mURI) {
        Uri webPage = Uri.parse(mURI);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webPage);
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(webIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")));

        }
    }

    /**
     * Shows a three-button exit dialog: OK closes this activity, Rate opens the rating dialog
     * while the exit dialog stays open, and Cancel only dismisses it.
     */
    public void showExitDialog() {
        Dialog dl = new Dialog(this);
        dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dl.setContentView(R.layout.exit_dialog_layout);
        Button btn_ok = dl.findViewById(R.id.btn_ok);
        Button btn_rateus = dl.findViewById(R.id.btn_rateus);
        Button btn_cancel = dl.findViewById(R.id.btn_cancel);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dl.dismiss();
                finish();
            }
        });

        btn_rateus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dl.dismiss();
            }
        });
        dl.show();
    }

    /**
     * Handles only code 1001 with at least two results. Since the request lists WRITE first,
     * grantResults[0] refers to WRITE and grantResults[1] to READ.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request answers with empty arrays and is left alone.
        if (requestCode == 1001 && grantResults.length > 1) {
            // Both must be granted. For example, READ granted with WRITE denied takes the else
            // branch.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                createFolder();
            } else {
                // While the system can still show its prompt, the dialog is passed GRANTED, which
                // keeps the cancel card visible so the user can be asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    alertStoragePermission(PackageManager.PERMISSION_GRANTED);
                else {
                    // With no rationale left and WRITE denied, the dialog is passed DENIED,
                    // which hides cancel and leaves only the Settings route.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                        alertStoragePermission(PackageManager.PERMISSION_DENIED);
                    else {
                        // Reached when WRITE is granted, READ is denied and no rationale remains,
                        // so the user is sent straight to app settings. If access is still missing
                        // on return, the request is made again.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.obdevia.pdfutilities"));
                        activityLauncher.launch(intent, result -> {
                            if (AppConstants.checkStoragePermissionApi19(this))
                                createFolder();
                            else
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);

                        });
                    }
                }
            }
        }
    }

    /**
     * Picks the storage check that matches the running SDK. When access is missing it explains and
     * asks, and when access is present it creates the folder right away.
     */
    public void askForStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionNotify = AppConstants.checkStoragePermissionApi30(this);
        } else {
            permissionNotify = AppConstants.checkStoragePermissionApi19(this);
        }

        if (!permissionNotify) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openDialogPermission();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
            }
        } else {
            createFolder();
        }
    }

    /**
     * Explains the all-files-access requirement with an animated image loaded through Glide. Save
     * goes on to the settings screen, and Cancel closes this activity, since the screen cannot
     * work without storage access.
     */
    private void openDialogPermission() {
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_permissions, null, false);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(viewDialog);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ImageView imgPermission = viewDialog.findViewById(R.id.imgPermission);
        CardView cardSave = viewDialog.findViewById(R.id.cardSave);
        CardView cardCancel = viewDialog.findViewById(R.id.cardCancel);

        Glide.with(this).load(R.raw.permission_switch).into(imgPermission);

        cardSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MainActivity.this.showPermissionNotifyDialog();
            }
        });

        cardCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * On Android R and later it opens the all-files-access settings page for this package. On
     * return it either creates the folder or reopens the explanation dialog, repeating until
     * access is granted or the user cancels.
     */
    public void showPermissionNotifyDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Uri uri = Uri.parse("package:com.obdevia.pdfutilities");
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
            activityLauncher.launch(intent, result -> {
                if (AppConstants.checkStoragePermissionApi30(MainActivity.this))
                    createFolder();
                else
                    openDialogPermission();
            });
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
        }
    }

    /**
     * mkdir creates only the last path part, under the external storage root, and its result is
     * ignored.
     */
    private void createFolder() {
        File root = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + roootFolderName);
        if (!root.exists()) {
            root.mkdir();
        }
    }

    /**
     * Restarts this screen by starting a new MainActivity before finishing the current one.
     */
    public void callNextActivity() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
    /**
     * Shows the rating dialog unless feedback has already been submitted, which is recorded under
     * "shownever" in the "MyProject" preferences. Submitting the form emails the feedback and sets
     * both that key and the AppPref rate action.
     */
    private void showDialog() {

        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyProject", MODE_PRIVATE);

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
                        EmailUs(feedback);
                        AppPref.setIsRateusAction(true);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("shownever", true);
                        // commit writes synchronously, so a later call to showDialog reads the new
                        // value.
                        editor.commit();
                    }
                }).build();
        if (sharedpreferences.getBoolean("shownever", false)) {
            Toast.makeText(MainActivity.this, "Already Submitted", Toast.LENGTH_SHORT).show();
        } else {
            ratingDialog.show();
        }
    }

    /**
     * The first back press shows the rating dialog and records that it was shown. Later presses
     * show showDialogAction once if Splash_Activity.isRated is set and no rating action is
     * recorded; otherwise they close every activity in the task.
     */
    public void onBackPressedCall() {
        try{
            if (!AppPref.IsRateUs(this) && !Splash_Activity.isRated) {
                showDialog();
                AppPref.setIsRateus(this, true);
            } else if (!AppPref.isRateAction(this) && Splash_Activity.isRated) {
                // isRated is cleared before the dialog shows, so the next back press falls through
                // to finishAffinity.
                Splash_Activity.isRated = false;
                showDialogAction();
            } else {
                finishAffinity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like showDialog but with threshold 5, and it skips the "shownever" check, so it shows even
     * after feedback was submitted.
     */
    private void showDialogAction() {
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyProject", MODE_PRIVATE);
        final RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .session(1)
                .threshold(5)
                .title(title)
                .icon(getResources().getDrawable(R.mipmap.ic_launcher))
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
                        EmailUs(feedback);
                        AppPref.setIsRateusAction(true);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("shownever", true);
                        editor.commit();
                    }
                }).build();
        ratingDialog.show();
    }
}
