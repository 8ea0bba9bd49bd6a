/*
 * Lets the user pick one PDF, choose all pages or a comma-separated list of page numbers, pick a
 * rotation, and writes a rotated copy named "Rot_<name>.pdf" into a folder under external storage.
 * The file picker result sets filepath after refusing encrypted or unreadable files, and the radio
 * groups set selectPage and rotation_Value. The rotate button checks these inputs and calls
 * RotatePageDisposable, which shows a progress dialog and does the PDFBox work on an io thread.
 * That work reports back only through fields such as outcome, invalidpage, f1 and destination,
 * which the main-thread subscriber then reads to pick a toast, a snackbar or the jump to the
 * generated files list.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.obdevia.pdfutilities.databinding.DialogProgressBinding;
import com.obdevia.pdfutilities.models.PdfModel;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fields here are shared between the UI listeners, the background callable and the main-thread
 * subscriber, so a value set in one step is what the next step reads.
 */
public class rotate_pdf extends AppCompatActivity {

    Button selectFileButtton, cancle;
    EditText pg_no;
    TextView selectedPdfName;
    RadioGroup r_group, rotation_radiogroup;
    RadioButton all_pages, specific_page, d0, d90, d180, d270;
    FloatingActionButton rotateButton;
    RelativeLayout pageno_layout;
    Dialog mainDialog;
    PDPageContentStream contentStream;
    LinearLayout pdfnamelayout, llAdBack;
    FrameLayout bannerView, frmMainBannerView;
    TextView header, progrss;
    NumberProgressBar bnp;
    /**
     * outcome stays null on failure, becomes "notfound" when a page number is out of range and
     * "Successful" after a save. destination is also read later by the snackbar action to find the
     * output file.
     */
    String outcome, filepath, destination, FolderName;
    File dir, f1;
    PDDocument pdfBox, document;
    String TAG = "Rotate";
    /**
     * Set by the dialog's cancel button and checked once per page by the background loop. It is
     * reset on every rotate click.
     */
    boolean isCanceled = false;
    /**
     * rotation_Value holds degrees from the rotation radio group and starts at 0 when nothing is
     * chosen. n is the page count of the loaded document.
     */
    int n, i, rotation_Value = 0;
    PDPageContentStream cs;
    /**
     * 1-based page number of the last out-of-range entry found, used in the "does not contain"
     * message.
     */
    int invalidpage;
    CompositeDisposable disposable = new CompositeDisposable();
    DialogProgressBinding dialogProgressBinding;
    boolean checkedPAge = true;
    /**
     * True while the "specific pages" radio button is checked; it decides whether the page-number
     * field is validated and used.
     */
    private boolean selectPage = false;
    Uri mainUri;
    Dialog pd;
    String[] PageNoList;
    CoordinatorLayout coordinatorLayout_rotate;
    ShimmerFrameLayout frmShimmer;
    ArrayList<Uri> uriArrayList;
    /**
     * Registered in a field initializer, so it is set up during construction, before onCreate and
     * before any launch call.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher =
            BetterActivityResult.registerActivityForResult(this);

    /**
     * Closes this screen and opens the generated list on pager position 6, the same target the
     * success path uses.
     */
    private void BackScreen() {
        finish();
        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 6));
    }

    /**
     * Resets the per-run result fields, builds a dialog that only its own cancel button can close,
     * then runs the rotation off the main thread and handles the result on it.
     */
    private void RotatePageDisposable() {
        outcome = null;
        invalidpage = 0;
        checkedPAge = true;
        mainDialog = new Dialog(rotate_pdf.this, R.style.MyAlertDialogStyle);
        mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mainDialog.setContentView(R.layout.dialog);
        mainDialog.setCancelable(false);
        mainDialog.setCanceledOnTouchOutside(false);
        mainDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        header = mainDialog.findViewById(R.id.title);
        progrss = mainDialog.findViewById(R.id.progress);
        cancle = mainDialog.findViewById(R.id.cancel_button);
        bnp = mainDialog.findViewById(R.id.number_progress_bar);
        // The page field is read and split here on the main thread, before the background work
        // starts, because views must not be touched from the io thread. For example "1,3" becomes
        // ["1","3"].
        PageNoList = pg_no.getText().toString().split(",");
        mainDialog.show();
        // Cancelling sets the flag the page loop checks, so the loop stops changing pages and the
        // callable closes the document without saving.
        cancle.setOnClickListener(view -> {
            mainDialog.dismiss();
            isCanceled = true;
            finish();
        });
        disposable.add(Observable
                .fromCallable(() -> {
                    // Takes the name after the last slash and cuts it at ".pdf", matched without
                    // regard to case. "/sdcard/Docs/Report.PDF" gives "Report.PDF", index 6, so
                    // destination is "Rot_Report.pdf". A name with no ".pdf" makes substring
                    // throw, which ends in the error toast.
                    String file_name = filepath.substring(filepath.lastIndexOf("/") + 1);
                    destination = "Rot_" + file_name.substring(0, file_name.toLowerCase().indexOf(".pdf")) + ".pdf";
                    f1 = new File(dir.getAbsolutePath() + "/" + destination);
                    // An older output with the same name is deleted first, so the new save
                    // replaces it.
                    if (f1.exists()) {
                        f1.delete();
                    }
                    PDDocument document = PDDocument.load(new File(filepath));
                    n = document.getPages().getCount();
                    // The progress bar maximum is posted to the UI thread, since n is only known
                    // after loading on the io thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bnp.setMax(n);
                        }
                    });
                    ArrayList<Integer> selectedPageNo = new ArrayList<>();
                    if (selectPage) {
                        // Users type 1-based numbers, and they are stored 0-based. "2,5" becomes
                        // [1,4]. A digit run too long for an int makes parseInt throw, which leads
                        // to the error path.
                        for (String s : PageNoList) {
                            selectedPageNo.add(Integer.parseInt(s) - 1);
                        }
                    }
                    // Every index outside 0..n-1 marks the input invalid, and invalidpage keeps
                    // the last bad one in input order. With n=3 and "5,0" the indices are 4 and
                    // -1, so invalidpage ends as 0.
                    for (int i = 0; i < selectedPageNo.size(); i++) {
                        if (selectedPageNo.get(i) >= n || selectedPageNo.get(i) < 0) {
                            invalidpage = selectedPageNo.get(i) + 1;
                            checkedPAge = false;
                        }
                    }
                    // On bad input the document is closed and nothing is written.
                    if (!checkedPAge) {
                        document.close();
                        outcome = "notfound";
                    } else {
                        // Every page is visited so the progress bar advances per page even when
                        // only some pages are rotated. Duplicate numbers in the list do no harm,
                        // because contains only asks whether an index is present.
                        for (int i = 0; i < n; i++) {
                            if (!isCanceled) {
                                if (selectPage) {
                                    if (selectedPageNo.contains(i)) {
                                        PDPage page = document.getDocumentCatalog().getPages().get(i);
                                        // setRotation sets the page's rotation value instead of
                                        // adding to it. A page already at 90 stays at 90 when 90
                                        // is chosen, and choosing 0 clears any rotation.
                                        page.setRotation(rotation_Value);
                                    }
                                } else {
                                    PDPage page = document.getDocumentCatalog().getPages().get(i);
                                    page.setRotation(rotation_Value);
                                }
                                // Progress shows the 0-based index, so a 3-page file shows 0/3,
                                // 1/3 and 2/3.
                                final int finalP = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bnp.setProgress(finalP);
                                        progrss.setText(finalP + "/" + n);
                                    }
                                });
                            }
                        }
                        // A cancelled run ends here without saving.
                        if (isCanceled) {
                            document.close();
                            return false;
                        }
                        // The rotated document is written to f1, the path built from dir and
                        // destination.
                        document.save(f1.getPath());
                        document.close();
                        outcome = "Successful";
                    }
                    // The emitted boolean carries no meaning; the subscriber decides only from
                    // outcome.
                    return false;
                }).subscribeOn(Schedulers.io())
                // A failed run leaves outcome null, which the subscriber reports as an error.
                .onErrorReturnItem(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    // The dialog is dismissed first, so every branch below runs with the progress
                    // dialog gone.
                    mainDialog.dismiss();
                    if (outcome == null) {
                        // A null outcome means the callable threw, and any file already written at
                        // f1 is removed.
                        if (f1 != null && f1.exists()) {
                            f1.delete();
                        }
                        Toast.makeText(getApplicationContext(), "Error When Creating", Toast.LENGTH_SHORT).show();
                    } else if (outcome.equals("notfound")) {
                        CustomSnakbar("PDF does not contain Page No. " + invalidpage, " ", coordinatorLayout_rotate);
                    } else {
                        // On success a listener is handed to MainActivity.BackPressedAd. Its
                        // BackScreen callback shows the snackbar, clears the inputs, opens the
                        // generated list and finishes this screen.
                        MainActivity.BackPressedAd(this, new adBackScreenListener() {
                            @Override
                            public void BackScreen() {
                                if (f1 != null) {
                                    Utils.refreshFile(rotate_pdf.this, f1);
                                }
                                CustomSnakbar("Generated PDF File.", "VIEW FILES", coordinatorLayout_rotate);
                                pg_no.setText("");
                                selectedPdfName.setText("");
                                startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 6));
                                finish();
                            }
                        });
                    }
                }));
    }

    /**
     * Shows a long dark snackbar whose action opens dir/destination in a PDF viewer, whatever
     * message it is given.
     */
    public void CustomSnakbar(String message, String action, View view) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction(action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the chosen viewer read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // No-history keeps the viewer out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // From API 24 a FileProvider content URI is used, since a file URI may not leave
                // the app there. The authority string must match the provider declared for the
                // app, or getUriForFile throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(),
                            "com.obdevia.pdfutilities.provider", new File(dir.getAbsolutePath() + "/" + destination)),
                            "application/pdf");
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(dir.getAbsolutePath() + "/" + destination)),
                            "application/pdf");
                }
                // createChooser lets the user pick the viewer, and ActivityNotFoundException is
                // caught so a device without a PDF app only gets a toast.
                try {
                    startActivity(Intent.createChooser(intent, "Open File"));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "No app to read PDF File", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The snackbar's own text and action views are looked up by the Material library's ids to
        // recolour them.
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.DKGRAY);
        ((Button) snackbarView.findViewById(R.id.snackbar_action)).setTextColor(getResources().
                getColor(R.color.alphablue));
        ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * All view lookups and listener wiring sit in one try block. An exception prints its trace and
     * leaves any wiring after that point undone.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            setContentView(R.layout.activity_rotatepdfpages);
            llAdBack = findViewById(R.id.llAdBack);
            frmMainBannerView = findViewById(R.id.frmMainBannerView);
            frmShimmer = findViewById(R.id.frmShimmer);
            bannerView = findViewById(R.id.bannerView);
            pdfnamelayout = findViewById(R.id.pdfnamelayout);
            Ad_Global.loadBannerAd(this, frmMainBannerView, frmShimmer, bannerView);
            selectFileButtton = findViewById(R.id.select_pdf);
            selectedPdfName = findViewById(R.id.name_of_pdf);
            pg_no = findViewById(R.id.page_no_edittext);
            r_group = findViewById(R.id.r_group);
            all_pages = findViewById(R.id.rb1);
            specific_page = findViewById(R.id.rb2);
            rotateButton = findViewById(R.id.rotatefButton);
            pageno_layout = findViewById(R.id.page_no_layout);
            coordinatorLayout_rotate = findViewById(R.id.main_content);
            rotation_radiogroup = findViewById(R.id.rotaton_radio_group);
            d0 = findViewById(R.id.degree0);
            d90 = findViewById(R.id.degree90);
            d180 = findViewById(R.id.degree180);
            d270 = findViewById(R.id.degree270);
            setToolbar(getString(R.string.rotate_pdf));

            // Tapping the selected file's name row opens the current filepath through
            // AppConstants.openFile.
            pdfnamelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConstants.openFile(rotate_pdf.this, filepath);
                }
            });


            // Keeps selectPage and the page-number field's visibility in step with the two
            // page-scope radio buttons.
            r_group.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (specific_page.isChecked()) {
                                selectPage = true;
                                pageno_layout.setVisibility(View.VISIBLE);
                            }
                            if (all_pages.isChecked()) {
                                selectPage = false;
                                pageno_layout.setVisibility(View.GONE);
                            }

                        }
                    });

            rotation_radiogroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (d0.isChecked()) {
                                rotation_Value = 0;
                            }
                            if (d90.isChecked()) {
                                rotation_Value = 90;
                            }
                            if (d180.isChecked()) {
                                rotation_Value = 180;
                            }
                            // 270 degrees is stored as -90
                            if (d270.isChecked()) {
                                rotation_Value = -90;
                            }
                        }
                    });
            FolderName = getString(R.string.rotate_pdf_folder);
            // The output folder sits under external storage in the app's root folder name. mkdir
            // creates only the last folder level, so the parent must already exist.
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.roootFolderName + "/" + FolderName);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // Checks that a file is selected and, in specific-page mode, that the page field is
            // filled in and well formed before starting the rotation.
            rotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        isCanceled = false;
                        if (filepath != null) {
                            if (filepath.length() != 0) {
                                if (selectPage) {
                                    if (pg_no.getText().toString().length() == 0) {
                                        Toast.makeText(getApplicationContext(), "Please Enter Page Numbers", Toast.LENGTH_SHORT).show();
                                        return;
                                    } else if (!pg_no.getText().toString().matches("^(?:[0-9]+,)*[0-9]+$")) {
                                        Toast.makeText(getApplicationContext(), "Enter valid string format", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    isCanceled = false;
                                }
                                RotatePageDisposable();
                            } else {
                                Toast.makeText(getApplicationContext(), "Please Select Files", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Please Select Files", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            selectFileButtton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker is asked for a single file, and it returns its choice as a
                    // PdfModel list under "SelectedItem".
                    Intent intent = new Intent(getApplicationContext(), FileMangerActivity.class);
                    intent.putExtra("multiSelection", false);
                    activityLauncher.launch(intent, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if(result.getResultCode() == RESULT_OK && result.getData() != null){
                                ArrayList<PdfModel> responseList = result.getData().getParcelableArrayListExtra("SelectedItem");
                                boolean isProtected = false;
                                String fileName = "";
                                // Each returned model overwrites filepath and fileName, so the
                                // last one is kept unless an encrypted file ends the loop first.
                                for (PdfModel pdfModel: responseList){
                                    filepath = pdfModel.getFilepath();
                                    fileName = pdfModel.getFilename();
                                    if (filepath != null && !filepath.isEmpty()) {
                                        PDDocument document;
                                        try {
                                            // Loading with temp-file-only memory keeps this
                                            // encryption check from holding the whole file in
                                            // memory.
                                            document = PDDocument.load(new File(filepath), MemoryUsageSetting.setupTempFileOnly());
                                            if (document.isEncrypted()) {
                                                isProtected = true;
                                                document.close();
                                                break;
                                            }
                                            document.close();
                                        } catch (IOException e) {
                                            // A file that needs a password to open fails here.
                                            e.printStackTrace();
                                            isProtected = true;
                                        }
                                    }
                                }
                                // A refused file clears the name view, and textView_Visiblity then
                                // hides the name row.
                                if (isProtected) {
                                    // The refused file is not kept for the rotate step.
                                    filepath = null;
                                    selectedPdfName.setText("");
                                    textView_Visiblity();
                                    Toast.makeText(rotate_pdf.this, "Password protected file not acceptable..!", Toast.LENGTH_SHORT).show();
                                } else {
                                    selectedPdfName.setText(fileName);
                                    textView_Visiblity();
                                }


                            }


                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disposing the subscriptions stops the subscriber from touching views or starting activities
     * after the screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disposable.dispose();
    }

    /**
     * Goes through the back dispatcher, so back handling is the same for the up arrow and the
     * system back key.
     */
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * The toolbar's own title is blanked and the text is shown in a separate TextView from the
     * layout instead.
     */
    protected void setToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView textView = findViewById(R.id.title_text);
        textView.setText(title);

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
     * Shows the file-name row only while a name is displayed, and hides it when the text is empty.
     */
    public void textView_Visiblity() {
        if (selectedPdfName.getText().toString().length() != 0) {
            pdfnamelayout.setVisibility(View.VISIBLE);
        } else {
            pdfnamelayout.setVisibility(View.GONE);
        }
    }
}
