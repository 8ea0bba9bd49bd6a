/*
 * Lets the user pick several PDFs, put them in order in a list, and merge them into one new PDF
 * that the user names. Picked files come back from FileMangerActivity as PdfModel items. onCreate
 * keeps only the ones PDFBox opens unencrypted and stores their paths in filePathArrayList, which
 * the inner Adapter shows and reorders in place through drag and swipe. The merge button needs at
 * least two paths; createPdf then asks for a name, builds mergefilename and starts
 * CreatingPdfDisposable, which merges on an io thread behind a progress dialog and reports back on
 * the main thread. creatingPDF is a second merge routine that writes through MediaStore above
 * Android Q and reports its result as a string. Both background jobs go into one
 * CompositeDisposable that onDestroy disposes, and both read the isCanceled flag set from the
 * progress dialog.
 */
package com.obdevia.pdfutilities.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.obdevia.pdfutilities.PdfClick;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Ad_Global;
import com.obdevia.pdfutilities.Utils.AppConstants;
import com.obdevia.pdfutilities.Utils.BetterActivityResult;
import com.obdevia.pdfutilities.Utils.SimpleItemTouchHelperCallback;
import com.obdevia.pdfutilities.Utils.Utils;
import com.obdevia.pdfutilities.Utils.adBackScreenListener;
import com.obdevia.pdfutilities.databinding.DialogProgressBinding;
import com.obdevia.pdfutilities.models.PdfModel;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;

public class merge_pdf extends AppCompatActivity {
    /**
     * Created in the field initializer, so the launcher is registered while the activity is being
     * constructed and is ready before the select button launches FileMangerActivity through it.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    TextView progrss; // Text of number progress bar
    Dialog customProgressDialog; //for number progress bar dialog
    DialogProgressBinding dialogProgressBinding;
    Button selectFileButtton;
    /**
     * Ordered paths to merge. The same list object is handed to Adapter, so drags and swipes in
     * the list change the merge order and contents directly.
     */
    ArrayList<String> filePathArrayList;
    /**
     * Content Uris read only by creatingPDF's MediaStore branch and trimmed by
     * Adapter.onItemDismiss; the selection callback in onCreate adds nothing to it.
     */
    ArrayList<Uri> uriArrayList;
    RecyclerView filePathListView;
    String TAG = "Merge_pdf";
    Adapter adapter;
    /**
     * Folder name taken from a string resource in onCreate; it forms both dir and the parent
     * folder of mergefilename.
     */
    String FolderName;
    FloatingActionButton mergePdf;
    /**
     * Target of the merge, set in createPdf to the root folder, FolderName and the typed name plus
     * .pdf; it is also the file that the snackbar's OPEN FILE action opens.
     */
    File mergefilename;
    PDFMergerUtility pdfMerger;
    CompositeDisposable disposable = new CompositeDisposable();
    /**
     * The merge output as a File, assigned inside the CreatingPdfDisposable background callable
     * and used afterwards to delete a failed result or rescan a good one.
     */
    File f1;
    CoordinatorLayout coordinatorLayout;
    /**
     * Set to Successful only after mergeDocuments returns in CreatingPdfDisposable; the result
     * handler treats null as failure.
     */
    String outcome;
    NumberProgressBar bnp;
    boolean isPasswordProtected = false;
    /**
     * Raised by the progress dialog's cancel button and read by the background loops, which reset
     * it to false once they act on it; createPdf also clears it before each new run.
     */
    private boolean isCanceled = false;
    /**
     * Output folder, created in onCreate and rescanned after a creatingPDF run succeeds at Q or
     * below.
     */
    File dir;
    LinearLayout llAdBack;
    /**
     * Trimmed name typed in createPdf, without extension; creatingPDF appends .pdf for the
     * MediaStore display name.
     */
    String pdfname;
    /**
     * Progress dialog that creatingPDF shows before its job and dismisses in the result handler.
     */
    Dialog pd;
    FrameLayout bannerView, frmMainBannerView;
    ShimmerFrameLayout frmShimmer;

    /**
     * Called after creatingPDF succeeds, passing PagerPosition 0 as an extra to the list screen.
     */
    private void BackScreen() { // finish and open the generated pdf list
        finish();
        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 0));
    }

    /**
     * Shows a progress dialog, merges filePathArrayList into mergefilename on an io thread, then
     * handles the result on the main thread. mergefilename must be set and the list filled before
     * the call, as createPdf ensures.
     */
    private void CreatingPdfDisposable() { // pdf creation disposable
        final Timer timer = new Timer(); //generate timer, stopped when the run ends or is cancelled
        try {
            customProgressDialog = new Dialog(merge_pdf.this, R.style.MyAlertDialogStyle); //get style
            customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // not title
            customProgressDialog.setContentView(R.layout.dialog); // get design
            customProgressDialog.setCancelable(false); // not cancel window without button click
            customProgressDialog.setCanceledOnTouchOutside(false); // not cancel window outside the box
            progrss = customProgressDialog.findViewById(R.id.progress); // textview from custom class file
            final Button cancelBtn = customProgressDialog.findViewById(R.id.cancel_button);
            bnp = customProgressDialog.findViewById(R.id.number_progress_bar);
            // The bar's range is the number of files, e.g. 0 to 3 when three PDFs are listed,
            // matching the 0/3 text below.
            bnp.setMax(filePathArrayList.size()); //set max
            bnp.setProgress(0); //set starting progress
            progrss.setText("0/" + filePathArrayList.size()); // range progress text
            // Ticks follow time, not merge progress: starting one second after scheduling, each
            // 100 ms adds 1. With three files the bar reaches its max of 3 about 1.2 seconds in,
            // whatever the merge is doing.
            TimerTask tickTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the view update is posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bnp.incrementProgressBy(1); //countinue
                        }
                    });
                }
            };
            timer.schedule(tickTask, 1000, 100);
            // Cancel stops the ticks, closes the dialog, raises isCanceled for the background loop
            // and finishes the activity, whose onDestroy then disposes the subscription.
            cancelBtn.setOnClickListener(view -> {
                timer.cancel();
                customProgressDialog.dismiss();
                isCanceled = true;
                finish();
            });

            customProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // do Background Function
        disposable.add(Observable.fromCallable(() -> {
            // A new merger for each run. The destination is set before any source is added, so
            // mergeDocuments writes straight to mergefilename.
            PDFMergerUtility merger = new PDFMergerUtility();
            merger.setDestinationFileName(mergefilename.getAbsolutePath());
            f1 = new File(mergefilename.getAbsolutePath());

            // isCanceled is checked before each source is added, so a cancel takes effect between
            // files but not once mergeDocuments has started.
            for (int a = 0; a < filePathArrayList.size(); a++) {
                if (!isCanceled) { // if is cancel is not set
                    try {
                        merger.addSource(filePathArrayList.get(a));
                    } catch (Exception e) {
                        // The index is copied into an effectively final local so the UI Runnable
                        // can use it. The text then shows the failed entry's one-based position,
                        // e.g. 2/3 for index 1; the loop goes on and that entry is left out of the
                        // merge.
                        int finalA1 = a;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progrss.setText((finalA1 + 1) + "/" + filePathArrayList.size()); // range progress text
                                bnp.setProgress(finalA1 + 1); //countinue
                                Toast.makeText(getApplicationContext(), "Some PDF in Your list is Currupted..!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else { // cancel button is set to true
                    isCanceled = false; // enable pdf creation after dismissial
                    if (f1.exists()) { // remove the output file if it was already written
                        f1.delete();
                    }
                    return false; // stop without merging
                }
            }

            try {
                // null is passed as the memory setting here, whereas creatingPDF asks for
                // temp-file-only buffering.
                merger.mergeDocuments(null);
                outcome = "Successful";
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The returned flag is ignored by the subscriber, which decides from outcome and f1
            // instead.
            return false;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(b -> {
            // Runs on the main thread because of observeOn; the ticking timer and the dialog are
            // closed before either result is shown.
            timer.cancel();
            customProgressDialog.dismiss();
            // outcome is only set once mergeDocuments has returned without an IOException.
            if (outcome == null) { // if no result was set
                // A partly written file is removed so that a later run with the same name is not
                // refused by the exists check in createPdf.
                if (f1 != null && f1.exists()) {
                    f1.delete();
                }
                Toast.makeText(getApplicationContext(), "Error When Creating", Toast.LENGTH_SHORT).show(); // show error when creating
            } else {
                // showing success message and refresh the list
                MainActivity.BackPressedAd(this, new adBackScreenListener() {
                    @Override
                    public void BackScreen() {
                        // The follow-up runs only through the listener passed to
                        // MainActivity.BackPressedAd: it rescans the new file, shows the snackbar,
                        // empties the list and moves to generated_pdf_list.
                        if (f1 != null) {
                            Utils.refreshFile(merge_pdf.this, f1);
                        }
                        CustomSnakbar("Generated PDF", "OPEN FILE", coordinatorLayout);
                        filePathArrayList.clear();
                        adapter.notifyDataSetChanged();
                        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 0));
                        finish();
                    }
                });

            }
        }));
    }

    /**
     * Queries the external MediaStore files table for a row whose display name equals fileName and
     * whose relative path contains the documents folder's PDFTools/MergePdfs segment. For example,
     * report.pdf stored there gives a row and true; no match or a null cursor gives false.
     */
    private boolean isFileExists(String fileName) {

        Uri external = MediaStore.Files.getContentUri("external");

        String[] selectionArgs = new String[]{
                "%" + Environment.DIRECTORY_DOCUMENTS + "/PDFTools/MergePdfs/%", fileName,
        };

        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME

        };

        // relative_path is matched with LIKE and wildcards at both ends, so any path containing
        // that segment counts, while _display_name must match exactly.
        Cursor cursor = getContentResolver().query(external, projection, "relative_path like ? and _display_name = ?", selectionArgs, null);

        if (cursor != null && cursor.getCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Inserts a MediaStore record for a PDF with the given display name and relative path, then
     * opens and closes an output stream on it to prove it is writable. On success the Uri is
     * returned with no bytes written; on failure the record is deleted and the IOException is
     * rethrown.
     */
    private Uri createMediaStorePdf(Context context, String name, String relativePath) throws IOException {
        Uri uri = null;
        ContentResolver resolver = context.getContentResolver();
        ContentValues pdf = new ContentValues();
        pdf.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        pdf.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        pdf.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

        OutputStream outputStream = null;
        try {

            uri = resolver.insert(MediaStore.Files.getContentUri("external"), pdf);
            Log.e("Custom11", uri + "");
            // insert can return null, which is turned into an IOException so the catch below
            // handles it the same way as a failed stream.
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            outputStream = resolver.openOutputStream(uri);
            if (outputStream == null) {
                throw new IOException("Failed to get output stream.");
            }
            return uri;
        } catch (IOException e) {
            e.printStackTrace();
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }
            // Rethrowing after the cleanup lets the caller's own catch see the failure.
            throw e;
        } finally {
            if (outputStream != null)
                outputStream.close();

        }
    }

    /**
     * Shows a long, dark grey snackbar on view with white message text and an action button
     * labelled action. Tapping the action builds a content Uri for mergefilename through
     * FileProvider with the app's provider authority, grants read access and opens it through a
     * chooser; if no app can view a PDF, a toast is shown instead.
     */
    public void CustomSnakbar(String Message, String action, View view) {
        Snackbar snackbar = Snackbar.make(view, Message, Snackbar.LENGTH_LONG).setAction(action, new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.obdevia.pdfutilities.provider", mergefilename);
                intent.setDataAndType(uri, "application/pdf");
                // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    startActivity(Intent.createChooser(intent, "Open File"));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "No app to read PDF File", Toast.LENGTH_LONG).show();
                }

            }
        });

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        // The snackbar's own action and text views are looked up by their ids so they can be
        // recoloured.
        Button actionButton = snackbarView.findViewById(R.id.snackbar_action);
        actionButton.setTextColor(getColor(R.color.alphablue));
        TextView messageText = snackbarView.findViewById(R.id.snackbar_text);
        messageText.setTextColor(Color.WHITE);

        snackbar.show();
    }

    /**
     * Shows a name prompt. OK hides the keyboard and rejects a blank name, e.g. three spaces trim
     * to empty. A name whose file already exists in the output folder is refused and the prompt
     * stays open for another try; otherwise the prompt closes, isCanceled is cleared and the merge
     * starts.
     */
    void createPdf() { // creating pardf with this function
        View promptView = LayoutInflater.from(merge_pdf.this).inflate(R.layout.pdf_name_prompt_menu, null);
        final EditText name = promptView.findViewById(R.id.inputpdfname);
        Button ok = promptView.findViewById(R.id.btnOk);
        final Dialog builder = new Dialog(merge_pdf.this, R.style.MyAlertDialogStyle);
        builder.setContentView(promptView);
        builder.setCancelable(true);
        builder.show();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
                pdfname = name.getText().toString().trim();
                if (pdfname.equals("")) {
                    Toast.makeText(getApplicationContext(), "Name cannot be blank", Toast.LENGTH_LONG).show();
                } else {
                    // Full path: external storage root, MainActivity.roootFolderName, FolderName,
                    // then the name plus .pdf, e.g. the name report gives
                    // .../FolderName/report.pdf.
                    mergefilename = new File(Environment.getExternalStorageDirectory() + "/" + MainActivity.roootFolderName + "/" + FolderName + "/" + pdfname + ".pdf");
                    if (!mergefilename.exists()) { // only merge into a new file
                        builder.dismiss();
                        isCanceled = false;
                        CreatingPdfDisposable();
                    } else {
                        Toast.makeText(getApplicationContext(), "File name already exists", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Second merge routine whose background job returns a string: yespassword when a source is
     * password protected, Successful after the write, or null from the outer catch. Above Q it
     * reads sources from uriArrayList and writes to a MediaStore record named from pdfname in the
     * documents PDFTools/MergePdfs folder; otherwise it reads paths from filePathArrayList and
     * writes to mergefilename. pdfname, mergefilename and pd must be set first.
     */
    public void creatingPDF() {
        // do Background Function
        pd.show();
        disposable.add(Observable.fromCallable(() -> {
            try {
                // Above Q means API 30 and up. These versions write through MediaStore, and
                // older ones write straight to mergefilename.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    OutputStream outputStream = null;
                    Uri uri = null;
                    try {
                        // The record is created up front so the merge can stream straight into it;
                        // a failure here arrives as an IOException and is caught below.
                        uri = createMediaStorePdf(this, pdfname + ".pdf", Environment.DIRECTORY_DOCUMENTS + "/PDFTools/MergePdfs");
                        if (uri == null) {
                            throw new IOException("Failed to create new MediaStore record.");
                        }

                        // createMediaStorePdf closes its own probe stream, so a fresh stream is
                        // opened here for the actual write.
                        outputStream = resolver.openOutputStream(uri);
                        if (outputStream == null) {
                            throw new IOException("Failed to get output stream.");
                        }

                        // pdfMerger is a field, replaced with a fresh merger on each run.
                        pdfMerger = new PDFMergerUtility();

                        for (int i = 0; i < uriArrayList.size(); i++) {
                            try {
                                // Each source is checked before it is added. The first protected
                                // one deletes the new record, so no empty entry is left, and ends
                                // the job with yespassword; the finally block still closes the
                                // stream.
                                if (AppConstants.isPasswordProtectedPDF(this, String.valueOf(uriArrayList.get(i)))) {
                                    resolver.delete(uri, null, null);
                                    return "yespassword";
                                } else {
                                    pdfMerger.addSource(getContentResolver().openInputStream(uriArrayList.get(i)));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        pdfMerger.setDestinationStream(outputStream);
                        // Temp-file-only buffering keeps the merged streams out of main memory.
                        pdfMerger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // A cancel during the run removes the MediaStore record and resets the
                        // flag for the next run.
                        if (isCanceled) {
                            isCanceled = false;
                            resolver.delete(uri, null, null);
                            Log.e("contentResolver", "called");
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return "Successful";
                } else {

                    // This local f1 shadows the field of the same name and is used only for the
                    // cleanup on cancel.
                    final File f1 = new File(mergefilename.getAbsolutePath());
                    try {
                        pdfMerger = new PDFMergerUtility();
                        for (int a = 0; a < filePathArrayList.size(); a++) {
                            // Unlike the MediaStore branch, a protected file here returns without
                            // deleting anything, because nothing is written until mergeDocuments
                            // runs.
                            if (AppConstants.isPasswordProtectedPDF(this, String.valueOf(filePathArrayList.get(a)))) {
                                return "yespassword";
                            }
                            pdfMerger.addSource(new File(filePathArrayList.get(a)));
                        }
                        pdfMerger.setDestinationFileName(mergefilename.getAbsolutePath());
                        pdfMerger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (isCanceled) {
                            isCanceled = false;
                            if (f1.exists()) {
                                f1.delete();
                            }
                        }
                    }
                    return "Successful";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(b -> {
            // Main-thread handling. A protected source shows a snackbar telling the user to unlock
            // it first; success shows the OPEN FILE snackbar, empties the list and leaves through
            // BackScreen.
            pd.dismiss();
            if (b == null) { // if merging failed
                Toast.makeText(getApplicationContext(), "Error When Creating", Toast.LENGTH_SHORT).show(); // show error when creating
            } else if (b.equals("yespassword")) {
                CustomSnakbar("PDF is password protected, Unlock PDF First!", " ", coordinatorLayout);
            } else {
                // showing success message and refresh the list
                CustomSnakbar("Generated PDF", "OPEN FILE", coordinatorLayout);
                filePathArrayList.clear();
                adapter.notifyDataSetChanged();
                // Only at Q and below is the output a plain file, so only then are the file and
                // the folder rescanned; the MediaStore branch has already registered its record.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    Utils.refreshFile(getApplicationContext(), mergefilename);
                    Utils.refreshFile(getApplicationContext(), dir);
                }
                BackScreen();
            }
        }));
    }

    /**
     * Builds the screen: banner ad, list with drag and swipe, toolbar, output folder and the two
     * button handlers. Everything sits in one try, so a failure partway through is only logged and
     * leaves the later handlers unset.
     */
    @SuppressLint("SdCardPath")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_merge_pdf);
            llAdBack = findViewById(R.id.llAdBack);
            frmMainBannerView = findViewById(R.id.frmMainBannerView);
            frmShimmer = findViewById(R.id.frmShimmer);
            bannerView = findViewById(R.id.bannerView);
            Ad_Global.loadBannerAd(merge_pdf.this, frmMainBannerView, frmShimmer, bannerView);

            coordinatorLayout = findViewById(R.id.main_content);
            selectFileButtton = findViewById(R.id.select_pdf); // button for choosing pdf files
            filePathListView = findViewById(R.id.filepathlistview); // recycler view of  pdf files
            filePathArrayList = new ArrayList<>(); //list of pdffiles from view
            uriArrayList = new ArrayList<>(); //list of pdf uris
            // Adapter gets the same list object, so the additions in the selection callback appear
            // after notifyDataSetChanged.
            adapter = new Adapter(filePathArrayList, new PdfClick() {
                @Override
                public void OnPDFClick(int position) { //code to open the pdf
                    AppConstants.openFile(merge_pdf.this, filePathArrayList.get(position));
                }
            });

            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter); // drag to reorder, swipe to remove
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(filePathListView);
            filePathListView.setLayoutManager(new LinearLayoutManager(getApplicationContext())); // set layout manager for file list
            mergePdf = findViewById(R.id.mergeButton); // floating button

            setToolbar(getString(R.string.merge_pdf)); // set toolbar name
            FolderName = getString(R.string.merge_pdf_folder);

            // mkdir creates only this last level, so it succeeds only if the root folder already
            // exists.
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.roootFolderName + "/" + FolderName);

            if (!dir.exists()) { // make new directory for the pdf result
                dir.mkdir();
            }

            mergePdf.setOnClickListener(new View.OnClickListener() { // button function on click
                @Override
                public void onClick(View v) {
                    try {
                        // At least two paths are needed; with zero or one, a toast asks for more.
                        if (filePathArrayList.size() > 1) {
                            createPdf();
                        } else {
                            Toast.makeText(getApplicationContext(), "Please Select atleast 2 Files", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Opens FileMangerActivity in multi-selection mode; the result is read only when it is
            // RESULT_OK and carries data.
            selectFileButtton.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), FileMangerActivity.class);
                intent.putExtra("multiSelection", true);
                activityLauncher.launch(intent, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            // Local flag, separate from the field of the same name. It is raised
                            // if any picked file is encrypted or fails to load, and gives a single
                            // toast after the loop.
                            boolean isPasswordProtected = false;
                            ArrayList<PdfModel> pdfModellist = result.getData().getParcelableArrayListExtra("SelectedItem");
                            final Iterator<PdfModel> it = pdfModellist.iterator();
                            while (it.hasNext()) {
                                PdfModel model = it.next();
                                try {
                                    // Each pick is opened with PDFBox to test it. A file that
                                    // opens unencrypted is appended, so new picks add to the
                                    // existing list and the same path picked twice appears twice.
                                    // A load that throws IOException is counted as protected as
                                    // well.
                                    PDDocument document = PDDocument.load(new File(model.getFilepath()), MemoryUsageSetting.setupTempFileOnly());
                                    if (!document.isEncrypted()) {
                                        filePathArrayList.add(model.getFilepath());
                                        // setAdapter is repeated for each added file; the adapter
                                        // holds the same list either way.
                                        filePathListView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        isPasswordProtected = true;
                                    }
                                    // Closed right after the check, since only the encryption flag
                                    // is needed.
                                    document.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    isPasswordProtected = true;
                                }
                            }

                            if (isPasswordProtected) {
                                Toast.makeText(merge_pdf.this, "Password protected file not acceptable..!", Toast.LENGTH_SHORT).show();

                            }


                        }
                    }
                });

            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Disposing here drops any merge result still pending, so no result handler runs against the
     * finished activity's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("contentResolver", "called1");
        disposable.dispose(); // dispose pending background work
    }


    /**
     * Sends the toolbar's up action through the back dispatcher, so it behaves like the back
     * button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Shows the title in the layout's own title_text view and blanks the toolbar's built-in title
     * so it is not shown twice; the navigation icon also dispatches back.
     */
    protected void setToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar); // toolbar of setting
        TextView text = findViewById(R.id.title_text);
        text.setText(title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_backpressed);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    /**
     * Callbacks for drag and swipe on the list; Adapter implements them and is handed to
     * SimpleItemTouchHelperCallback in onCreate.
     */
    public interface ItemTouchHelperAdapter {

        void onItemMove(int fromPos, int toPos);

        void onItemDismiss(int pos);
    }

    /**
     * Shows each path's file name and keeps no copy of the data: stringArrayList is the activity's
     * filePathArrayList, so every move and removal here changes what gets merged.
     */
    public class Adapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

        ArrayList<String> stringArrayList; // list of pdf paths
        PdfClick pdfClick;

        public Adapter(ArrayList<String> arrayList, PdfClick click) { // constructor
            stringArrayList = arrayList;
            pdfClick = click;
        }

        @Override
        public int getItemCount() {
            return stringArrayList.size();
        }

        @RequiresApi(api = Build.VERSION_CODES.Q)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only Viewholder instances are bound. The name comes from FilenameUtils.getName, e.g.
            // /storage/docs/a.pdf shows as a.pdf.
            if (holder instanceof Viewholder) {
                ((Viewholder) holder).textView.setText(FilenameUtils.getName(stringArrayList.get(position))); // setting the file name from the path
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Viewholder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_layout, parent, false));
        }

        @Override
        public void onItemDismiss(int position) {
            // The path is removed first. The uriArrayList entry at the same position is removed
            // only if one exists there, because an out-of-range index is caught and logged.
            stringArrayList.remove(position);
            try {
                uriArrayList.remove(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyItemRemoved(position); // remove the selected item
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {

            // Moves an item by adjacent swaps so the items in between shift by one. For example,
            // moving 0 to 2 in A,B,C swaps 0 and 1, then 1 and 2, giving B,C,A; moving 2 to 0
            // walks the other way and gives C,A,B.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(stringArrayList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(stringArrayList, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition); // swap the item

        }

        /**
         * Holds the file name text and the card that reacts to clicks.
         */
        public class Viewholder extends RecyclerView.ViewHolder {
            TextView textView;
            LinearLayout cardMain;

            public Viewholder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.list_item_tv); // textview
                cardMain = itemView.findViewById(R.id.cardMain);
                cardMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives the item's current position after any drags, so
                        // the click opens the path now shown there.
                        pdfClick.OnPDFClick(getAdapterPosition());
                    }
                });
            }
        }
    }

}
