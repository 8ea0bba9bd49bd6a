/*
 * Drives the launch, terms, home, drawer, rating and Pro screens under Robolectric and checks
 * where each tap or back press leads by reading the intents the shadow activity records, so no
 * next screen is actually built. Each test builds its activity through launch() or
 * TestSupport.open. It then advances the main looper, sometimes by a set amount of simulated time,
 * so that delayed posts and callbacks have run before it asserts. Flags written through AppPref
 * persist between steps of one test, so a later launch or screen within that test sees what an
 * earlier step stored.
 */
package com.obdevia.pdfutilities;

import static com.obdevia.pdfutilities.TestSupport.open;
import static com.obdevia.pdfutilities.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.obdevia.pdfutilities.Utils.AppPref;
import com.obdevia.pdfutilities.activities.AppSettingActivity;
import com.obdevia.pdfutilities.activities.DrawerActivity;
import com.obdevia.pdfutilities.activities.MainActivity;
import com.obdevia.pdfutilities.activities.PDFDisclosure;
import com.obdevia.pdfutilities.activities.ProVersionActivity;
import com.obdevia.pdfutilities.activities.Splash_Activity;
import com.obdevia.pdfutilities.activities.generated_pdf_list;
import com.obdevia.pdfutilities.activities.lock_pdf;
import com.obdevia.pdfutilities.activities.manipulate_pages;
import com.obdevia.pdfutilities.activities.merge_pdf;
import com.obdevia.pdfutilities.activities.rotate_pdf;
import com.obdevia.pdfutilities.activities.split_pdf;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Launch, terms, home, back and rating, drawer and Pro screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Runs before every test, so Host.install() is in place before any activity of the test is
     * built and Splash_Activity starts unrated.
     */
    @Before
    public void setUp() {
        Host.install();
        // As in a new process: the app's statics outlive a test in the same JVM.
        Splash_Activity.isRated = false;
    }

    /**
     * Starts the splash as the system launcher would. It asks the package manager for the
     * package's launch intent and asserts that the intent targets Splash_Activity, so a change of
     * launcher activity fails here. It then runs the activity through create, start, resume and
     * visible with setup().
     */
    private static Splash_Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Splash_Activity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Splash_Activity.class, launcher).setup().get();
    }

    /**
     * Pops the next recorded startActivity intent and returns its target class name, or null when
     * nothing has been started since the last pop; each call consumes one intent, so two calls in
     * a row see two different starts.
     */
    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launchShowsTermsOnFirstRunThenHome() {
        Splash_Activity splash = launch();
        // Advances the main looper's clock by 15 seconds so the splash's delayed hand-off has run
        // before the started intent is read.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(PDFDisclosure.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());

        // Terms acceptance is a stored preference, so the second launch in this test takes the
        // other branch and goes to MainActivity instead of the terms screen.
        AppPref.setIsTermsAccept(splash, true);
        Splash_Activity again = launch();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), nextScreen(again));
    }

    @Test
    public void adFreeLaunchGoesOnAfterThreeSeconds() {
        AppPref.setIsAdfree(true);
        AppPref.setIsTermsAccept(RuntimeEnvironment.getApplication(), true);
        Splash_Activity splash = launch();
        // 2900 ms is just under the three-second delay, so nothing has started yet; the extra 200
        // ms brings the clock to 3100 ms, past it.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(nextScreen(splash));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void acceptingTermsStoresFlagAndOpensHome() {
        PDFDisclosure disclosure = open(PDFDisclosure.class);
        // Accepting both stores the flag and hands off to home, finishing the terms screen so that
        // back does not return to it.
        disclosure.findViewById(R.id.btnAccept).performClick();
        assertTrue(AppPref.IsTermsAccept(disclosure));
        assertEquals(MainActivity.class.getName(), nextScreen(disclosure));
        assertTrue(disclosure.isFinishing());
    }

    @Test
    public void homeCreatesFolderAndOpensEachTool() {
        MainActivity home = open(MainActivity.class);
        // Drains pending main-looper work before checking that the PDFTools folder now exists
        // under external storage.
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.storage("PDFTools").isDirectory());
        // Each row holds tile id, expected target screen, extra key and expected extra value; a
        // null key means no extra is checked. Two tiles can open one screen and differ only in the
        // extra, e.g. tileDelete and tileExtract both open manipulate_pages with FindActivity set
        // to Delete or Extract.
        Object[][] tiles = {
                {R.id.tileMerge, merge_pdf.class, null, null},
                {R.id.tileSplit, split_pdf.class, null, null},
                {R.id.tileDelete, manipulate_pages.class, "FindActivity", "Delete"},
                {R.id.tileExtract, manipulate_pages.class, "FindActivity", "Extract"},
                {R.id.tileLock, lock_pdf.class, "FindActivitys", "Lock"},
                {R.id.tileUnlock, lock_pdf.class, "FindActivitys", "Unlock"},
                {R.id.tileRotate, rotate_pdf.class, null, null},
        };
        for (Object[] tile : tiles) {
            home.findViewById((Integer) tile[0]).performClick();
            // getNextStartedActivity pops the intent, so each pass of the loop sees only the start
            // caused by its own tile.
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) tile[1]).getName(), intent.getComponent().getClassName());
            if (tile[2] != null) {
                assertEquals(tile[3], intent.getStringExtra((String) tile[2]));
            }
        }

        // The toolbar's navigation button has no id to look up, so every ImageButton child is
        // clicked; together they are expected to open DrawerActivity.
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(DrawerActivity.class.getName(), nextScreen(home));
        shadowOf(home).clickMenuItem(R.id.action_pro);
        assertEquals(ProVersionActivity.class.getName(), nextScreen(home));
        shadowOf(home).clickMenuItem(R.id.action_generated_pdf);
        assertEquals(generated_pdf_list.class.getName(), nextScreen(home));
    }

    @Test
    public void homeWithoutStorageAccessAsksForItFirst() {
        // With all-files access off, opening home is expected to show a dialog and to leave the
        // PDFTools folder uncreated.
        Host.setAllFilesAccess(false);
        MainActivity home = open(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(TestSupport.storage("PDFTools").exists());

        // cardSave starts the system all-files access settings for a result. Access is granted
        // before the result is delivered, and even a RESULT_CANCELED answer leads home to create
        // the folder, so the result code itself is not what counts.
        dialog.findViewById(R.id.cardSave).performClick();
        Intent settings = shadowOf(home).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        Host.setAllFilesAccess(true);
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(TestSupport.storage("PDFTools").isDirectory());

        // A request interrupted on its way answers with no results.
        home.onRequestPermissionsResult(1001, new String[0], new int[0]);
        // Empty permission and grant arrays for request code 1001 must neither throw nor finish
        // the screen.
        assertFalse(home.isFinishing());
    }

    @Test
    public void firstBackAsksForRatingThenBackCloses() {
        MainActivity home = open(MainActivity.class);
        // The first back press shows the rating dialog and records in AppPref that rating was
        // asked, instead of closing the screen.
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppPref.IsRateUs(home));
        assertFalse(home.isFinishing());

        ShadowDialog.getLatestDialog().dismiss();
        // Once the dialog is gone and rating was already asked, back finishes the activity.
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void backAfterGeneratedListAsksOnceMore() {
        MainActivity home = open(MainActivity.class);
        AppPref.setIsRateus(home, true);
        // With the stored rate-us flag already set, a true Splash_Activity.isRated still yields
        // one rating dialog on back; the next back press closes.
        Splash_Activity.isRated = true;
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        assertFalse(home.isFinishing());
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void lowRatingFeedbackBuildsEmailAndIsNotAskedAgain() {
        MainActivity home = open(MainActivity.class);
        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(2);
        ((EditText) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("Add bookmarks");
        // Two stars with feedback text take the feedback path. Submitting starts an ACTION_SENDTO
        // email whose selector data is a bare mailto: URI and whose body begins with the typed
        // text. It also stores the rate action in AppPref.
        rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();

        Intent email = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getSelector().getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Add bookmarks"));
        assertTrue(AppPref.isRateAction(home));

        // The stored rate action carries over to the drawer, whose rate entry then shows only the
        // Already Submitted toast instead of a dialog.
        DrawerActivity drawer = open(DrawerActivity.class);
        drawer.findViewById(R.id.rate_us).performClick();
        assertEquals("Already Submitted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerShowsPremiumStateAndOpensItsLinks() {
        DrawerActivity drawer = open(DrawerActivity.class);
        // Without ad-free, the drawer labels itself Get Premium. Ten seconds of simulated time
        // lets callbacks posted to the main looper run, such as the ad loaders' no-fill reports,
        // after which both ad areas are expected to be hidden.
        assertEquals("Get Premium", ((TextView) drawer.findViewById(R.id.preTxt1)).getText().toString());
        View nativeCard = drawer.findViewById(R.id.cardNative);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.GONE, nativeCard.getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.frmMainBannerView).getVisibility());

        drawer.findViewById(R.id.generated_pdf).performClick();
        Intent list = shadowOf(drawer).getNextStartedActivity();
        assertEquals(generated_pdf_list.class.getName(), list.getComponent().getClassName());
        // The generated-list entry passes PagerPosition 0; the -1 default would show if the extra
        // were absent.
        assertEquals(0, list.getIntExtra("PagerPosition", -1));
        drawer.findViewById(R.id.nav_privacy_policy).performClick();
        assertEquals(PDFDisclosure.strPrivacyUri, shadowOf(drawer).getNextStartedActivity().getDataString());
        drawer.findViewById(R.id.nav_termsofservice).performClick();
        assertEquals(PDFDisclosure.strTermsUri, shadowOf(drawer).getNextStartedActivity().getDataString());
        drawer.findViewById(R.id.share).performClick();
        // The share tap starts a wrapper intent whose EXTRA_INTENT holds the ACTION_SEND intent,
        // so the action is read from that inner intent.
        Intent share = shadowOf(drawer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        drawer.findViewById(R.id.rate_us).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);

        drawer.findViewById(R.id.llPro).performClick();
        Intent pro = shadowOf(drawer).peekNextStartedActivityForResult().intent;
        assertEquals(ProVersionActivity.class.getName(), pro.getComponent().getClassName());
        // Ad-free is set before the Pro screen answers, and the drawer reacts even to a cancelled
        // result by switching its label to Premium Activated.
        AppPref.setIsAdfree(true);
        shadowOf(drawer).receiveResult(pro, Activity.RESULT_CANCELED, null);
        assertEquals("Premium Activated", ((TextView) drawer.findViewById(R.id.preTxt1)).getText().toString());

        drawer.findViewById(R.id.home_nav).performClick();
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void adFreeDrawerHidesAdsAtOnce() {
        // When ad-free is set before the drawer opens, the label and the hidden native card hold
        // right after setup, without any looper idling.
        AppPref.setIsAdfree(true);
        DrawerActivity drawer = open(DrawerActivity.class);
        assertEquals("Premium Activated", ((TextView) drawer.findViewById(R.id.preTxt1)).getText().toString());
        assertEquals(View.GONE, drawer.findViewById(R.id.cardNative).getVisibility());
    }

    @Test
    public void proVersionStaysUnpaidWithoutPlayStore() {
        ProVersionActivity pro = open(ProVersionActivity.class);
        // One second of idling lets pending price work run; with no store to answer, the price
        // stays empty, buying only shows the server-error toast and ad-free stays off.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("", ((TextView) pro.findViewById(R.id.cardPrice)).getText().toString());
        pro.findViewById(R.id.cardBuyPlan).performClick();
        assertEquals("Server Error try once again..", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPref.getIsAdfree());
        pro.findViewById(R.id.imgClose).performClick();
        assertTrue(pro.isFinishing());
    }

    @Test
    public void settingsUpGoesBack() {
        AppSettingActivity settings = open(AppSettingActivity.class);
        // The Up arrow is expected to finish the settings screen rather than start another one.
        settings.onSupportNavigateUp();
        assertTrue(settings.isFinishing());
    }
}
