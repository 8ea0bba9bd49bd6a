/*
 * Splits one PDF into two new files: the pages the user names go into one file, and all remaining
 * pages go into the other. The user picks a file through a file-manager screen, which rejects
 * encrypted or unreadable PDFs. The user then types either a comma list of page numbers or a
 * single range, and a radio group sets split_type to say which. The split button checks the input
 * and calls SplitPdfObservable, which copies pages on an io thread while a progress dialog updates
 * on the main thread. The result comes back through shared fields (outcome, invalidpage,
 * firstFile, secondFile), and the main thread reads them to choose a message or move on to the
 * generated-file list.
 */
package com.obdevia.pdfutilities.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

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
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

public class split_pdf extends AppCompatActivity {
    LinearLayout pdfnamelayout;
    Button selectFileButtton;
    RadioButton pageNumbersRadio, rangeRadio;
    RadioGroup radioGroup;
    FloatingActionButton splitButton;


    EditText page_no_editText;
    TextView selectedPdfName,hint_tv;
    private TextView progrss;
    /**
     * Each Progress created with a value would publish it on the UI thread; nothing here emits
     * into this subject.
     */
    Subject<Progress> mObservable = PublishSubject.create();
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    ArrayList<Uri> uriArrayList;
    // URI of the file
    Uri uri;
    CoordinatorLayout coordinatorLayout;
    ArrayList<Integer> selectpages;
    LinearLayout llAdBack;
    String TAG = "Split pdf";
    FrameLayout frmMainBannerView,bannerView;
    ShimmerFrameLayout frmShimmer;

    /**
     * True means the input is a comma list of page numbers, and false means a "start-end" range.
     * The radio listener switches it and the split code reads it.
     */
    boolean  split_type = true;
    private Timer timer;

    Dialog mainDialog;

    private NumberProgressBar bnp;
    private Button cancle;
    DialogProgressBinding dialogProgressBinding;

    /**
     * Constructing a Progress posts its value to the progress binding's seek bar and counter label
     * on the UI thread, so it can be created from a background thread.
     */
    public class Progress{
        public Progress(int value){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("runOnUiThread", String.valueOf(value));
                    dialogProgressBinding.rangeSeekBar.setProgress(value);
                    dialogProgressBinding.minProgress.setText(value + "");

                }
            });
        }
    }
    /**
     * Output folder for both split files, built once in onCreate under the app's root folder.
     */
    File dir;
    File firstFile, secondFile;
    Dialog pd;
    /**
     * Page count of the source PDF, set on the io thread once the file loads.
     */
    int n;
    String filename,filename2;
    String filepath;
    String FolderName;
    PDDocument firstDocument, document, secondDocument;
    CompositeDisposable disposable = new CompositeDisposable();

    int i;
    /**
     * Raw pieces of the user's input: every number of a comma list, or the start and end of a
     * range.
     */
    String[] PageNoList;
    /**
     * Cleared to false by the background check when any chosen page lies past the end of the
     * document.
     */
    boolean checkedPAge = true;
    /**
     * One-based page number reported to the user. When several numbers are out of range, the last
     * one in input order is kept.
     */
    int invalidpage;
    /**
     * Carries the result from the io thread to the subscriber. It is reset to null before each
     * run, so a run that ends without setting it is reported as an error.
     */
    String outcome;


    private TextView header;
    private boolean isCanceled = false;


    /**
     * Closes this screen and opens the generated-file list on its second tab (pager position 1).
     */
    private void BackScreen() {
        finish();
        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_split_pdf);


            llAdBack = findViewById(R.id.llAdBack);
            frmMainBannerView = findViewById(R.id.frmMainBannerView);
            frmShimmer = findViewById(R.id.frmShimmer);
            bannerView = findViewById(R.id.bannerView);

            Ad_Global.loadBannerAd(this, frmMainBannerView, frmShimmer, bannerView);

            // mkdir creates only the last folder in the path, so this relies on the app's root
            // folder already being present.
            FolderName = getString(R.string.split_pdf_folder);
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.roootFolderName + "/" + FolderName);
            if (!dir.exists()) {
                dir.mkdir();
            }

            coordinatorLayout = findViewById(R.id.main_content);
            pdfnamelayout = findViewById(R.id.pdfnamelayout);
            selectFileButtton = findViewById(R.id.select_pdf);
            pageNumbersRadio = findViewById(R.id.rb1);
            rangeRadio = findViewById(R.id.rb2);
            radioGroup = findViewById(R.id.radio_group);

            page_no_editText = findViewById(R.id.page_no_edittext);
            selectedPdfName = findViewById(R.id.name_of_pdf);
            hint_tv = findViewById(R.id.hint_tv);
            splitButton = findViewById(R.id.splitButton);

            setToolbar(getString(R.string.split_pdf));

            // Tapping the chosen file's name row opens the file at filepath.
            pdfnamelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppConstants.openFile(split_pdf.this, filepath);
                }
            });
            selectFileButtton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), FileMangerActivity.class);
                    intent.putExtra("multiSelection", false);

                    // The picker runs with multi-selection off. The loop still covers the whole
                    // returned list, so filepath and filename end up holding the last item.
                    activityLauncher.launch(intent, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (result.getResultCode() == RESULT_OK) {
                                if (result.getData() != null) {

                                    String filename = "";
                                    boolean isPasswordFile = false;

                                    ArrayList<PdfModel> list = result.getData().getParcelableArrayListExtra("SelectedItem");
                                    for (PdfModel model : list) {

                                        filepath = model.getFilepath();
                                        filename = model.getFilename();
                                        try {
                                            // The file is opened with temp-file-only memory
                                            // settings just to check for encryption, then closed
                                            // at once. A load failure counts the same as a
                                            // password, so damaged files are rejected too.
                                            PDDocument document = PDDocument.load(new File(filepath), MemoryUsageSetting.setupTempFileOnly());
                                            if (document.isEncrypted()) {
                                                isPasswordFile = true;
                                            }
                                            document.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            isPasswordFile = true;
                                        }

                                    }

                                    if (isPasswordFile) {
                                        Toast.makeText(split_pdf.this, "Password protected file not acceptable..!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The shown name doubles as the "file chosen" flag: the
                                        // split button checks selectedPdfName's text, not
                                        // filepath.
                                        if (filepath != null && filepath.length() != 0) {
                                            selectedPdfName.setText(filename);
                                            textView_Visiblity();
                                        } else {
                                            selectedPdfName.setText("");
                                            textView_Visiblity();
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            });
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if(pageNumbersRadio.isChecked()){
                        split_type = true;
                        // Only the hint text and split_type change here. The entered text is kept
                        // and is checked against the new mode's pattern when Split is pressed.
                        hint_tv
                                .setText("*Insert commas for multiple numbers(e.g 4,8,12).Each file will start from these page numbers"); }
                    if (rangeRadio.isChecked()){
                        split_type = false;
                        hint_tv
                                .setText("*Insert range(e.g 4-12).Each file will start from these range"); }
                }
            });
            // Button handler
            splitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Checks run in order: a file is chosen, some text is entered, the text
                        // matches the mode's pattern, then the split starts.
                        if (selectedPdfName.getText().length() != 0) {
                            if (page_no_editText.getText().length() != 0) {
                                String pageNumberRegex;
                                if (split_type){
                                    // Digits separated by single commas with no spaces, e.g.
                                    // "4,8,12". A range needs exactly two numbers joined by one
                                    // hyphen, e.g. "4-12".
                                    pageNumberRegex = "^(?:[0-9]+,)*[0-9]+$";
                                }
                                else {
                                    pageNumberRegex = "^[0-9]+-[0-9]+$";
                                }

                                if (page_no_editText.getText().toString().matches(pageNumberRegex)){
                                    // The flag is cleared before each new run so that a cancel
                                    // from an earlier run does not stop this one.
                                    isCanceled =false;
                                    if (!split_type) {
                                        String[] ranges = page_no_editText.getText().toString().split("-");
                                        if (ranges.length > 1) {
                                            SplitPdfObservable();
                                        } else {
                                            page_no_editText.setError("Enter valid range");
                                        }
                                    }
                                    else {
                                        SplitPdfObservable();
                                    }
                                }
                                else{
                                    Log.d("split",(page_no_editText.getText().toString().matches(pageNumberRegex))+" "+page_no_editText.getText());
                                    Toast.makeText(getApplicationContext(), "Enter valid string format", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "Please Enter Page Numbers", Toast.LENGTH_SHORT).show();}
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Please Select Files", Toast.LENGTH_SHORT).show();}

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Resets the result fields, shows a progress dialog that cannot be dismissed, and splits the
     * input text into PageNoList. It then runs the copy on an io thread and reports on the main
     * thread. Only the dialog's cancel button stops a run: it sets isCanceled, which the page loop
     * checks before each page, and it closes the activity.
     */
    private void SplitPdfObservable() {
        outcome=null;
        invalidpage = 0;
        checkedPAge = true;

        mainDialog = new Dialog(split_pdf.this, R.style.MyAlertDialogStyle);
        mainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mainDialog.setContentView(R.layout.dialog);
        // With both cancel paths off, back presses and outside taps leave the dialog up, so the
        // cancel button is the only way out.
        mainDialog.setCancelable(false);
        mainDialog.setCanceledOnTouchOutside(false);
        mainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView header = mainDialog.findViewById(R.id.title);
        TextView progrss = mainDialog.findViewById(R.id.progress);
        Button cancle = mainDialog.findViewById(R.id.cancel_button);
        NumberProgressBar bnp = mainDialog.findViewById(R.id.number_progress_bar);

        if (split_type){
            // This logs PageNoList before it is reassigned, so it shows the previous run's array,
            // or null on the first run.
            Log.i(TAG, "onPreExecute: "+PageNoList);
            PageNoList = page_no_editText.getText().toString().split(",");
        }else {
            Log.i(TAG, "onPreExecute: 1"+PageNoList);
            PageNoList = page_no_editText.getText().toString().split("-");
        }

        Log.i(TAG, "onPreExecute: 2"+Arrays.toString(PageNoList));

        mainDialog.show();
        cancle.setOnClickListener( v -> {
            mainDialog.dismiss();
            isCanceled = true;
            finish();
        });

        // The split runs on an io thread, and the result is delivered on the main thread. The
        // Boolean it returns is ignored. The outcome travels in the outcome field instead:
        // "Nopages", "notfound" or "Successful", and null is treated as an error.
        disposable.add(Observable.fromCallable(()->{
            PDDocument document = PDDocument.load(new File(filepath));

            n = document.getPages().getCount();
            // The bar's maximum is the page count. The loop below reports zero-based indexes, so
            // with 15 pages the last update is 14.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bnp.setMax(n);
                }
            });

            selectpages = new ArrayList<>();

            // A document of zero or one page cannot be split into two parts, so the run stops
            // early with "Nopages".
            if (n <= 1){
                outcome = "Nopages";
                document.close();
                return false;
            }
            Log.i(TAG, "doInBackground: "+PageNoList);


            if (split_type){
                //Split Paged Listing
                for (String number : PageNoList) {
                    // Input page numbers are one-based and stored as zero-based indexes. With
                    // "4,8,12" the list becomes [3, 7, 11].
                    selectpages.add(Integer.parseInt(number) - 1);
                }
            }
            else{
                // Split Range Listing
                for (int i=Integer.parseInt(PageNoList[0]);i<=Integer.parseInt(PageNoList[1]);i++){
                    selectpages.add(i-1);
                }
            }

            // Selected indexes are zero-based, so any index from n upwards is past the last page
            for (int i=0;i<selectpages.size();i++) {
                if (selectpages.get(i) >= n) {
                    invalidpage=(selectpages.get(i) + 1);
                    checkedPAge=false;
                }
            }

            if (checkedPAge) {
                // Output names come from the source file name up to its first ".pdf", in any
                // letter case. "report.pdf" gives report-1.pdf for the chosen pages and
                // report-2.pdf for the rest, both in dir. A name without ".pdf" throws here, and
                // the run ends as an error.
                filename = filepath.substring(filepath.lastIndexOf("/")+1);
                String firstName = filename.substring(0,filename.toLowerCase().indexOf(".pdf"))+"-1.pdf";
               firstFile = new File(dir.getAbsolutePath() + "/" + firstName);
                String secondName = filename.substring(0,filename.toLowerCase().indexOf(".pdf"))+"-2.pdf";
               secondFile = new File(dir.getAbsolutePath() + "/" + secondName);
                PDDocument firstDocument = new PDDocument();
                PDDocument secondDocument = new PDDocument();
                // Pages keep their source order. With 15 pages and "4,8,12", pages 4, 8 and 12 go
                // to the first file and the other twelve go to the second.
                for (int i=0;i<n;i++){
                    if (!isCanceled) {
                        PDPage page = document.getPage(i);
                        COSDictionary cosDictionary = page.getCOSObject();
                        // The new page is built from a copy of the source page's dictionary with
                        // the annotations entry removed. The copies carry no annotations, and the
                        // source page is left unchanged.
                        COSDictionary newcosDictionary = new COSDictionary(cosDictionary);
                        newcosDictionary.removeItem(COSName.ANNOTS);

                        PDPage newPage = new PDPage(newcosDictionary);
                        if (selectpages.contains(i)) {
                            firstDocument.addPage(newPage);
                        } else {
                            secondDocument.addPage(newPage);
                        }
                        int finalI = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bnp.setProgress(finalI);
                            }
                        });

                    }
                        else {
                            // Cancelling resets the flag, deletes any output files already on
                            // disk, and ends the run without saving.
                            isCanceled = false;
                            if (firstFile.exists()) {
                                firstFile.delete();
                            }
                            if (secondFile.exists()) {
                                secondFile.delete();
                            }
                            document.close();
                            firstDocument.close();
                            secondDocument.close();
                        return false;
                    }
                }

                // Files are written only after every page is placed, so a run cancelled partway
                // saves nothing from this run.
                secondDocument.save(secondFile.getPath());
                firstDocument.save(firstFile.getPath());

                // The source and both new documents are closed on every path that leaves this
                // block, including cancel and "notfound".
                document.close();
                firstDocument.close();
                secondDocument.close();
                outcome = "Successful";
            }
            else {
                document.close();
                outcome = "notfound";
            }

            return false;
        }).subscribeOn(Schedulers.io())
                // A failed run leaves outcome null, which the subscriber reports as an error.
                .onErrorReturnItem(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The Boolean result is ignored; every decision below is read from outcome and
                    // the file fields.
                    mainDialog.dismiss();
                    if (outcome == null){

                        if (firstFile!=null && firstFile.exists()){
                            firstFile.delete();
                        }
                        if (secondFile!=null && secondFile.exists()){
                            secondFile.delete();
                        }
                        Toast.makeText(getApplicationContext(), "Error When Creating" , Toast.LENGTH_SHORT).show();
                    }
                    else if(outcome.equals("Nopages")){
                        // The action label is a single space, but its tap handler still leads to
                        // the generated-file list like any other action.
                        CustomSnakbar("PDF File must contain more than 1 pages.", " ",coordinatorLayout);
                  }
                    else if (outcome.equals("notfound")){
                        CustomSnakbar("PDF does not contain Page No. "+invalidpage, " ",coordinatorLayout);
                    }
                    else {

                    // On success the files are only handed to the refresh helper after the
                    // back-screen ad callback, which then clears the form and opens the list.
                    MainActivity.BackPressedAd(split_pdf.this, new adBackScreenListener() {
                        @Override
                        public void BackScreen() {
                            if (firstFile != null) {
                                Utils.refreshFile(split_pdf.this, firstFile);
                            }
                            if (secondFile != null) {
                                Utils.refreshFile(split_pdf.this, secondFile);
                            }
                            CustomSnakbar("Generated PDF", "OPEN FILE",coordinatorLayout);
                            page_no_editText.setText("");
                            selectedPdfName.setText("");
                            textView_Visiblity();

                            // The generated-file list opens on pager position 1, the same tab that
                            // BackScreen and the snackbar action use.
                            startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 1));
                            finish();
                        }
                    });
                }

                }));
    }

    /**
     * Shows a long dark snackbar on the given view. Its action, whatever the label, runs the
     * back-screen ad and then opens the generated-file list and closes this screen.
     */
    public void CustomSnakbar(String msg, String actionname, View view) {
        Snackbar snackbar = Snackbar
                .make(view, msg, Snackbar.LENGTH_LONG).setAction(actionname, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.BackPressedAd(split_pdf.this, new adBackScreenListener() {
                    @Override
                    public void BackScreen() {
                        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 1));
                        finish();
                    }
                });

            }
        });

        snackbar.getView().setBackgroundColor(Color.DKGRAY);
        Button actionButton = snackbar.getView().findViewById(R.id.snackbar_action);
        // The action button and message text are found by the Material snackbar's own view ids and
        // recoloured for the grey background.
        actionButton.setTextColor(getResources().getColor(R.color.alphablue));
        TextView messageText = snackbar.getView().findViewById(R.id.snackbar_text);
        messageText.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Disposing here drops any pending split result, so the subscriber does not touch this
        // activity's views after it is destroyed.
        disposable.dispose();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the back dispatcher, so it follows the same path as a
        // hardware back press.
        getOnBackPressedDispatcher().onBackPressed();

        return super.onSupportNavigateUp();
    }




    protected void setToolbar(String title) {

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own title is blanked and the text goes into the layout's title_text view
        // instead.
        toolbar.setTitle("");
        TextView txttitle = findViewById(R.id.title_text);
        txttitle.setText(title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_backpressed);

        // The toolbar's up arrow also goes through the back dispatcher.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getOnBackPressedDispatcher().onBackPressed();

            }
        });

    }

    /**
     * Shows the file-name row only while a name is displayed. Callers run it after each change to
     * selectedPdfName.
     */
    public void textView_Visiblity() {
        if (selectedPdfName.getText().toString().length() != 0) {
            pdfnamelayout.setVisibility(View.VISIBLE);

        } else {
            pdfnamelayout.setVisibility(View.GONE);

        }
    }


}
