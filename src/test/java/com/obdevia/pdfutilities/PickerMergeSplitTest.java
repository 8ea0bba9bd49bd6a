/*
 * Exercises the PDF picker, merge and split screens under Robolectric on real PDFs written to
 * simulated external storage. Picker tests set file modification times to fix the listed order,
 * then check names, checked state and the SelectedItem result returned on Done. Merge tests pick
 * files and reorder or remove rows through the same touch-helper callback the list uses. They then
 * enter a name in the prompt dialog and reload the output to compare page sequences. Split tests
 * type page numbers or a range and check that the chosen pages and the remaining pages land in two
 * files, or that nothing is written when input is refused.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.obdevia.pdfutilities.Utils.SimpleItemTouchHelperCallback;
import com.obdevia.pdfutilities.activities.FileMangerActivity;
import com.obdevia.pdfutilities.activities.generated_pdf_list;
import com.obdevia.pdfutilities.activities.merge_pdf;
import com.obdevia.pdfutilities.activities.split_pdf;
import com.obdevia.pdfutilities.adapters.ChoosePDFListViewAdapter;
import com.obdevia.pdfutilities.models.PdfModel;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The PDF picker, Merge and Split, on real files on external storage. */
@RunWith(RobolectricTestRunner.class)
public class PickerMergeSplitTest {

    /**
     * Each test starts with the host installed and a PDFTools folder; every test writes its own
     * PDFs.
     */
    @Before
    public void setUp() {
        Host.install();
        storage("PDFTools").mkdirs();
    }

    /**
     * Moves the file's modification time secondsAgo into the past so tests can fix the
     * newest-first order; for example, 300 makes a file older than one dated 100. The boolean
     * result of setLastModified is not checked.
     */
    private static File dated(File file, long secondsAgo) {
        file.setLastModified(System.currentTimeMillis() - secondsAgo * 1000);
        return file;
    }

    /**
     * Collects file names in list order so that whole lists can be compared with a single
     * assertEquals.
     */
    private static List<String> names(List<PdfModel> models) {
        List<String> names = new ArrayList<>();
        for (PdfModel model : models) {
            names.add(model.getFilename());
        }
        return names;
    }

    /**
     * The multiSelection extra switches the picker between keeping one checked row and letting
     * taps toggle many.
     */
    private static FileMangerActivity picker(boolean multiSelection) {
        return TestSupport.openPicker(new Intent().putExtra("multiSelection", multiSelection));
    }

    // Picker

    @Test
    public void pickerListsPdfsNewestFirstAndReturnsTheChecked() throws IOException {
        // Files in different folders are all searched, but the zero-byte empty.pdf and the .txt
        // file must not be listed.
        dated(pdf("Download/old.pdf", 1), 300);
        dated(pdf("Documents/new.pdf", 1), 100);
        storage("Download/empty.pdf").createNewFile();
        storage("Download/note.txt").createNewFile();
        FileMangerActivity picker = picker(false);
        // new.pdf, dated 100 seconds ago, is newer than old.pdf at 300, so it is listed first.
        assertEquals(Arrays.asList("new.pdf", "old.pdf"), names(TestSupport.shownFiles(picker)));

        TestSupport.tapRow(picker, "old.pdf");
        // Done returns the checked rows as PdfModel parcelables under SelectedItem, with absolute
        // paths, and finishes the picker.
        shadowOf(picker).clickMenuItem(R.id.menu_Done);
        ArrayList<PdfModel> selected = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SelectedItem");
        assertEquals(storage("Download/old.pdf").getAbsolutePath(), selected.get(0).getFilepath());
        assertEquals(1, selected.size());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pickerListFollowsMediaChangesAndRotation() throws IOException {
        pdf("a.pdf", 1);
        pdf("b.pdf", 1);
        // The controller is kept so the activity can later be recreated, as it would be on a
        // rotation.
        ActivityController<FileMangerActivity> controller = Robolectric.buildActivity(FileMangerActivity.class, new Intent()).setup();
        RecyclerView list = controller.get().findViewById(R.id.rvChoosePdfList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, TestSupport.shownFiles(controller.get()).size());

        pdf("c.pdf", 1);
        // The change notice on the external MediaStore files URI is what the list is expected to
        // follow; waitFor polls until the count leaves 2, and it must reach 3.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        waitFor(() -> TestSupport.shownFiles(controller.get()).size() != 2);
        assertEquals(3, TestSupport.shownFiles(controller.get()).size());

        controller.recreate();
        // Recreating builds a new view tree, so the list is looked up again and must still show
        // all three files.
        RecyclerView rotated = controller.get().findViewById(R.id.rvChoosePdfList);
        waitFor(() -> rotated.getAdapter() != null);
        assertEquals(3, TestSupport.shownFiles(controller.get()).size());
    }

    @Test
    public void pickerDoneWithNothingCheckedStays() throws IOException {
        pdf("a.pdf", 1);
        FileMangerActivity picker = picker(true);
        // With nothing checked, Done reports zero items and the picker stays open.
        shadowOf(picker).clickMenuItem(R.id.menu_Done);
        assertEquals("Select 0 Items.", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void pickerSearchFiltersByName() throws IOException {
        pdf("Report.pdf", 1);
        pdf("invoice.pdf", 1);
        FileMangerActivity picker = picker(false);
        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        // The toolbar menu is built after the activity opens, so the test waits for the search
        // item before selecting it.
        waitFor(() -> toolbar.getMenu().findItem(R.id.search) != null);
        picker.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.search));
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // "repo" matches Report.pdf despite the different case, and invoice.pdf drops out.
        search.setQuery("repo", false);
        waitFor(() -> TestSupport.shownFiles(picker).size() == 1);
        assertEquals("Report.pdf", TestSupport.shownFiles(picker).get(0).getFilename());
    }

    @Test
    public void singleSelectionKeepsOneMultiSelectionToggles() throws IOException {
        pdf("a.pdf", 1);
        pdf("b.pdf", 1);
        FileMangerActivity single = picker(false);
        // In single mode, tapping a, then b, then b again leaves exactly b checked, so a second
        // tap on the checked row does not clear it.
        TestSupport.tapRow(single, "a.pdf");
        TestSupport.tapRow(single, "b.pdf");
        TestSupport.tapRow(single, "b.pdf");
        assertEquals(1, TestSupport.shownFiles(single).stream().filter(PdfModel::isChecked).count());
        assertTrue(TestSupport.shownFiles(single).stream().filter(PdfModel::isChecked).findFirst().get().getFilename().equals("b.pdf"));

        // A checked file hidden by the search is unchecked too when another is tapped.
        FileMangerActivity searched = picker(false);
        ChoosePDFListViewAdapter adapter = (ChoosePDFListViewAdapter) ((RecyclerView) searched.findViewById(R.id.rvChoosePdfList)).getAdapter();
        // a.pdf is checked, then hidden by filtering on "b" before b.pdf is tapped. Clearing the
        // filter shows both rows again, and Done must return only b.pdf.
        TestSupport.tapRow(searched, "a.pdf");
        adapter.getFilter().filter("b");
        waitFor(() -> adapter.getItemCount() == 1);
        TestSupport.tapRow(searched, "b.pdf");
        adapter.getFilter().filter("");
        waitFor(() -> adapter.getItemCount() == 2);
        shadowOf(searched).clickMenuItem(R.id.menu_Done);
        ArrayList<PdfModel> selected = shadowOf(searched).getResultIntent().getParcelableArrayListExtra("SelectedItem");
        assertEquals(Arrays.asList("b.pdf"), names(selected));

        FileMangerActivity multi = picker(true);
        // In multi mode both rows stay checked, and tapping a.pdf again clears only that row.
        TestSupport.tapRow(multi, "a.pdf");
        TestSupport.tapRow(multi, "b.pdf");
        assertEquals(2, TestSupport.shownFiles(multi).stream().filter(PdfModel::isChecked).count());
        TestSupport.tapRow(multi, "a.pdf");
        assertEquals(1, TestSupport.shownFiles(multi).stream().filter(PdfModel::isChecked).count());
    }

    // Merge

    private static void enterName(String name) {
        // Fills the newest dialog's name field and presses OK, so the merge button must already
        // have shown the prompt.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.inputpdfname)).setText(name);
        prompt.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void mergeWritesAllPagesInListOrder() throws IOException {
        // Ages of 300, 200 and 100 seconds list the files as three (1 page), two (3 pages), one (2
        // pages).
        dated(pdf("one.pdf", 2), 300);
        dated(pdf("two.pdf", 3), 200);
        dated(pdf("three.pdf", 1), 100);
        merge_pdf merge = open(merge_pdf.class);
        pick(merge, "one.pdf", "two.pdf", "three.pdf");
        RecyclerView list = merge.findViewById(R.id.filepathlistview);
        assertEquals(3, list.getAdapter().getItemCount());

        // Listed newest first: three, two, one. Drag "one" to the top, swipe "two" away.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback((merge_pdf.ItemTouchHelperAdapter) list.getAdapter());
        waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        // Moving position 2 onto 0 gives one, three, two. The holders are fetched again after the
        // move because positions have changed. Swiping position 2 then removes two, leaving one,
        // three.
        callback.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(0));
        waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        callback.onSwiped(list.findViewHolderForAdapterPosition(2), 0);

        // Clicking the top card starts a chooser whose wrapped intent points at one.pdf through
        // the app's content provider, confirming that the move took effect.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardMain).performClick();
        Intent viewer = shadowOf(merge).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.obdevia.pdfutilities.provider", viewer.getData().getAuthority());
        assertTrue(viewer.getData().getPath().endsWith("/one.pdf"));

        // Counts timer threads before the merge so the test can later wait for the merge's timer
        // to stop.
        long timers = timerThreads();
        merge.findViewById(R.id.mergeButton).performClick();
        enterName("joined");
        Intent next = started(merge);
        assertEquals(generated_pdf_list.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("PagerPosition", -1));
        // one's two pages followed by three's single page give 1, 2, 1, and tab 0 is opened.
        assertEquals(Arrays.asList(1, 2, 1), pages(storage("PDFTools/MergePdfs/joined.pdf")));
        // The progress timer stops with the merge.
        waitFor(() -> timerThreads() <= timers);
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" followed by a number, so this counts every
        // live timer thread in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void mergeThatCannotWriteSaysSo() throws IOException {
        pdf("a.pdf", 1);
        pdf("b.pdf", 1);
        merge_pdf merge = open(merge_pdf.class);
        pick(merge, "a.pdf", "b.pdf");
        // The delete must succeed, so MergePdfs exists and is empty at this point. Without it the
        // write fails, which must report the creation error and start no activity.
        assertTrue(storage("PDFTools/MergePdfs").delete());
        merge.findViewById(R.id.mergeButton).performClick();
        enterName("joined");
        assertEquals("Error When Creating", outcome());
        assertNull(shadowOf(merge).getNextStartedActivity());
    }

    @Test
    public void mergeRefusesEncryptedFilesAndFewerThanTwo() throws IOException {
        pdf("plain.pdf", 1);
        pdf("locked.pdf", 1, "secret");
        merge_pdf merge = open(merge_pdf.class);
        // Of a plain and a locked file, only the plain one is kept, so the list holds one row and
        // merging is refused.
        pick(merge, "plain.pdf", "locked.pdf");
        assertEquals("Password protected file not acceptable..!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((RecyclerView) merge.findViewById(R.id.filepathlistview)).getAdapter().getItemCount());

        merge.findViewById(R.id.mergeButton).performClick();
        assertEquals("Please Select atleast 2 Files", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mergeNameMustBeNewAndNotBlank() throws IOException {
        pdf("a.pdf", 1);
        pdf("b.pdf", 1);
        pdf("PDFTools/MergePdfs/taken.pdf", 1);
        merge_pdf merge = open(merge_pdf.class);
        pick(merge, "a.pdf", "b.pdf");
        merge.findViewById(R.id.mergeButton).performClick();
        // A name made only of spaces counts as blank. "taken" matches the existing taken.pdf, and
        // after both refusals the dialog is still showing.
        enterName("   ");
        assertEquals("Name cannot be blank", ShadowToast.getTextOfLatestToast());
        enterName("taken");
        assertEquals("File name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // Split

    private static split_pdf splitOf(String file, boolean range, String pages) {
        split_pdf split = open(split_pdf.class);
        pick(split, file);
        // rb2 switches to range mode; otherwise the field is read as comma-separated page numbers.
        if (range) {
            split.findViewById(R.id.rb2).performClick();
        }
        ((EditText) split.findViewById(R.id.page_no_edittext)).setText(pages);
        split.findViewById(R.id.splitButton).performClick();
        return split;
    }

    @Test
    public void splitByPageNumbersWritesBothParts() throws IOException {
        pdf("book.pdf", 5);
        split_pdf split = splitOf("book.pdf", false, "2,4");
        Intent next = started(split);
        assertEquals(1, next.getIntExtra("PagerPosition", -1));
        // The listed pages go to book-1.pdf and all the others to book-2.pdf, and tab 1 is opened.
        assertEquals(Arrays.asList(2, 4), pages(storage("PDFTools/SplitPdfs/book-1.pdf")));
        assertEquals(Arrays.asList(1, 3, 5), pages(storage("PDFTools/SplitPdfs/book-2.pdf")));
    }

    @Test
    public void splitByRange() throws IOException {
        pdf("book.pdf", 5);
        started(splitOf("book.pdf", true, "2-3"));
        // The range 2-3 includes both ends: 2, 3 go to book-1 and 1, 4, 5 to book-2.
        assertEquals(Arrays.asList(2, 3), pages(storage("PDFTools/SplitPdfs/book-1.pdf")));
        assertEquals(Arrays.asList(1, 4, 5), pages(storage("PDFTools/SplitPdfs/book-2.pdf")));
    }

    @Test
    public void splitRefusesWrongFormatMissingPageAndOnePageFile() throws IOException {
        pdf("book.pdf", 3);
        pdf("single.pdf", 1);
        // Outside range mode a dash is a format error.
        splitOf("book.pdf", false, "2-3");
        assertEquals("Enter valid string format", ShadowToast.getTextOfLatestToast());

        split_pdf missing = splitOf("book.pdf", false, "2,7");
        waitFor(() -> shows(missing, "PDF does not contain Page No. 7"));
        // A one-page file is refused even for the valid page 1; neither refusal may leave a -1
        // file behind.
        split_pdf one = splitOf("single.pdf", false, "1");
        waitFor(() -> shows(one, "PDF File must contain more than 1 pages."));
        assertFalse(storage("PDFTools/SplitPdfs/book-1.pdf").exists());
        assertFalse(storage("PDFTools/SplitPdfs/single-1.pdf").exists());

        // 99999999999 is larger than Integer.MAX_VALUE, and the test expects the general creation
        // error.
        splitOf("book.pdf", false, "2,99999999999");
        assertEquals("Error When Creating", outcome());
    }

    @Test
    public void splitCancelledWritesNothing() throws IOException {
        pdf("book.pdf", 5);
        // A cancelled split must leave neither part on disk.
        cancelled(() -> splitOf("book.pdf", false, "2,4"));
        assertFalse(storage("PDFTools/SplitPdfs/book-1.pdf").exists());
        assertFalse(storage("PDFTools/SplitPdfs/book-2.pdf").exists());
    }
}
