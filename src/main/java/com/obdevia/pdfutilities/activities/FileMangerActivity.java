/*
 * Shows the PDF files listed in the device's shared media store and returns the ones the user
 * checks to the activity that started it. onCreate loads a banner, reads the multiSelection extra,
 * builds the toolbar and calls init. init checks storage access: all-files access on API 30 and
 * above, the runtime read/write permissions below that. Any path that gets access ends in
 * getAllPDf, which starts a MediaStore cursor loader. onLoadFinished refills PDFFilesList, shows
 * or hides the empty view, builds a new adapter over that list and hides the progress bar. The
 * Done menu item sends the checked items back with setResult, and the search item filters the
 * adapter.
 */
package com.obdevia.pdfutilities.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Ad_Global;
import com.obdevia.pdfutilities.Utils.AppConstants;
import com.obdevia.pdfutilities.Utils.BetterActivityResult;
import com.obdevia.pdfutilities.adapters.ChoosePDFListViewAdapter;
import com.obdevia.pdfutilities.models.PdfModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FileMangerActivity extends AppCompatActivity {
    ProgressBar pdfProgress;
    RecyclerView rvChoosePdfList;
    ConstraintLayout noDataLayout;
    /**
     * Built in a field initializer, so it exists before onCreate. The settings screens opened
     * below report back through its launch callbacks, which check access again when the user
     * returns.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    ChoosePDFListViewAdapter adapter;
    /**
     * Result of the most recent access check in init. Only true lets init go straight to the media
     * query.
     */
    public boolean permissionNotify = false;
    /**
     * From the caller's multiSelection extra, default false. It is read in onCreate before init
     * because each adapter built in setRecyclerView receives it.
     */
    public boolean isMultiSelection = false;
    /**
     * One list instance owned by the activity. onLoadFinished writes it, each new adapter is
     * handed it, and noDataView and the Done handler read its state.
     */
    List<PdfModel> PDFFilesList = new ArrayList<>();
    Context mContext;
    File homeDirectory;


    LinearLayout llAdBack;
    FrameLayout frmMainBannerView, bannerView;
    ShimmerFrameLayout frmShimmer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manger);
        mContext = this;

        llAdBack = findViewById(R.id.llAdBack);
        frmMainBannerView = findViewById(R.id.frmMainBannerView);
        frmShimmer = findViewById(R.id.frmShimmer);
        bannerView = findViewById(R.id.bannerView);

        // The banner loads on its own, and nothing in the file listing waits for it.
        Ad_Global.loadBannerAd(this, frmMainBannerView, frmShimmer, bannerView);

        isMultiSelection = getIntent().getBooleanExtra("multiSelection", false);
        setToolbar();
        init();
    }

    public void init() {
        pdfProgress = findViewById(R.id.pdfProgress);
        rvChoosePdfList = findViewById(R.id.rvChoosePdfList);
        noDataLayout = findViewById(R.id.nodata);

        // API 30 and above gates shared storage behind all-files access. Older versions use the
        // runtime read/write permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionNotify = AppConstants.checkStoragePermissionApi30(mContext);
        } else {
            permissionNotify = AppConstants.checkStoragePermissionApi19(mContext);
        }

        // On API 30 and above, an explanation dialog comes before the settings screen. Below that,
        // the system prompt opens with request code 1001, and onRequestPermissionsResult handles
        // the answer.
        if (!permissionNotify) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openDialogPermission();
            } else
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 1001);
        } else {
            getAllPDf();
        }
    }

    /**
     * Reached from every path that confirms access: init, the permission result, and each
     * settings-screen callback.
     */
    public void getAllPDf() {
        homeDirectory = Environment.getExternalStorageDirectory();
        getDirectoryList(homeDirectory);
    }

    public void getDirectoryList(File homeDirectory) {
        getPdfFiles();
    }


    /**
     * Uses loader id 1. If a loader with that id already exists, initLoader reuses it and hands
     * back its last cursor instead of running a new query, so repeated getAllPDf calls do not
     * query twice.
     */
    private void getPdfFiles() {
        LoaderManager.getInstance(this).initLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @SuppressLint("Range")
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
                // DATA supplies the path used for both the name and the file path. SIZE and
                // DATE_ADDED decide whether a row is kept.
                String[] projection = new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.DATE_ADDED,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.TITLE,
                        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};

                // The MIME types looked up for both the lowercase and uppercase extension are
                // written into the SQL text as LIKE patterns joined by OR. That is why no
                // selection arguments are passed below.
                String selection = MediaStore.Files.FileColumns.MIME_TYPE + " LIKE '%"
                        + MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf") + "%' OR "
                        + MediaStore.Files.FileColumns.MIME_TYPE + " LIKE '%"
                        + MimeTypeMap.getSingleton().getMimeTypeFromExtension("PDF") + "%' ";

                // The "external" volume covers files in shared storage, not only media
                // collections.
                Uri queryUri = MediaStore.Files.getContentUri("external");

                // Rows come newest-added first, and the list keeps that order.
                return new CursorLoader(
                        mContext,
                        queryUri,
                        projection,
                        selection,
                        null,
                        MediaStore.Files.FileColumns.DATE_ADDED + " DESC");


            }

            // Runs on the main thread each time the loader delivers, so it may touch the views
            // directly.
            @Override
            public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor cursor) {
                // The loader delivers again after a media change, so the list is rebuilt each time.
                PDFFilesList.clear();
                try {
                    // A null or closed cursor skips the loop, so the empty view is shown for an
                    // empty list.
                    if (cursor != null && !cursor.isClosed()) {
                        Log.d("TAG", "onLoadFinished: " + cursor.getCount());
                        if (cursor.moveToFirst()) {
                            // displayName and strFolderName are read once from the first row and
                            // are only used in the log line below. They are not read per row.
                            final String displayName = cursor.getString(cursor.getColumnIndexOrThrow
                                    (MediaStore.Files.FileColumns.DISPLAY_NAME));
                            // getColumnIndex returns -1 for a column the cursor lacks, unlike
                            // getColumnIndexOrThrow above.
                            int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                            int dateColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
                            int titleColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE);
                            int sizeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                            int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                            int folderColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                            String strFolderName = cursor.getString(folderColumn);

                            do {
                                PdfModel pdfModel = new PdfModel();
                                // The name is the text after the last slash of the path. For
                                // example, "/storage/emulated/0/Download/a.pdf" gives "a.pdf". A
                                // path with no slash gives lastIndexOf -1, plus 1 is 0, so the
                                // whole string is used.
                                String pdfName = cursor.getString(dataColumn).substring(cursor.getString(dataColumn).lastIndexOf("/") + 1);
                                pdfModel.setFilename(pdfName);
                                pdfModel.setFilepath(cursor.getString(dataColumn));

                                String sizeValue = cursor.getString(sizeColumn);
                                String dateValue = cursor.getString(dateColumn);
                                // A row with no size or no date is dropped without parsing.
                                if (!TextUtils.isEmpty(sizeValue) && !TextUtils.isEmpty(dateValue)) {
                                    // MediaStore stores DATE_ADDED in seconds, and the model takes
                                    // milliseconds. For example, 1000 seconds becomes 1,000,000
                                    // ms.
                                    long dateAddedMillis = Long.parseLong(dateValue) * 1000L;
                                    pdfModel.setFileDateTime(dateAddedMillis);
                                    long fileLength = Long.parseLong(sizeValue);
                                    pdfModel.setFileLength(fileLength);

                                    // Zero-length files are left out, so a PDF entry with no
                                    // content never appears.
                                    if (pdfModel.getFileLength() > 0) {
                                        Log.d("TAG", "getDatabyUri: " + displayName + "===>" + strFolderName);
                                        PDFFilesList.add(pdfModel);
                                    }

                                }

                            } while (cursor.moveToNext());
                        }
                        // The loader owns the cursor and closes it; it may deliver it again.
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric size or date ends the loop at that row. Rows already added
                    // stay, and the view updates below still run because they follow the catch.
                    e.printStackTrace();
                }

                // The order matters: the empty view reads the list size, and the new adapter is
                // built over the list that was just filled.
                noDataView();
                setRecyclerView();
                pdfProgress.setVisibility(View.GONE);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Cursor> loader) {

            }
        });


    }

    /**
     * The empty view is visible exactly when the list has no entries.
     */
    public void noDataView() {
        if (PDFFilesList.size() > 0)
            noDataLayout.setVisibility(View.GONE);
        else
            noDataLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_files_menu, menu);
        return true;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Done collects every model that adapter.getFilterList() reports as checked. A null
        // adapter, before the first load, gives an empty list.
        if (item.getItemId() == R.id.menu_Done) {
            pdfProgress.setVisibility(View.VISIBLE);

            @SuppressLint({"NewApi", "LocalSuppress"})
            List<PdfModel> list = adapter == null ? new ArrayList<>() : adapter.getFilterList().stream().filter(PdfModel::isChecked).collect(Collectors.toList());

            // With nothing checked, a toast is shown and the activity stays open.
            if (list.size() == 0) {
                AppConstants.showToast("Select 0 Items.");
                pdfProgress.setVisibility(View.GONE);
                return false;
            }
            // The launching intent is reused, so its original extras go back to the caller along
            // with "SelectedItem".
            Intent intent = getIntent();
            intent.putParcelableArrayListExtra("SelectedItem", (ArrayList<? extends Parcelable>) list);
            setResult(RESULT_OK, intent);
            pdfProgress.setVisibility(View.GONE);
            finish();
            return true;
        } else if (item.getItemId() == R.id.search) {
            // Each time the item is selected, the action view's close icon and text field are
            // restyled in black and the query listener is set again.
            SearchView searchView = (SearchView) item.getActionView();

            ImageView closeButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
            closeButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.black)));

            EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            searchEditText.setTextColor(ColorStateList.valueOf(getColor(R.color.black)));
            searchEditText.setHint("Search here");
            searchEditText.setHintTextColor(getColor(R.color.black));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text typed before the first load finishes is ignored because there is no
                    // adapter yet.
                    if (adapter == null) {
                        return false;
                    }
                    // The adapter's Filter does the matching. Returning false leaves SearchView's
                    // default handling in place.
                    adapter.getFilter().filter(newText);
                    return false;
                }
            });
            return true;
        } else {
            return false;
        }
    }


    //Permission Requests for android devices are equals or below 29
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1001 is the request code used by every requestPermissions call in this class.
        // An interrupted request answers with empty arrays and is left alone.
        if (requestCode == 1001 && grantResults.length > 1) {
            // Index 0 is WRITE and index 1 is READ, matching the order of every request in this
            // class. Both must be granted to load.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                getAllPDf();
            } else {
                // When the system says a rationale should be shown, the dialog opens with its
                // cancel button kept. Here cancel asks for the permissions again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    alertStoragePermission(PackageManager.PERMISSION_GRANTED);
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    alertStoragePermission(PackageManager.PERMISSION_DENIED);
                } else {
                    // Reached when the first permission was granted and the second was not, with
                    // no rationale. The app details screen opens, and on return access is checked
                    // again and the prompt repeats if still missing.
                    Uri uri = Uri.parse("package:" + "com.obdevia.pdfutilities");
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                    activityLauncher.launch(intent, result -> {
                        if (AppConstants.checkStoragePermissionApi19(mContext)) {
                            getAllPDf();
                        } else
                            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 1001);
                    });
                }
            }
        }
    }

    /**
     * Called after every load. Each call builds a new adapter, and the models holding the checked
     * state are also new per load, so earlier checks and any active search filter do not carry
     * over.
     */
    public void setRecyclerView() {
        rvChoosePdfList.setHasFixedSize(true);
        rvChoosePdfList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChoosePDFListViewAdapter(FileMangerActivity.this, PDFFilesList, isMultiSelection, (data, adapterPosition) -> {

        });
        rvChoosePdfList.setAdapter(adapter);
    }

    /**
     * The visible title comes from a separate TextView. The toolbar's own title is blanked so it
     * does not appear as well.
     */
    public void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView toolbarTitle = findViewById(R.id.title_text);
        toolbarTitle.setText("Select File");

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        // Enable the Up button
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Safe to call without a null check here, because the requireNonNull on the previous line
        // already confirmed the action bar exists.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_backpressed);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the back dispatcher, so any registered callbacks run. With none,
                // the activity finishes without setResult, and the caller receives
                // RESULT_CANCELED.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }


    /**
     * On API 30 and above, opens this package's all-files access screen. On return, it loads if
     * access was granted, otherwise it shows the explanation dialog again, so the loop continues
     * until access is granted or the user cancels. Below API 30, it shows the runtime prompt
     * instead.
     */
    public void showPermissionNotifyDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Uri uri = Uri.parse("package:" + "com.obdevia.pdfutilities");
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
            activityLauncher.launch(intent, result -> {
                if (AppConstants.checkStoragePermissionApi30(mContext)) {
                    getAllPDf();
                } else {
                    openDialogPermission();
                }
            });
        } else {
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 1001);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its two cards. Save leads to the
     * access request, and Cancel finishes the activity with no result set. Glide loads a raw
     * resource into the image.
     */
    private void openDialogPermission() {
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_permissions, null, false);
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(viewDialog);
        dialog.setCancelable(false);
        // A transparent window background lets the layout's own shape show. The MATCH_PARENT width
        // below has to be set after setContentView.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ImageView imgPermission = viewDialog.findViewById(R.id.imgPermission);
        CardView cardSave = viewDialog.findViewById(R.id.cardSave);
        CardView cardCancel = viewDialog.findViewById(R.id.cardCancel);

        Glide.with(FileMangerActivity.this)
                .load(R.raw.permission_switch)
                .into(imgPermission);

        cardSave.setOnClickListener(view -> {
            dialog.dismiss();
            showPermissionNotifyDialog();
        });

        cardCancel.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
    }

    /**
     * Uses the same layout as openDialogPermission, but hides the image and replaces the texts.
     * perCode only decides whether the cancel card shows. On return from settings, if access is
     * still missing, the dialog reopens with the same perCode.
     */
    private void alertStoragePermission(int perCode) {
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_permissions, null, false);
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(viewDialog);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ImageView imgPermission = viewDialog.findViewById(R.id.imgPermission);
        CardView cardSave = viewDialog.findViewById(R.id.cardSave);
        CardView cardCancel = viewDialog.findViewById(R.id.cardCancel);
        TextView textCancel = viewDialog.findViewById(R.id.txtCancel);
        TextView txtPermissionMsg = viewDialog.findViewById(R.id.txtPermissionMsg);
        TextView txtSave = viewDialog.findViewById(R.id.txtSave);

        imgPermission.setVisibility(View.GONE);
        textCancel.setText("Storage permission is required in order to provide manage and edit PDF feature, please enable permission.");
        txtPermissionMsg.setText("ok");
        txtSave.setText("Settings");

        // DENIED hides cancel, leaving Settings as the only way out. INVISIBLE keeps the card's
        // space, so the layout does not shift.
        if (perCode == PackageManager.PERMISSION_DENIED)
            cardCancel.setVisibility(View.INVISIBLE);

        // Cancel shows the system prompt again instead of closing. Its answer goes back through
        // onRequestPermissionsResult.
        cardCancel.setOnClickListener(v -> {
            dialog.dismiss();
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 1001);
        });

        cardSave.setOnClickListener(v -> {
            dialog.dismiss();
            Uri uri = Uri.parse("package:" + "com.obdevia.pdfutilities");
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            // The re-check on return uses the pre-API-30 runtime permission check, matching how
            // this dialog is reached from onRequestPermissionsResult.
            activityLauncher.launch(intent, result -> {
                if (AppConstants.checkStoragePermissionApi19(mContext)) {
                    getAllPDf();
                } else
                    alertStoragePermission(perCode);
            });
        });
    }
}
