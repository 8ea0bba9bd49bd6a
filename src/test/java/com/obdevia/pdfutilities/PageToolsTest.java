/*
 * Drives the delete, extract, lock, unlock and rotate screens under Robolectric against PDFs
 * written to simulated storage, then reloads each output with PdfBox to check its pages,
 * encryption or rotation. Each tool test opens a screen, passes a file name to pick, fills the
 * text fields and clicks the action button. It then reads the Intent from started to confirm that
 * generated_pdf_list was opened at the expected pager tab. Refusals are checked through the latest
 * toast, the text the screen shows, or outcome, together with a check that no output file was
 * written. The last test walks the compress screen's file browser and feeds its result back to the
 * compress screen.
 */
package com.obdevia.pdfutilities;

import static com.obdevia.pdfutilities.TestSupport.cancelled;
import static com.obdevia.pdfutilities.TestSupport.open;
import static com.obdevia.pdfutilities.TestSupport.outcome;
import static com.obdevia.pdfutilities.TestSupport.pages;
import static com.obdevia.pdfutilities.TestSupport.pdf;
import static com.obdevia.pdfutilities.TestSupport.pick;
import static com.obdevia.pdfutilities.TestSupport.shows;
import static com.obdevia.pdfutilities.TestSupport.started;
import static com.obdevia.pdfutilities.TestSupport.storage;
import static com.obdevia.pdfutilities.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdevia.pdfutilities.activities.compress_pdf;
import com.obdevia.pdfutilities.activities.generated_pdf_list;
import com.obdevia.pdfutilities.activities.lock_pdf;
import com.obdevia.pdfutilities.activities.manipulate_pages;
import com.obdevia.pdfutilities.activities.rotate_pdf;
import com.obdevia.pdfutilities.activities.select_file_click;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Delete and extract pages, lock, unlock, rotate, and the compress screen's file browser. */
@RunWith(RobolectricTestRunner.class)
public class PageToolsTest {

    /**
     * Runs before every test, so each one starts with the host installed, a PDFTools folder and a
     * five-page book.pdf; every expected page list below assumes those five pages.
     */
    @Before
    public void setUp() throws IOException {
        Host.install();
        storage("PDFTools").mkdirs();
        pdf("book.pdf", 5);
    }

    /**
     * Shared success check: the screen must have started generated_pdf_list with PagerPosition
     * equal to tab. The -1 default makes a missing extra fail instead of matching. Tabs used here
     * are delete 2, extract 3, lock 4, unlock 5 and rotate 6.
     */
    private static void assertListTab(Activity tool, int tab) {
        Intent next = started(tool);
        assertEquals(generated_pdf_list.class.getName(), next.getComponent().getClassName());
        assertEquals(tab, next.getIntExtra("PagerPosition", -1));
    }

    /**
     * Replaces the whole text of the EditText with id field; callers pass an empty string to test
     * blank input.
     */
    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    // Delete and extract pages

    private static manipulate_pages pageTool(String mode, String file, String numbers) {
        // The FindActivity extra chooses which tool the shared manipulate_pages screen runs,
        // "Delete" or "Extract".
        manipulate_pages tool = open(manipulate_pages.class, new Intent().putExtra("FindActivity", mode));
        // A null file skips picking, so the missing-file refusal can be reached.
        if (file != null) {
            pick(tool, file);
        }
        type(tool, R.id.page_no_edittext, numbers);
        // The click comes last because it starts the work with whatever the file and page fields
        // hold at that moment.
        tool.findViewById(R.id.splitButton).performClick();
        return tool;
    }

    @Test
    public void deletePagesKeepsTheOthers() throws IOException {
        // Deleting pages 2 and 4 of five leaves 1, 3, 5 in DeletePages/Del_book.pdf.
        assertListTab(pageTool("Delete", "book.pdf", "2,4"), 2);
        assertEquals(Arrays.asList(1, 3, 5), pages(storage("PDFTools/DeletePages/Del_book.pdf")));
    }

    @Test
    public void extractPagesKeepsTheListedInSourceOrder() throws IOException {
        // Pages are typed as "4,2" but come out as 2, 4, so extraction follows source order, not
        // typed order.
        assertListTab(pageTool("Extract", "book.pdf", "4,2"), 3);
        assertEquals(Arrays.asList(2, 4), pages(storage("PDFTools/ExtractPages/Ext_book.pdf")));
    }

    @Test
    public void pageToolsRefuseBadInput() throws IOException {
        pageTool("Delete", null, "2");
        assertEquals("Please Select Files", ShadowToast.getTextOfLatestToast());
        pageTool("Delete", "book.pdf", "");
        assertEquals("Please Enter Page Numbers", ShadowToast.getTextOfLatestToast());
        // The dash form "2-3" is refused by these tools as a format error.
        pageTool("Extract", "book.pdf", "2-3");
        assertEquals("Enter valid string format", ShadowToast.getTextOfLatestToast());
        // Page 9 is past the end of five pages. The message is polled with waitFor, and no
        // Ext_book.pdf may be left behind.
        manipulate_pages past = pageTool("Extract", "book.pdf", "2,9");
        waitFor(() -> shows(past, "PDF does not contain Page No. 9"));
        assertFalse(storage("PDFTools/ExtractPages/Ext_book.pdf").exists());
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647); the test expects outcome to
        // report the general creation error, not a page message.
        pageTool("Extract", "book.pdf", "99999999999");
        assertEquals("Error When Creating", outcome());

        // A locked file is refused as soon as it is picked: the toast appears and the name label
        // stays empty.
        pdf("locked.pdf", 2, "pw");
        manipulate_pages tool = open(manipulate_pages.class, new Intent().putExtra("FindActivity", "Delete"));
        pick(tool, "locked.pdf");
        assertEquals("Password protected file not acceptable..!", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) tool.findViewById(R.id.name_of_pdf)).getText().toString());
    }

    @Test
    public void pageToolCancelledWritesNothing() {
        // cancelled wraps the whole run, and the check that follows requires a cancelled delete to
        // leave no file.
        cancelled(() -> pageTool("Delete", "book.pdf", "2"));
        assertFalse(storage("PDFTools/DeletePages/Del_book.pdf").exists());
    }

    // Lock and unlock

    private static lock_pdf lock(String mode, String file, String password, String again) {
        lock_pdf tool = open(lock_pdf.class, new Intent().putExtra("FindActivitys", mode));
        if (file != null) {
            pick(tool, file);
        }
        // Both password fields are always filled, even for Unlock, so the unlock tests pass an
        // empty second password.
        type(tool, R.id.pass_edittext, password);
        type(tool, R.id.rpass_edittext, again);
        tool.findViewById(R.id.lockButton).performClick();
        return tool;
    }

    @Test
    public void lockWritesAFileThatOpensOnlyWithThePassword() throws IOException {
        // Locking the five-page book opens tab 4; the file must then refuse to load without a
        // password.
        assertListTab(lock("Lock", "book.pdf", "s3cret", "s3cret"), 4);
        File locked = storage("PDFTools/LockPdfs/Lock_book.pdf");
        // Loading with no password must throw InvalidPasswordException; reaching fail means the
        // file opened.
        try (PDDocument ignored = PDDocument.load(locked)) {
            fail("opened without password");
        } catch (InvalidPasswordException expected) {
            // refused, as it should be
        }
        // With the right password the file must load, report a 128-bit key length and still hold
        // all five pages.
        try (PDDocument document = PDDocument.load(locked, "s3cret")) {
            assertEquals(128, document.getEncryption().getLength());
            assertEquals(5, document.getNumberOfPages());
        }
    }

    @Test
    public void lockNeedsAFileAndTwoEqualPasswords() {
        // Three checks run in order: missing file, mismatched passwords, then empty but equal
        // passwords. None of them may write Lock_book.pdf.
        lock("Lock", null, "a", "a");
        assertEquals("Please Select Files", ShadowToast.getTextOfLatestToast());
        lock("Lock", "book.pdf", "a", "b");
        assertEquals("Password must be same", ShadowToast.getTextOfLatestToast());
        lock("Lock", "book.pdf", "", "");
        assertEquals("Please Enter Password for PDF", ShadowToast.getTextOfLatestToast());
        assertFalse(storage("PDFTools/LockPdfs/Lock_book.pdf").exists());
    }

    @Test
    public void unlockWithTheRightPasswordWritesAnOpenCopy() throws IOException {
        // The third argument protects the test file with "pw"; unlocking with it must write an
        // unencrypted three-page copy and open tab 5.
        pdf("locked.pdf", 3, "pw");
        assertListTab(lock("Unlock", "locked.pdf", "pw", ""), 5);
        try (PDDocument document = PDDocument.load(storage("PDFTools/UnlockPdfs/Unlock_locked.pdf"))) {
            assertFalse(document.isEncrypted());
            assertEquals(3, document.getNumberOfPages());
        }
    }

    @Test
    public void unlockWithAWrongPasswordIsRefused() throws IOException {
        pdf("locked.pdf", 3, "pw");
        lock("Unlock", "locked.pdf", "nope", "");
        // The mismatch toast appears later, so the test polls with waitFor before checking that no
        // copy exists.
        waitFor(() -> "Password does not match".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(storage("PDFTools/UnlockPdfs/Unlock_locked.pdf").exists());
    }

    // Rotate

    private static rotate_pdf rotate(String file, String numbers, int degreeButton) {
        // Without page numbers the screen keeps its default choice and rotates every page; with
        // them, rb2 is clicked first so the page field is used.
        rotate_pdf tool = open(rotate_pdf.class);
        if (file != null) {
            pick(tool, file);
        }
        if (numbers != null) {
            tool.findViewById(R.id.rb2).performClick();
            type(tool, R.id.page_no_edittext, numbers);
        }
        // The angle button is clicked before rotatefButton so the angle is already set when the
        // rotation runs.
        tool.findViewById(degreeButton).performClick();
        tool.findViewById(R.id.rotatefButton).performClick();
        return tool;
    }

    /**
     * Reloads the written file and returns each page's rotation in page order; pages that were not
     * rotated give 0.
     */
    private static List<Integer> rotations(File file) throws IOException {
        List<Integer> rotations = new ArrayList<>();
        try (PDDocument document = PDDocument.load(file)) {
            for (PDPage page : document.getPages()) {
                rotations.add(page.getRotation());
            }
        }
        return rotations;
    }

    @Test
    public void rotateAllPages() throws IOException {
        assertListTab(rotate("book.pdf", null, R.id.degree90), 6);
        assertEquals(Arrays.asList(90, 90, 90, 90, 90), rotations(storage("PDFTools/RotatePdfs/Rot_book.pdf")));
    }

    @Test
    public void rotateListedPagesTo270() throws IOException {
        assertListTab(rotate("book.pdf", "2,5", R.id.degree270), 6);
        // Rotating pages 2 and 5 by 270 gives 0, 270, 0, 0, 270.
        assertEquals(Arrays.asList(0, 270, 0, 0, 270), rotations(storage("PDFTools/RotatePdfs/Rot_book.pdf")));
    }

    @Test
    public void rotateRefusesMissingFileAndPagePastTheEnd() throws IOException {
        rotate(null, null, R.id.degree180);
        assertEquals("Please Select Files", ShadowToast.getTextOfLatestToast());
        // Page 6 is one past the end of five, so the refusal is shown and no Rot_book.pdf is
        // written.
        rotate_pdf past = rotate("book.pdf", "6", R.id.degree180);
        waitFor(() -> shows(past, "PDF does not contain Page No. 6"));
        assertFalse(storage("PDFTools/RotatePdfs/Rot_book.pdf").exists());
        rotate("book.pdf", "99999999999", R.id.degree180);
        assertEquals("Error When Creating", outcome());

        pdf("locked.pdf", 2, "pw");
        rotate_pdf locked = open(rotate_pdf.class);
        pick(locked, "locked.pdf");
        assertEquals("Password protected file not acceptable..!", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) locked.findViewById(R.id.name_of_pdf)).getText().toString());
    }

    // Compress screen

    private static void tapEntry(ListView list, String text) {
        // The adapter may be attached after the screen opens, so this waits for it. It then clicks
        // the first item equal to text, using its index as both position and id, and fails if no
        // item matches.
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail(text + " not listed");
    }

    @Test
    public void compressScreenBrowsesStorageAndShowsThePickedFile() throws IOException {
        pdf("scan.PDF", 1);
        compress_pdf compress = open(compress_pdf.class);
        // Compress with nothing picked is refused before the browser is ever opened.
        compress.findViewById(R.id.compressButton).performClick();
        assertEquals("Please Select Files", ShadowToast.getTextOfLatestToast());

        compress.findViewById(R.id.select_pdf).performClick();
        // The browser is opened with the same intent the compress screen started for a result, so
        // it sees the same request extras.
        Intent request = shadowOf(compress).peekNextStartedActivityForResult().intent;
        select_file_click browser = open(select_file_click.class, request);
        tapEntry(browser.findViewById(R.id.listview), "Internal Storage");
        ListView folder = browser.findViewById(R.id.listview1);
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < folder.getAdapter().getCount(); i++) {
            entries.add(folder.getAdapter().getItem(i));
        }
        // PDFs are listed whether the extension is lower- or upper-case, while the PDFTools folder
        // entry is not.
        assertTrue(entries.contains("book.pdf"));
        assertTrue(entries.contains("scan.PDF"));
        assertFalse(entries.contains("PDFTools/"));

        // Tapping a PDF finishes the browser. Its result code and intent are then delivered by
        // hand to the compress screen, which must show the picked file's full path.
        tapEntry(folder, "book.pdf");
        assertTrue(browser.isFinishing());
        shadowOf(compress).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals(storage("book.pdf").getPath(), ((TextView) compress.findViewById(R.id.name_of_pdf)).getText().toString());
    }
}
