/*
 * The activity takes one PDF and a list of comma-separated page numbers, then writes a new PDF
 * that either drops those pages (delete mode) or keeps only them (extract mode). onCreate reads
 * the "FindActivity" extra to choose the mode, output folder and pager position. The file picker
 * sets filepath and the shown name, rejecting encrypted or unreadable files. The action button
 * checks the input and calls ManipulateDisposable, which copies pages on an IO thread, shows
 * progress in a dialog and leaves its result in the outcome, invalidpage and f1 fields for the
 * main-thread subscriber to read.
 */
package com.obdevia.pdfutilities.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Ad_Global;
import com.obdevia.pdfutilities.Utils.AppConstants;
import com.obdevia.pdfutilities.Utils.BetterActivityResult;
import com.obdevia.pdfutilities.Utils.Utils;
import com.obdevia.pdfutilities.Utils.adBackScreenListener;
import com.obdevia.pdfutilities.models.PdfModel;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class manipulate_pages extends AppCompatActivity {
    /**
     * Registered as a field initializer, so the result launcher exists before onCreate runs and
     * before the activity is started.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    EditText page_no_editText;
    LinearLayout pdfnamelayout;
    Button selectFileButtton;
    TextView selectedPdfName;
    FloatingActionButton splitButton;
    String TAG = "Split pdf";
    CoordinatorLayout coordinatorLayout;
    Dialog pd;
    /**
     * dir is the output folder chosen in onCreate; f1 is the output file set by each run and read
     * later by the subscriber.
     */
    File dir, f1;
    ArrayList<Uri> uriArrayList;
    /**
     * filepath comes from the picker; destination is the output file name, "Del_" or "Ext_" plus
     * the source name, which the snackbar action opens.
     */
    String filepath, getintent, destination, FolderName;
    Uri uri;
    /**
     * Turns false once an out-of-range page number is found; each run resets it to true.
     */
    boolean checkedPAge = true;
    /**
     * Page count of the loaded document, written on the worker thread and read by the progress
     * runnables.
     */
    int n;
    int invalidpage;
    /**
     * One of null, "Nopages", "notfound" or "Successful"; the subscriber branches on it and
     * ignores the Boolean item.
     */
    String outcome;
    CompositeDisposable disposable = new CompositeDisposable();
    /**
     * 2 in delete mode and 3 in extract mode, passed on to generated_pdf_list.
     */
    int pagerPosition;
    /**
     * Written by the dialog's cancel button on the main thread and polled by the worker loop once
     * per page.
     */
    private boolean isCanceled = false;
    FrameLayout bannerView;
    LinearLayout llAdBack;
    FrameLayout frmMainBannerView;
    ShimmerFrameLayout frmShimmer;
    /**
     * true selects delete mode, false extract mode.
     */
    private boolean pageAction = false;

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar's up action through the same back dispatcher as the navigation icon.
        getOnBackPressedDispatcher().onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void BackScreen() {
        finish();
        // Finishes this screen and opens the list at the tab that matches the current mode.
        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", pagerPosition));
    }

    protected void setToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own title is blanked so only the custom title_text view shows the title.
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.title_text)).setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_backpressed);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

    }

    public void textView_Visiblity() {
        // The name row is shown only while a file name is displayed, so clearing the name also
        // hides the row.
        if (selectedPdfName.getText().toString().length() != 0) {
            pdfnamelayout.setVisibility(View.VISIBLE);
        } else {
            pdfnamelayout.setVisibility(View.GONE);
        }

    }

    private void ManipulateDisposable() {
        // These fields outlive a run, so they are reset before each new one.
        outcome = null;
        invalidpage = 0;
        checkedPAge = true;


        Dialog dialog = new Dialog(this, R.style.MyAlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView title = dialog.findViewById(R.id.title);
        TextView progress = dialog.findViewById(R.id.progress);
        Button button = dialog.findViewById(R.id.cancel_button);
        final NumberProgressBar bnp = dialog.findViewById(R.id.number_progress_bar);
        // The text is read on the main thread before the work moves to the IO thread. The regex
        // check already passed, so each piece is a digit string, yet a number too big for int
        // still makes parseInt throw, which ends in the error toast.
        String[] pageNumbers = page_no_editText.getText().toString().split(",");
        dialog.show();
        // Cancel closes the dialog and finishes the activity at once; the worker stops only when
        // it reaches its next per-page check.
        button.setOnClickListener(view -> {
            dialog.dismiss();
            isCanceled = true;
            finish();

        });
        // The callable runs on an IO thread, and any exception in it becomes a false item through
        // onErrorReturnItem.
        disposable.add(Observable.fromCallable(() -> {
            PDDocument document = PDDocument.load(new File(filepath));
            n = document.getPages().getCount();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // View updates are posted to the main thread because the callable runs off it.
                    bnp.setMax(n);
                }
            });
            // zero-based page indexes
            ArrayList<Integer> pageIndexes = new ArrayList<>();
            for (String s : pageNumbers) {
                // Example: "1,3" gives indexes [0, 2]. Duplicate numbers stay in the list but
                // change nothing, since pages are later matched with contains().
                pageIndexes.add(Integer.parseInt(s) - 1);
            }
            for (int u = 0; u < pageIndexes.size(); u++) {
                // Only the first out-of-range number is reported, and nothing is written. For
                // example, with n = 3 and input "2,7", invalidpage becomes 7; "0" is reported as 0.
                if (pageIndexes.get(u) >= n || pageIndexes.get(u) < 0) {
                    invalidpage = pageIndexes.get(u) + 1;
                    checkedPAge = false;
                    break;
                }
            }
            // Documents with at most one page are marked here, and the subscriber shows the
            // "insufficient pages" message.
            if (n <= 1) {
                outcome = "Nopages";
                document.close();
            } else if (checkedPAge) {
                String name = filepath.substring(filepath.lastIndexOf("/") + 1);
                // Example: "/x/Report.PDF" gives name "Report.PDF"; ".pdf" is found at index 6 of
                // the lowercased name, so pdfname is "Report.pdf" and delete mode writes
                // "Del_Report.pdf". A name without ".pdf" makes substring throw and ends in the
                // error toast.
                String pdfname = name.substring(0, name.toLowerCase().indexOf(".pdf")) + ".pdf";
                destination = pageAction ? "Del_" + pdfname : "Ext_" + pdfname;
                f1 = new File(dir.getAbsolutePath() + "/" + destination);
                final PDDocument newdocument = new PDDocument();
                // Progress shows k before page k is handled, so with n = 3 the dialog shows 0/3,
                // 1/3 and then 2/3.
                for (int k = 0; k < n; k++) {
                    int finalK = k;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bnp.setProgress(finalK);
                            progress.setText(finalK + "/" + n);
                        }
                    });
                    // The cancel button sets isCanceled on the main thread, and this loop checks
                    // it only once per page. On cancel the flag is reset, any existing output
                    // file is deleted and the run ends without saving.
                    if (!isCanceled) {
                        // copy the page without its annotations
                        PDPage page = document.getPage(k);
                        COSDictionary pageDictionary = page.getCOSObject();
                        // The copy constructor makes a new dictionary, so removing the annotations
                        // below changes only the copy and leaves the source page as it was.
                        COSDictionary copiedDictionary = new COSDictionary(pageDictionary);
                        copiedDictionary.removeItem(COSName.ANNOTS);
                        PDPage pageCopy = new PDPage(copiedDictionary);
                        // Example with 4 pages and input "2,4" (indexes 1 and 3): delete mode
                        // keeps pages 1 and 3, while extract mode keeps pages 2 and 4.
                        if (pageAction) {
                            if (!pageIndexes.contains(k)) {
                                newdocument.addPage(pageCopy);
                            }
                        } else {
                            if (pageIndexes.contains(k)) {
                                newdocument.addPage(pageCopy);
                            }
                        }


                    } else {
                        // The flag is cleared so a later run in this instance does not stop at
                        // once.
                        isCanceled = false;
                        if (f1.exists()) {
                            f1.delete();
                        }
                        newdocument.close();
                        document.close();
                        // outcome is still null at this point, so the subscriber takes the error
                        // branch and deletes any output file again.
                        return false;
                    }

                }
                // The source document is closed only after the save, because the copied pages
                // still refer to its content.
                newdocument.save(f1.getPath());
                newdocument.close();
                document.close();
                outcome = "Successful";
            } else {
                document.close();
                outcome = "notfound";
            }
            // Also reached for the "Nopages" and "notfound" cases; only outcome tells the cases
            // apart.
            return true;
        })
                .subscribeOn(Schedulers.io())
                // A failed run leaves outcome null, which the subscriber reports as an error.
                .onErrorReturnItem(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    // Runs on the main thread after the callable ends or fails.
                    dialog.dismiss();
                    if (outcome == null) {
                        // f1 is null if the run failed before an output name was made, hence the
                        // null check before deleting a partial file.
                        if (f1 != null && f1.exists()) {
                            f1.delete();
                        }
                        Toast.makeText(getApplicationContext(), "Error When Creating", Toast.LENGTH_SHORT).show();
                    } else if (outcome.equals("notfound")) {
                        // invalidpage holds the first out-of-range number typed in.
                        CustomSnakbar("PDF does not contain Page No. " + invalidpage, "", coordinatorLayout);

                    } else if (outcome.equals("Nopages")) {
                        CustomSnakbar("PDF does not have sufficient pages.", "", coordinatorLayout);

                    } else {
                        // The success steps run in the listener given to
                        // MainActivity.BackPressedAd rather than straight away.
                        MainActivity.BackPressedAd(manipulate_pages.this, new adBackScreenListener() {
                            @Override
                            public void BackScreen() {
                                if (f1 != null) {
                                    Utils.refreshFile(manipulate_pages.this, f1);
                                }
                                CustomSnakbar("Generated PDF File.", "VIEW FILES", coordinatorLayout);
                                // The inputs are cleared and the name row hidden before the list
                                // screen opens and this one finishes.
                                page_no_editText.setText("");
                                selectedPdfName.setText("");
                                textView_Visiblity();
                                startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", pagerPosition));

                                finish();
                            }


                        });

                    }
                }));
    }

    /**
     * The action always opens dir/destination from the latest run. Calls that pass "" as the
     * action get no action button, since Snackbar hides its action when the text is empty.
     */
    public void CustomSnakbar(String text, String action, View view) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG).setAction(action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // From API level N the file is shared through this app's FileProvider authority,
                // since a file Uri may not leave the app there; older versions pass a file Uri.
                // The read-grant flag lets the chosen viewer open the content Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.obdevia.pdfutilities.provider", new File(dir.getAbsolutePath() + "/" + destination)), "application/pdf");
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(dir.getAbsolutePath() + "/" + destination)), "application/pdf");
                }
                // The flags and data stay on the inner intent that the chooser wraps.
                intent = Intent.createChooser(intent, "Open File");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "No app to read PDF File", Toast.LENGTH_LONG).show();

                }
            }
        });

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        Button btn = snackbarView.findViewById(R.id.snackbar_action);
        // The action and message colours are set on the Snackbar's own views after it is built.
        btn.setTextColor(getResources().getColor(R.color.alphablue));
        TextView mTv = snackbarView.findViewById(R.id.snackbar_text);
        mTv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_manipulate_pdf);
            llAdBack = findViewById(R.id.llAdBack);
            frmMainBannerView = findViewById(R.id.frmMainBannerView);
            frmShimmer = findViewById(R.id.frmShimmer);
            bannerView = findViewById(R.id.bannerView);
            Ad_Global.loadBannerAd(manipulate_pages.this, frmMainBannerView, frmShimmer, bannerView);

            getintent = getIntent().getStringExtra("FindActivity");
            // Any value other than "Delete" selects extract mode; a missing extra throws here and
            // is caught by the outer handler.
            if (getintent.equals("Delete")) {
                pageAction = true;
                pagerPosition = 2;
                setToolbar(getString(R.string.delete_page));
                FolderName = getString(R.string.delete_page_folder);
                // The output folder sits under MainActivity.roootFolderName in external storage,
                // one folder per mode.
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.roootFolderName + "/" + FolderName);

            } else {
                FolderName = getString(R.string.extract_page_folder);
                pageAction = false;
                pagerPosition = 3;
                setToolbar(getString(R.string.extract_page));
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.roootFolderName + "/" + FolderName);

            }
            if (!dir.exists()) {
                // mkdir creates only the last path element, so it has effect only when the root
                // folder already exists.
                dir.mkdir();
            }
            coordinatorLayout = findViewById(R.id.main_content);
            pdfnamelayout = findViewById(R.id.pdfnamelayout);
            selectFileButtton = findViewById(R.id.select_pdf);
            page_no_editText = findViewById(R.id.page_no_edittext);
            selectedPdfName = findViewById(R.id.name_of_pdf);
            splitButton = findViewById(R.id.splitButton);
            pdfnamelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the name row opens the chosen file with AppConstants.openFile.
                    AppConstants.openFile(manipulate_pages.this, filepath);
                }
            });
            selectFileButtton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    Intent intent = new Intent(getApplicationContext(), FileMangerActivity.class);
                    // The picker is asked for one file; the loop below still walks the returned
                    // list, so with several entries the last one sets filepath and name.
                    intent.putExtra("multiSelection", false);
                    activityLauncher.launch(intent, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                                ArrayList<PdfModel> pdfModelArrayList = result.getData().getParcelableArrayListExtra("SelectedItem");
                                boolean pdfencripted = false;
                                String name = "";
                                for (PdfModel pdfModel : pdfModelArrayList) {


                                    filepath = pdfModel.getFilepath();
                                    name = pdfModel.getFilename();

                                    try {
                                        // The file is opened only to test for encryption, with
                                        // temp-file-only memory use; a load failure is treated
                                        // like encryption so the same message appears.
                                        PDDocument document = PDDocument.load(new File(filepath), MemoryUsageSetting.setupTempFileOnly());
                                        if (document.isEncrypted()) {
                                            pdfencripted = true;
                                        }
                                        document.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        pdfencripted = true;
                                    }
                                }


                                if (pdfencripted) {
                                    Toast.makeText(manipulate_pages.this, "Password protected file not acceptable..!", Toast.LENGTH_SHORT).show();
                                } else if (filepath == null || filepath.length() == 0) {
                                    selectedPdfName.setText("");
                                    textView_Visiblity();
                                } else {
                                    selectedPdfName.setText(name);
                                    textView_Visiblity();
                                }
                            }
                        }
                    });
                }
            });


            splitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // The checks run in order: a file is chosen, page numbers are entered, and
                        // the text matches the list format.
                        if (selectedPdfName.getText().length() != 0) {
                            if ((page_no_editText.getText().length() != 0)) {
                                // Example: "1,3,10" matches; "1,,3", "1, 3", "-2" and "3," do not.
                                if (page_no_editText.getText().toString().matches("^(?:[0-9]+,)*[0-9]+$")) {


                                    // Clears any leftover cancel state so the new run's loop
                                    // copies pages.
                                    isCanceled = false;
                                    ManipulateDisposable();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Enter valid string format", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(getApplicationContext(), "Please Enter Page Numbers", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Please Select Files", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing drops the pending subscription, so a run still in progress delivers no result
        // to the views of a destroyed activity.
        disposable.dispose();
    }


}
