/*
 * Locks a chosen PDF with a password, or writes an unprotected copy of a password-protected PDF,
 * depending on the "FindActivitys" extra. onCreate picks the mode, output folder and hints, then
 * wires the picker and action buttons. The picker callback stores filepath; the action button
 * checks the inputs and calls LockDisposable or UnlockDisposable. Each of those runs LockPdf or
 * UnLockPdf on an IO thread, then handles the outcome on the main thread. The worker sets
 * destination and the success flags, which the main-thread code reads later, so a job must finish
 * before its output is opened.
 */
package com.obdevia.pdfutilities.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Ad_Global;
import com.obdevia.pdfutilities.Utils.AppConstants;
import com.obdevia.pdfutilities.Utils.BetterActivityResult;
import com.obdevia.pdfutilities.Utils.Utils;
import com.obdevia.pdfutilities.Utils.adBackScreenListener;
import com.obdevia.pdfutilities.models.PdfModel;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class lock_pdf extends AppCompatActivity {
    /**
     * Created as the activity object is built, so whatever it registers exists before onCreate
     * runs; the file picker launched from onCreate returns its result through it.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    LinearLayout llAdBack;
    FrameLayout frmMainBannerView, bannerView;
    ShimmerFrameLayout frmShimmer;
    FloatingActionButton fbutton;
    /**
     * Set in onCreate to 4 in lock mode and 5 in unlock mode, then sent as the "PagerPosition"
     * extra when generated_pdf_list is opened.
     */
    int pagerPosition;
    CoordinatorLayout coordinatorLayout;
    TextView selectedPdfName;
    EditText pass, rpass;
    TextInputLayout pass_textview, rpass_textview;
    String TAG = "Lock-Unlock";
    PDDocument doc;
    String FolderName;
    /**
     * Output folder, built in onCreate as the external storage root, then
     * MainActivity.roootFolderName, then FolderName; LockPdf, UnLockPdf and the snackbar action
     * all build the output path from it.
     */
    File dir;
    String getintent;

    boolean isLock = true;
    /**
     * Absolute path of the picked PDF, set by the picker callback; it stays null until a file is
     * chosen and keeps its last value across later picks.
     */
    private String filepath;

    ProgressBar progressBar;
    Button selectFileButtton;
    LinearLayout pdfnamelayout;

    Uri fileuri, mainUri;
    /**
     * Output file name only, without folder. It is written on the worker thread by LockPdf or
     * UnLockPdf and read afterwards by the snackbar action to find the file.
     */
    String destination;

    ArrayList<Uri> uriArrayList;
    /**
     * Holds the lock and unlock subscriptions so onDestroy can dispose them together.
     */
    CompositeDisposable disposable = new CompositeDisposable();

    private void BackScreen() {
        finish();
        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", pagerPosition));
    }

    /**
     * Blocks the screen with a dialog that neither back nor an outside touch can close, so only
     * the subscriber below dismisses it after LockPdf finishes.
     */
    private void LockDisposable() {

        final Dialog dialog1 = new Dialog(this, R.style.MyAlertDialogStyle);
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog1.setContentView(R.layout.dialog1);
        dialog1.setCancelable(false);
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.show();

        // LockPdf catches every Exception and returns false, so the callable hands a value to the
        // subscriber rather than an error. The result is also stored in lockSucceeded, which the
        // subscriber reads on the main thread after observeOn delivers it.
        disposable.add(
                Observable.fromCallable(() -> lockSucceeded = LockPdf())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            // On success the dialog is closed first, then control passes to
                            // MainActivity.BackPressedAd, whose listener resets the form, shows
                            // the snackbar, opens the generated-files list and finishes this
                            // activity.
                            if (lockSucceeded) {
                                dialog1.dismiss();
                                MainActivity.BackPressedAd(this,new adBackScreenListener() {
                                    @Override
                                    public void BackScreen() {
                                        reset();
                                        textView_Visiblity();
                                        CustomSnakbar("Generated PDF File.", "VIEW FILES", coordinatorLayout);
                                        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", pagerPosition));
                                        finish();
                                    }
                                });
                            } else {
                                // Reached for any exception from loading, protecting or saving,
                                // although the message names only an already protected file.
                                dialog1.dismiss();
                                Toast.makeText(getApplicationContext(), "Password protected file not acceptable..! ", Toast.LENGTH_SHORT).show();
                            }

                        })
        );
    }

    /**
     * Same structure as LockDisposable, but here the dialog is dismissed once after both outcomes
     * instead of inside each branch.
     */
    private void UnlockDisposable() {

        final Dialog dialog1 = new Dialog(this, R.style.MyAlertDialogStyle);
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog1.setContentView(R.layout.dialog1);
        dialog1.setCancelable(false);
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.show();

        disposable.add(
                Observable.fromCallable(() -> unlockSucceeded = UnLockPdf())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            // Also true when the chosen file was not encrypted, because UnLockPdf
                            // returns true in that case without writing a file.
                            if (unlockSucceeded) {
                                MainActivity.BackPressedAd(this,new adBackScreenListener() {
                                    @Override
                                    public void BackScreen() {
                                        CustomSnakbar("Generated PDF File.", "VIEW FILES", coordinatorLayout);
                                        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", pagerPosition));
                                        finish();
                                    }
                                });
                            } else {
                                // UnLockPdf returns false only when it caught an exception, such
                                // as a wrong password while loading or a failed save; the message
                                // covers every such cause.
                                Toast.makeText(getApplicationContext(), "Password does not match", Toast.LENGTH_SHORT).show();
                            }
                            dialog1.dismiss();
                        })
        );
    }

    /**
     * Shows a long snackbar on the given view whose action opens dir plus destination as a PDF
     * through an app chooser.
     */
    public void CustomSnakbar(String message, String action, View view) {
        Snackbar snackbar = (Snackbar.make(view, message,
                Snackbar.LENGTH_LONG)
                .setAction(action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // From API 24 the file is shared as a content URI from FileProvider, since
                        // a file URI may not leave the app there. The authority string must match a
                        // provider declared for this app, or getUriForFile throws. Older versions
                        // get a plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.obdevia.pdfutilities.provider", new File(dir.getAbsolutePath() + "/" + destination)), "application/pdf");
                        } else {

                            intent.setDataAndType(Uri.fromFile(new File(dir.getAbsolutePath() + "/" + destination)), "application/pdf");
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // The chooser lists every app that can view PDFs; when none exists,
                        // startActivity throws ActivityNotFoundException, which becomes a toast.
                        Intent chooser = Intent.createChooser(intent, "Open File");
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "No app to read PDF File", Toast.LENGTH_LONG).show();
                        }
                    }
                }));
        // The default snackbar colours are replaced: dark grey background, white message, and the
        // app colour on the action button.
        View actionView = snackbar.getView();
        actionView.setBackgroundColor(Color.DKGRAY);
        ((Button) actionView.findViewById(R.id.snackbar_action)).setTextColor(getResources().getColor(R.color.alphablue));
        ((TextView) actionView.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Builds the output name from the part of filepath after the last slash; for
     * "/storage/emulated/0/Docs/report.pdf" it writes "Lock_report.pdf" into dir. Any exception,
     * including a load failure, yields false.
     */
    public boolean LockPdf() {
        try {
            destination = "Lock_" + filepath.substring((filepath.lastIndexOf("/")) + 1);
            PDDocument document = PDDocument.load(new File(filepath));
            AccessPermission ap = new AccessPermission();
            // The first field becomes the owner password and the second the user password; the
            // button handler only gets here when they are equal, so both hold the same text.
            StandardProtectionPolicy spp = new StandardProtectionPolicy(pass.getText().toString(), rpass.getText().toString(), ap);
            // A 128-bit key is requested; the default AccessPermission passed here and below is
            // what readers are granted once the user password opens the file.
            spp.setEncryptionKeyLength(128);
            spp.setPermissions(ap);
            document.protect(spp);
            document.save(new File(dir.getAbsolutePath() + "/" + destination));
            document.close();
            Utils.refreshFile(this, new File(dir.getAbsolutePath() + "/" + destination));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the file with the typed password, so a wrong password makes load throw and the method
     * return false. An encrypted file is saved as "Unlock_" plus its name in dir with all security
     * removed; an unencrypted one is closed unsaved and still reports true.
     */
    protected Boolean UnLockPdf() {
        try {
            destination = "Unlock_" + filepath.substring((filepath.lastIndexOf("/")) + 1);
            PDDocument document = PDDocument.load(new File(filepath), pass.getText().toString());
            if (document.isEncrypted()) {
                try {
                    // A failure here is only printed, so the save below still runs.
                    document.setAllSecurityToBeRemoved(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                document.save(new File(dir.getAbsolutePath() + "/" + destination));
                document.close();
                Utils.refreshFile(this, new File(dir.getAbsolutePath() + "/" + destination));
                return true;
            } else {
                document.close();
                // Called from a background thread, so the toast is posted to the UI thread
                runOnUiThread(() -> Toast.makeText(this, "Not Encrypted", Toast.LENGTH_SHORT).show());
                return true;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Written on the IO thread inside fromCallable and read in the subscriber on the main thread;
     * they keep the last job's outcome until the next job overwrites them.
     */
    boolean unlockSucceeded =false;
    boolean lockSucceeded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_lock_pdf);
            llAdBack = findViewById(R.id.llAdBack);
            frmMainBannerView = findViewById(R.id.frmMainBannerView);
            frmShimmer = findViewById(R.id.frmShimmer);
            bannerView = findViewById(R.id.bannerView);

            // Needs the four ad views found just above, so it must stay after those lookups.
            Ad_Global.loadBannerAd(this,frmMainBannerView,frmShimmer,bannerView);

            getintent = getIntent().getStringExtra("FindActivitys");

            coordinatorLayout = findViewById(R.id.main_content);
            selectFileButtton = findViewById(R.id.select_pdf);
            pass = findViewById(R.id.pass_edittext);
            rpass = findViewById(R.id.rpass_edittext);
            selectedPdfName = findViewById(R.id.name_of_pdf);
            pass_textview = findViewById(R.id.pass_edittext_input);
            rpass_textview = findViewById(R.id.rpass_edittext_input);
            fbutton = findViewById(R.id.lockButton);
            pdfnamelayout = findViewById(R.id.pdfnamelayout);

            // Only the exact value "Lock" selects lock mode; any other non-null value selects
            // unlock mode, which hides the second password field.
            if (getintent.equals("Lock")) {
                setToolbar(getString(R.string.lock_page));
                pagerPosition = 4;
                isLock = true;
                pass_textview.setHint("Password");
                rpass_textview.setHint("Repassword");
                FolderName = getString(R.string.lock_page_folder);
                rpass_textview.setVisibility(View.VISIBLE);
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.roootFolderName + "/" + FolderName);
            } else {
                setToolbar(getString(R.string.unlock_page));
                pagerPosition = 5;
                FolderName = getString(R.string.unlock_page_folder);
                isLock = false;
                pass_textview.setHint("Password of selected PDF file");
                rpass_textview.setVisibility(View.GONE);
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.roootFolderName + "/" + FolderName);
            }

            // setToolbar in either branch has already installed the toolbar as the action bar,
            // which is why getSupportActionBar is not null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // mkdir creates only the last folder, so this succeeds only when the parent folder
            // already exists.
            if (!dir.exists()) dir.mkdir();
            pdfnamelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the selected file for preview; the layout is only visible while a file
                    // name is shown.
                    AppConstants.openFile(lock_pdf.this,filepath);
                }
            });

            selectFileButtton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), FileMangerActivity.class);
                    // Asks the file manager for one file; its result comes back as a
                    // "SelectedItem" list of PdfModel.
                    intent.putExtra("multiSelection", false);
                    activityLauncher.launch(intent, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                if (result.getData() != null) {
                                    Intent data = result.getData();
                                    try {
                                        ArrayList<PdfModel> resultModel = data.getParcelableArrayListExtra("SelectedItem");
                                        String filename = "";
                                        // Keeps the last item's path and name. If the list is
                                        // empty, filename stays "" while filepath keeps its old
                                        // value, so the name is cleared and the layout hidden; if
                                        // the list is null the loop throws and the catch below
                                        // does the same.
                                        for (PdfModel model : resultModel) {
                                            filepath = model.getFilepath();
                                            filename = model.getFilename();
                                        }

                                        // A null path leaves the shown name and layout unchanged.
                                        if (filepath != null) {
                                            if (filepath.length() != 0) {
                                                selectedPdfName.setText(filename);
                                                textView_Visiblity();
                                            } else {
                                                selectedPdfName.setText("");
                                                textView_Visiblity();
                                            }
                                        }
                                    } catch (Exception e) {
                                        selectedPdfName.setText("");
                                        textView_Visiblity();
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            });

            fbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // Whether a file is selected is judged by the displayed name, which reset
                        // and failed picks clear, not by filepath.
                        if (selectedPdfName.getText().length() != 0) {

                            if (getintent.equals("Lock")) {

                                // Lock mode needs both fields filled and equal; for "abc" and
                                // "abd" only the mismatch toast is shown and nothing runs.
                                if (pass.getText().toString().length() != 0 && rpass.getText().toString().length() != 0) {

                                    if (pass.getText().toString().equals(rpass.getText().toString())) {

                                        LockDisposable();

                                    } else {

                                        Toast.makeText(getApplicationContext(), "Password must be same", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Please Enter Password for PDF", Toast.LENGTH_SHORT).show();
                                }
                            } else {

                               // Unlock mode checks only the first field, since the second is
                               // hidden in this mode.
                               if(pass.getText().toString().length()!=0)
                                {

                                    UnlockDisposable();
                                }else
                                {

                                    Toast.makeText(getApplicationContext(), "Please Enter Password for PDF", Toast.LENGTH_SHORT).show();
                                }
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "Please Select Files", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a running lock or unlock from reporting to a destroyed activity.
        disposable.dispose();
    }

    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Clears both passwords and the shown name after a successful lock; filepath keeps the old
     * path, but the empty name makes the action button ask for a file again.
     */
    public void reset() {
        pass.setText("");
        rpass.setText("");
        selectedPdfName.setText("");
        pass.setFocusable(true);
        rpass.setFocusable(false);
    }


    /**
     * Shows the title in the layout's own text view and blanks the toolbar title so it does not
     * appear twice; the navigation icon is routed to the back dispatcher like the up arrow.
     */
    protected void setToolbar(String name) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv = findViewById(R.id.title_text);
        tv.setText(name);
        toolbar.setTitle("");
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

    /**
     * Call after each change to selectedPdfName so the preview row is shown only while a name is
     * present.
     */
    public void textView_Visiblity() {
        if (selectedPdfName.getText().toString().length() != 0) {
            pdfnamelayout.setVisibility(View.VISIBLE);
        } else {
            pdfnamelayout.setVisibility(View.GONE);
        }
    }
}
