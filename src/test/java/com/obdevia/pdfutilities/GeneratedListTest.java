/*
 * Robolectric tests of the generated-PDF list screen. setUp installs the host media provider and
 * seeds storage with one merge file, one split file and one file in a folder no tab covers. Each
 * test opens the list at a tab through the PagerPosition extra and waits until a shown
 * RecyclerView has its adapter. It then reads rows through the adapter's dirList or drives the
 * action sheet of the first row. Several pages' lists can exist in the tree at once, so the
 * helpers walk the view tree and keep only the list on screen. TestSupport supplies open, pdf,
 * storage and waitFor.
 */
package com.obdevia.pdfutilities;

import static com.obdevia.pdfutilities.TestSupport.open;
import static com.obdevia.pdfutilities.TestSupport.pdf;
import static com.obdevia.pdfutilities.TestSupport.storage;
import static com.obdevia.pdfutilities.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obdevia.pdfutilities.adapters.GeneratedPdfAdapter;
import com.obdevia.pdfutilities.activities.generated_pdf_list;
import com.obdevia.pdfutilities.fragments.PdfListFragment;
import com.obdevia.pdfutilities.models.AllFileModel;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The generated PDFs list: tabs filled from MediaStore by folder, and each row's actions. */
@RunWith(RobolectricTestRunner.class)
public class GeneratedListTest {

    /**
     * Host.install runs first, so the files below land in the shadowed external storage directory
     * and the media provider is registered.
     */
    @Before
    public void setUp() throws IOException {
        Host.install();
        // Seeds the merge folder; tab 0 is expected to list this file.
        pdf("PDFTools/MergePdfs/joined.pdf", 2);
        pdf("PDFTools/SplitPdfs/book-1.pdf", 1);
        // The Elsewhere folder matches no tab, so this file must appear in none of them.
        pdf("PDFTools/Elsewhere/stray.pdf", 1);
    }

    private static generated_pdf_list openList(int tab) {
        // The starting tab is passed as the PagerPosition extra.
        generated_pdf_list list = open(generated_pdf_list.class, new Intent().putExtra("PagerPosition", tab));
        ViewPager2 pager = list.findViewById(R.id.viewpager);
        // Pages and their fragments are built after the activity starts, so the test polls until
        // the pager has an adapter and a shown list exists.
        waitFor(() -> pager.getAdapter() != null && shownRows(list) != null);
        return list;
    }

    /** The rows of the tab on screen. */
    private static GeneratedPdfAdapter shownRows(generated_pdf_list list) {
        RecyclerView rows = visibleList(list.findViewById(R.id.viewpager));
        // Returns null while no shown list exists yet, which lets waitFor poll on it.
        return rows == null ? null : (GeneratedPdfAdapter) rows.getAdapter();
    }

    private static RecyclerView visibleList(View view) {
        // Matching on id alone is not enough because other pages also hold an rvPdfList; isShown
        // is false when the view or any ancestor is not visible.
        if (view instanceof RecyclerView && view.getId() == R.id.rvPdfList && view.isShown()) {
            return (RecyclerView) view;
        }
        // Depth-first in child order; the first match wins.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = visibleList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> names(GeneratedPdfAdapter rows) {
        List<String> names = new ArrayList<>();
        // dirList is the adapter's backing list, so the names come in row order.
        for (AllFileModel model : rows.dirList) {
            names.add(model.getPdf_name());
        }
        return names;
    }

    private static Dialog openSheet(generated_pdf_list list) {
        RecyclerView rows = visibleList(list.findViewById(R.id.viewpager));
        // Rows bind only after layout, so the first holder may not exist straight away.
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        // The info button of the first row opens the action sheet, which getLatestDialog then
        // returns.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.info_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tabsListEachToolsFilesAndRowsOpenInAViewer() {
        generated_pdf_list list = openList(1);
        TabLayout tabs = list.findViewById(R.id.tabs);
        // Seven tabs; index 1 is titled Split PDF, and opening at index 1 selects it and shows
        // only the split file.
        assertEquals(7, tabs.getTabCount());
        assertEquals("Split PDF", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        assertEquals(1, ((ViewPager2) list.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(Arrays.asList("book-1.pdf"), names(shownRows(list)));

        List<String> everyTab = new ArrayList<>();
        // Visits all seven tabs in order and joins their names: joined.pdf from tab 0, book-1.pdf
        // from tab 1 and nothing from the rest, while stray.pdf shows up nowhere.
        for (int tab = 0; tab < 7; tab++) {
            ((ViewPager2) list.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
            waitFor(() -> shownRows(list) != null);
            everyTab.addAll(names(shownRows(list)));
        }
        assertEquals(Arrays.asList("joined.pdf", "book-1.pdf"), everyTab);

        ((ViewPager2) list.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        waitFor(() -> visibleList(list.findViewById(R.id.viewpager)).findViewHolderForAdapterPosition(0) != null);
        // A tap on the row body opens a chooser whose EXTRA_INTENT holds the view intent checked
        // below.
        visibleList(list.findViewById(R.id.viewpager)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.click_layout).performClick();
        Intent view = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Rows come from MediaStore, so the data is a media file URI, not a FileProvider one.
        assertTrue(view.getDataString().startsWith("content://media/external/file/"));
    }

    @Test
    public void emptyTabShowsItsMessage() {
        // Tab 6 has no files; the test reads the static default_msg, which belongs to the fragment
        // whose view was created last.
        generated_pdf_list list = openList(6);
        assertTrue(names(shownRows(list)).isEmpty());
        assertEquals(View.VISIBLE, PdfListFragment.default_msg.getVisibility());
    }

    @Test
    public void sheetSharesTheFile() {
        generated_pdf_list list = openList(0);
        openSheet(list).findViewById(R.id.linShare).performClick();
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream equals the row's stored path string, so that path is already a content
        // URI.
        assertEquals(shownRows(list).dirList.get(0).getPdf_path(), share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void sheetDeletesAfterConfirming() {
        generated_pdf_list list = openList(0);
        openSheet(list).findViewById(R.id.linDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The file still exists while the confirm dialog is open; only the positive button deletes
        // it.
        assertTrue(storage("PDFTools/MergePdfs/joined.pdf").exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion may finish after the click returns, so the test waits for it; afterwards tab 0
        // has no rows.
        waitFor(() -> !storage("PDFTools/MergePdfs/joined.pdf").exists());
        assertTrue(shownRows(list).dirList.isEmpty());
    }

    @Test
    public void sheetRenamesButNotToABlankName() {
        generated_pdf_list list = openList(0);
        openSheet(list).findViewById(R.id.linRename).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.inputpdfname)).setText(" ");
        prompt.findViewById(R.id.btnOk).performClick();
        assertEquals("Name cannot be blank", ShadowToast.getTextOfLatestToast());
        assertTrue(storage("PDFTools/MergePdfs/joined.pdf").exists());

        ((EditText) prompt.findViewById(R.id.inputpdfname)).setText("final");
        prompt.findViewById(R.id.btnOk).performClick();
        assertEquals("File renamed", ShadowToast.getTextOfLatestToast());
        // The rename stays in the same folder and adds the .pdf extension: "final" becomes
        // MergePdfs/final.pdf, and the row shows the new name.
        assertFalse(storage("PDFTools/MergePdfs/joined.pdf").exists());
        assertTrue(storage("PDFTools/MergePdfs/final.pdf").exists());
        assertEquals(Arrays.asList("final.pdf"), names(shownRows(list)));

        // The file went away behind the list: the rename fails and says so.
        assertTrue(storage("PDFTools/MergePdfs/final.pdf").delete());
        openSheet(list).findViewById(R.id.linRename).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.inputpdfname)).setText("other");
        again.findViewById(R.id.btnOk).performClick();
        assertEquals("File can't be renamed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("final.pdf"), names(shownRows(list)));
    }

    @Test
    public void sheetShowsFileInfo() {
        generated_pdf_list list = openList(0);
        openSheet(list).findViewById(R.id.linInfo).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("joined.pdf", ((TextView) info.findViewById(R.id.f_name)).getText().toString());
        assertEquals("Documents/PDFTools/joined.pdf", ((TextView) info.findViewById(R.id.f_path)).getText().toString());
        // The size text in the dialog must equal the row's stored size string exactly.
        assertEquals(shownRows(list).dirList.get(0).getPdf_size(), ((TextView) info.findViewById(R.id.f_size)).getText().toString());
    }

    /** The media provider when storage access is taken away: every query is refused. */
    public static class DeniedMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // The provider reports itself ready, so the resolver uses it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query fails the way a provider does without storage permission; the list is
            // expected to turn this into empty tabs.
            throw new SecurityException("storage access denied");
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations are inert stubs, since the list only queries.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void unreadableStorageGivesEmptyTabs() {
        // Registers under the same "media" authority that setUp used, replacing the working
        // provider for this test.
        Robolectric.setupContentProvider(DeniedMediaProvider.class, "media");
        generated_pdf_list list = openList(0);
        assertTrue(names(shownRows(list)).isEmpty());
        // The progress bar is hidden even though loading failed, so the screen does not stay in
        // its loading state.
        assertEquals(View.GONE, list.findViewById(R.id.pb_file_pick).getVisibility());
    }

    @Test
    public void backFinishesTheList() {
        generated_pdf_list list = openList(0);
        // Back goes through the dispatcher, as a system back press would; isFinishing shows that
        // the screen closed itself.
        list.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(list.isFinishing());
    }
}
