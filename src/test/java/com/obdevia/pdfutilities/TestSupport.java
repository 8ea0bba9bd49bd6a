/*
 * Shared helpers for the tool tests: they write PDFs into emulated external storage, read back
 * which source pages a result holds, wait on the main looper and tap through the file picker.
 * waitFor underlies started, outcome, openPicker and tapRow. pick chains the picker steps: Select
 * tap, openPicker, tapRow for each name, then Done, and it delivers the picker's result intent
 * back to the tool as an activity result.
 */
package com.obdevia.pdfutilities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdevia.pdfutilities.activities.FileMangerActivity;
import com.obdevia.pdfutilities.adapters.ChoosePDFListViewAdapter;
import com.obdevia.pdfutilities.models.PdfModel;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Files, waits and taps shared by the tests. Page n of a test PDF is 100 + n points wide. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Resolves a relative path against the external storage root; storage("PDFTools") is the
     * folder the home screen creates.
     */
    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static File pdf(String path, int pages) throws IOException {
        return pdf(path, pages, null);
    }

    /**
     * Creates missing parent folders and writes pages 1 to pages, each 200 points high, so pages =
     * 3 gives widths 101, 102 and 103, and pages = 0 gives a document with no pages. A non-null
     * password becomes both owner and user password, with default access permissions. Saving
     * overwrites any existing file.
     */
    static File pdf(String path, int pages, String password) throws IOException {
        File file = storage(path);
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int n = 1; n <= pages; n++) {
                document.addPage(new PDPage(new PDRectangle(100 + n, 200)));
            }
            if (password != null) {
                document.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
            }
            document.save(file);
        }
        return file;
    }

    /** The page numbers of the source that the file holds, in order. */
    static List<Integer> pages(File file) throws IOException {
        List<Integer> pages = new ArrayList<>();
        try (PDDocument document = PDDocument.load(file)) {
            for (PDPage page : document.getPages()) {
                // The width is cast to int before subtracting 100, so a page 103 points wide
                // yields 3.
                pages.add((int) page.getMediaBox().getWidth() - 100);
            }
        }
        return pages;
    }

    /** Runs the main looper, letting background work go on, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of idle then a 20 ms sleep, about 20 seconds of real time before
        // failing. The condition is checked right after each idle, so a condition already true
        // returns after one idle without sleeping.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A real sleep, not looper time, so work on other threads can progress between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Starts a tool's run, taps Cancel on its progress dialog, then lets the background work go on. */
    static void cancelled(Runnable start) {
        // Swapping the RxJava io scheduler for a TestScheduler holds back any work scheduled on
        // Schedulers.io() until triggerActions. The Cancel tap therefore lands before that work
        // has begun, and the queued work runs only afterwards. The reset in finally restores the
        // default schedulers even if a step throws, so later tests get real io threads.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            start.run();
            ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
            io.triggerActions();
        } finally {
            RxJavaPlugins.reset();
        }
    }

    /** Waits for the tool's progress dialog to close and returns the last toast. */
    static String outcome() {
        // Assumes the latest dialog is the tool's progress dialog; the toast returned is the most
        // recent one shown, whichever step showed it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start, resume and visible, so views can be found and clicked at
        // once.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent());
    }

    /** Waits for the screen to start an activity and returns its intent. */
    static Intent started(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Peeks without consuming while waiting, then pops the intent, so the caller receives it
        // exactly once.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** Opens the picker from the tool's Select button, checks the named files and taps Done. */
    static FileMangerActivity pick(Activity tool, String... names) {
        tool.findViewById(R.id.select_pdf).performClick();
        // The Select tap is a start-for-result. It is popped from the for-result queue, and the
        // same start is popped from the plain queue too, so a later started() does not return the
        // picker again.
        Intent request = shadowOf(tool).getNextStartedActivityForResult().intent;
        shadowOf(tool).getNextStartedActivity();
        // The picker is built from the tool's own request intent, so it sees the extras the tool
        // set.
        FileMangerActivity picker = openPicker(request);
        for (String name : names) {
            tapRow(picker, name);
        }
        shadowOf(picker).clickMenuItem(R.id.menu_Done);
        assertNotNull("picker returned nothing", shadowOf(picker).getResultIntent());
        // The tool receives the picker's result intent with RESULT_OK, as though the picker had
        // finished.
        shadowOf(tool).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return picker;
    }

    static FileMangerActivity openPicker(Intent request) {
        FileMangerActivity picker = open(FileMangerActivity.class, request);
        RecyclerView list = picker.findViewById(R.id.rvChoosePdfList);
        // The list has no adapter until the file listing is ready, so rows cannot be looked up
        // before this returns.
        waitFor(() -> list.getAdapter() != null);
        return picker;
    }

    static List<PdfModel> shownFiles(FileMangerActivity picker) {
        RecyclerView list = picker.findViewById(R.id.rvChoosePdfList);
        return ((ChoosePDFListViewAdapter) list.getAdapter()).getFilterList();
    }

    static void tapRow(FileMangerActivity picker, String name) {
        RecyclerView list = picker.findViewById(R.id.rvChoosePdfList);
        List<PdfModel> shown = shownFiles(picker);
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getFilename().equals(name)) {
                // Names match exactly and the first match wins; the index is copied into an
                // effectively final local so the lambda can use it. The wait lasts until the
                // RecyclerView has bound a holder at that position.
                int position = i;
                waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
                list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_parent).performClick();
                return;
            }
        }
        fail(name + " is not listed");
    }

    /** True when a visible text of the screen, snackbars included, contains the text. */
    static boolean shows(View view, String text) {
        // Depth-first over the view tree; a view that is not VISIBLE cuts off its whole subtree,
        // even children that are VISIBLE. Matching is by substring, so "Done" also matches "Done
        // 2".
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        // Starting at the decor view covers the whole window tree, including views attached
        // outside the content layout.
        return shows(activity.getWindow().getDecorView(), text);
    }
}
