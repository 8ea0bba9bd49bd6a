/*
 * Sells one one-time Play Billing product and mirrors its ownership into AppPref's ad-free flag.
 * onCreate calls setViews, which builds the BillingClient with this activity as the purchase
 * listener and starts setUpBilling. Once connected, restorePurchase checks owned purchases and
 * either switches the screen to its owned state or clears the flag and lets OkBillingProcess fetch
 * the product details and price. buyPlan launches checkout only when both the connection flag and
 * skuDetail are set, and otherwise reconnects. Purchase results arrive in onPurchasesUpdated,
 * which acknowledges them and asks the user to restart through restartapp.
 */
package com.obdevia.pdfutilities.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.AppPref;

import java.util.List;

public class ProVersionActivity extends AppCompatActivity implements View.OnClickListener, PurchasesUpdatedListener {

    ImageView imgClose;
    Toolbar toolbar1;
    CardView cardBuyPlan;
    TextView textDesc, textPrice,txtRestorePurchase;
    LinearLayout mainPrice;
    Activity mactivity;
    /**
     * Set true only in a successful setup callback and back to false on disconnect; buyPlan
     * refuses to launch checkout while it is false.
     */
    boolean isServiceConnected;
    final static String TAG = "INAPP";
    /**
     * Product id used both to query the product details and to pick the matching purchase out of
     * the queryPurchasesAsync results.
     */
    String skuID = "pdftools_proversion";
    /**
     * Filled asynchronously by OkBillingProcess; stays null until the query returns a product
     * whose id equals skuID, and buyPlan treats null as not ready.
     */
    ProductDetails skuDetail;
    /**
     * Set only in the already-owned branch of onPurchasesUpdated.
     */
    boolean mIsPremium = false;

    private BillingClient mBillingClient;

    /**
     * Makes the status and navigation bars transparent while letting the window draw their
     * backgrounds, then paints the whole window with the primary colour so that colour shows
     * behind both bars.
     */
    public static void setStatusBarGradiant2(Activity activity) {
        Window window = activity.getWindow();
        Drawable background = ContextCompat.getDrawable(activity, R.color.colorPrimary);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, android.R.color.transparent));
        window.setNavigationBarColor(ContextCompat.getColor(activity, android.R.color.transparent));
        window.setBackgroundDrawable(background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView because it only changes window flags and the window
        // background.
        setStatusBarGradiant2(this);
        setContentView(R.layout.activity_pro_version);
        // Binds the views and also creates the BillingClient and starts the connection; the click
        // listeners below use the views it looks up.
        setViews();
        cardBuyPlan.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCall();
            }
        });
    }

    /**
     * Asks Play for the details of the single INAPP product skuID; the callback does not run on
     * the UI thread, so the price label is updated through runOnUiThread.
     */
    public void OkBillingProcess() {
        ImmutableList productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult productDetailsResult) {
                        // Any non-OK code or null list is skipped silently, leaving skuDetail null
                        // so a later buy tap reconnects instead of launching checkout.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && productDetailsResult.getProductDetailsList() != null) {
                            // process returned productDetailsList

                            for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                                String planId = details.getProductId();
                                ProductDetails.OneTimePurchaseOfferDetails price = details.getOneTimePurchaseOfferDetails();

                                if (skuID.equals(planId)) {
                                    // skuDetail is stored only when the price label exists, so
                                    // buying depends on the layout having the cardPrice view.
                                    if (textPrice != null) {
                                        try {
                                            skuDetail = details;
                                            ProVersionActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Shows the one-time offer's formatted price, which
                                                    // already includes the currency sign supplied by
                                                    // Play.
                                                    textPrice.setText(price.getFormattedPrice());
                                                }
                                            });

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Switches the screen to its owned state by replacing the description and hiding both the
     * price row and the buy card; runOnUiThread is needed because billing callbacks call it from
     * other threads.
     */
    public void changeAlreadyOwnItem() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    textDesc.setText("Enjoy premium version of application.\n(Pro version is activated)");
                    mainPrice.setVisibility(View.GONE);
                    cardBuyPlan.setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the PURCHASED state counts; any other state, such as pending, is ignored here.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The ad-free flag is written before acknowledging, so it is set even if the
            // acknowledgement later fails.
            AppPref.setIsAdfree(true);
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // The UI change and restart prompt run in the acknowledgement callback whatever
                // its result code; an already acknowledged purchase sets the flag but shows no
                // prompt.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                changeAlreadyOwnItem();
                                restartapp("Purchased Successfully Done.");

                            }
                        });
            }
        }
    }

    public void onBackPressedCall() {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Taps on the buy card start checkout, the close icon finishes the activity, and other ids
        // are ignored.
        int id = view.getId();
        if (id != R.id.cardBuyPlan) {
            if (id == R.id.imgClose) {
                onBackPressedCall();
            }
        } else {
            buyPlan();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A successful update hands each returned purchase to handlePurchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            // The user cancelled the flow, so nothing changes.
            Log.e(TAG, "Purchased Canceled");
        } else if (billingResult.getResponseCode() == 7) {
            // The item is already owned: this is treated like a finished purchase without
            // acknowledging, so the flag is set, the UI is switched and the restart prompt is
            // shown.
            mIsPremium = true;
            AppPref.setIsAdfree(true);
            changeAlreadyOwnItem();
            Log.e(TAG, "Purchased already item");
            restartapp("The item already purchased.");
        }
    }

    /**
     * Shows a dialog that cannot be cancelled; its OK button relaunches the app's launcher
     * activity, finishes this screen and exits the process, so the next run starts in a new
     * process.
     */
    public void restartapp(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProVersionActivity.this);
                    builder.setMessage(msg + " Restart Application for Pro Version!").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent launchIntentForPackage = ProVersionActivity.this.getBaseContext().getPackageManager().getLaunchIntentForPackage(ProVersionActivity.this.getBaseContext().getPackageName());
                            launchIntentForPackage.addFlags(335577088);
                            ProVersionActivity.this.startActivity(launchIntentForPackage);
                            ProVersionActivity.this.finish();
                            // Ends the process after the relaunch has been requested, so in-memory
                            // state from this run is discarded.
                            System.exit(0);
                        }
                    });
                    builder.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void setOnClicks() {
        cardBuyPlan.setOnClickListener(this);
    }

    /**
     * Starts the Play connection; buyPlan calls this again when not ready, so the restore check
     * and the product query run again on each call.
     */
    public void setUpBilling() {

        mBillingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;

                    // Ownership is checked before any product query; product details are fetched
                    // only when the item is not owned.
                    restorePurchase(new restoreListener() {
                        @Override
                        public void onResult(boolean res) {
                            if (res == true) {
                                // The restart is offered only when the stored flag was still
                                // false; if the flag is already set, just the UI is switched.
                                if (!AppPref.getIsAdfree()) {
                                    AppPref.setIsAdfree(true);
                                    changeAlreadyOwnItem();
                                    restartapp("The Pro version is already purchased.");
                                } else {
                                    changeAlreadyOwnItem();
                                }
                            } else {
                                // Not owned: the flag is cleared, so the ad-free state follows
                                // what Play reports as owned.
                                AppPref.setIsAdfree(false);
                                Log.e(TAG, "isServiceConnected == " + isServiceConnected);
                                OkBillingProcess();
                            }
                        }
                    });
                    // The BillingClient is ready. You can query purchases here.
                }
            }

            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.

                Log.e(TAG, "isServiceConnected == " + isServiceConnected);

                // No reconnect happens here; the next buyPlan tap calls setUpBilling again.
                isServiceConnected = false;
            }
        });
    }

    /**
     * Binds the views and creates the BillingClient with pending purchases enabled for one-time
     * products; this activity receives purchase updates through setListener.
     */
    protected void setViews() {
        mactivity = this;
        imgClose = findViewById(R.id.imgClose);
        mainPrice = findViewById(R.id.mainPrice);
        textDesc = findViewById(R.id.textDesc);
        textPrice = findViewById(R.id.cardPrice);
        cardBuyPlan = findViewById(R.id.cardBuyPlan);
        try {
            if (mactivity != null) {

                PendingPurchasesParams pendingPurchasesParams =
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build();

                mBillingClient = BillingClient.newBuilder(mactivity)
                        .enablePendingPurchases(pendingPurchasesParams)
                        .setListener(this)
                        .build();


                setUpBilling();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checkout needs both a live connection and loaded product details; if either is missing,
     * setUpBilling runs again and a retry toast is shown, so a later tap can succeed once the
     * callbacks complete.
     */
    private void buyPlan() {

        if (isServiceConnected) {
            try {
                if (skuDetail != null) {
                    // skuDetail is filled in by queryProductDetailsAsync()
                    ImmutableList productDetailsParamsList =
                            ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(skuDetail)
                                            .build()
                            );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

// Launch the billing flow
                    BillingResult billingResult = mBillingClient.launchBillingFlow(mactivity, billingFlowParams);

                    // The launch result only says whether the flow could start; the purchase
                    // outcome arrives in onPurchasesUpdated.
                    Log.e("responseCode", billingResult.getResponseCode() + "==========>");

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        ;
                } else {
                    setUpBilling();
                    Toast.makeText(mactivity, "Server Error try once again..", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setUpBilling();

            Toast.makeText(mactivity, "Server Error try once again..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports the outcome of the ownership check; true means a PURCHASED purchase of skuID was
     * found.
     */
    interface restoreListener {
        void onResult(boolean res);
    }

    /**
     * Queries the current INAPP purchases, acknowledges any owned but unacknowledged skuID
     * purchase with an empty result handler, and reports true if at least one such purchase is
     * PURCHASED; a non-OK response reports false.
     */
    private void restorePurchase(restoreListener listener) {

        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // report whether the pro product is owned, acknowledging it if needed
                        boolean isProAlready = false;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            for (Purchase purchase : purchases) {
                                // Purchases of other products are ignored.
                                if (purchase.getProducts().contains(skuID)) {
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                        if (!purchase.isAcknowledged()) {
                                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                    AcknowledgePurchaseParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();

                                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                                    new AcknowledgePurchaseResponseListener() {
                                                        @Override
                                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                                        }
                                                    });
                                        }
                                        // Ownership counts even before the acknowledgement
                                        // completes.
                                        isProAlready = true;
                                    }
                                }
                            }
                        }
                        // Called once per response, with false when the query failed or nothing
                        // matched.
                        listener.onResult(isProAlready);
                    }
                }
        );

    }
}
