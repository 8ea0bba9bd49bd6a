/*
 * Shows the PDFs that the app's tools produced, split into seven tabs by the folder each file sits
 * in. onCreate allocates the per-tool lists and then fills them on an io thread. Above Android Q
 * it queries MediaStore; otherwise it walks the storage folder directly. Back on the main thread
 * the spinner goes away, and setpagger wraps each list in a PdfListFragment and selects the tab
 * given by the "PagerPosition" extra. System back, the toolbar arrow and up navigation all go
 * through MainActivity.BackPressedAd, with a listener whose BackScreen finishes the activity.
 */
package com.obdevia.pdfutilities.activities;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Ad_Global;
import com.obdevia.pdfutilities.Utils.adBackScreenListener;
import com.obdevia.pdfutilities.fragments.PdfListFragment;
import com.obdevia.pdfutilities.models.AllFileModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class generated_pdf_list extends AppCompatActivity {

    FrameLayout bannerView;
    RelativeLayout frame;
    FrameLayout frmMainBannerView;
    private ArrayList<AllFileModel> addWatermarkFileList;
    ViewPagerAdapter adapter;
    /**
     * Holds both scan subscriptions so that onDestroy can cancel whichever one is running.
     */
    CompositeDisposable disposable = new CompositeDisposable();
    private ArrayList<AllFileModel> deletePageFileList;
    private ArrayList<AllFileModel> extractPageFileList;
    ShimmerFrameLayout frmShimmer;
    private ArrayList<AllFileModel> lockFileList;
    private ArrayList<AllFileModel> mergeFileList;
    /**
     * Tab index to open, read from the intent extra of the same name and defaulting to 0, the
     * Merge PDF tab; setpagger applies it only after the adapter is set.
     */
    public int PagerPosition;
    /**
     * Assigned in getDatabyUri to the PDFTools folder on external storage and used there as the
     * path filter on the _data column.
     */
    String path;
    ProgressBar progressBar;
    RelativeLayout rlContainer;
    /**
     * Folder that get_directory walks on devices at Android Q or below.
     */
    File rootFolder;
    private ArrayList<AllFileModel> rotateFileList;
    private ArrayList<AllFileModel> splitFileList;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ArrayList<AllFileModel> unlockFileList;




    /**
     * Tab labels indexed by pager position. Their order matches the order in which setupViewPager
     * adds fragments, so index 0 labels the merge list and index 6 the rotate list.
     */
    String[] tabTitle = new String[]{"Merge PDF", "Split PDF", "Delete Page", "Extract Page", "Lock PDF", "Unlock PDF", "Rotate Page"};

    /**
     * Fragments backing the pager; ViewPagerAdapter keeps this same list object, so the adapter's
     * item count is its size.
     */
    List<Fragment> listFragment = new ArrayList<>();

    /**
     * Adapter that hands out fragments built in advance instead of creating them on demand.
     */
    public class ViewPagerAdapter extends FragmentStateAdapter {
        private List<Fragment> listFragment;

        public ViewPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, List<Fragment> list) {
            super(fragmentManager, lifecycle);
            this.listFragment = list;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the stored instance for the position, so asking again for a position gives
            // back the same fragment object.
            return this.listFragment.get(position);
        }

        @Override
        public int getItemCount() {
            return this.listFragment.size();
        }
    }

    /**
     * Fills the per-tool lists from MediaStore and runs on the io thread from openDisposal. Each
     * row's bucket name, the folder holding the file, is compared with the folder string resources
     * to choose a list; rows whose bucket matches none of them are dropped. Entries store a
     * content URI string, whereas get_directory stores a file path.
     */
    private void getDatabyUri() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PDFTools";
        // Builds an OR of two LIKE prefixes from the mime types MimeTypeMap returns for "pdf" and
        // "PDF". These are spliced into the SQL text, while the path is passed as a bound
        // argument.
        String mimeSelection = "mime_type LIKE '" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf") + "%' OR " + "mime_type LIKE '" + MimeTypeMap.getSingleton().getMimeTypeFromExtension("PDF") + "%' ";
        // Wrapping path in % matches any _data that contains it, so files in subfolders at any
        // depth are returned too.
        String pathPattern = "%" + path + "%";
        // Rows come back newest first, so each list keeps that order as rows are appended. Only
        // files under path are asked for.
        Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_id", MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, "bucket_id", MediaStore.Files.FileColumns.DATE_MODIFIED, "_display_name", "_size"}, "(" + mimeSelection + ") AND _data LIKE ?", new String[]{pathPattern}, "date_modified" + " DESC");
        // The count and moveToFirst checks keep the do-while from reading a row when the cursor is
        // empty.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                long size = cursor.getLong(cursor.getColumnIndex("_size"));
                // The row id is appended to the same external files collection that was queried,
                // giving a URI for that single file.
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), cursor.getLong(cursor.getColumnIndex("_id")));
                long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
                String uri = String.valueOf(contentUri);
                // Rows with no bucket name could match no folder below, and zero-byte files are
                // skipped as well.
                if (!TextUtils.isEmpty(bucketName) && size > 0) {
                    Log.d("TAG", "getDatabyUri: " + displayName + "===>" + bucketName);
                    // size / 1024 divides as longs, so the kilobyte value is whole before it widens
                    // to double; 1,572,864 bytes gives 1536 KB and then 1.50MB.
                    double sizeKb = size / 1024;
                    double sizeMb = sizeKb / 1024.0d;
                    String sizeText;
                    // Over 1 MB shows two decimals in MB, otherwise whole KB; for example 512,000
                    // bytes gives 500 KB and 0.49 MB, so it shows "500KB".
                    if (sizeMb > 1.0d) {
                        sizeText = new DecimalFormat("0.00").format(sizeMb).concat("MB");
                    } else {
                        sizeText = new DecimalFormat("0").format(Math.round(sizeKb)).concat("KB");
                    }

                    // DATE_MODIFIED is in seconds and SimpleDateFormat treats a number as
                    // milliseconds, hence the * 1000. The else-if chain puts a row in at most one
                    // list.
                    if (bucketName.equals(getString(R.string.merge_pdf_folder))) {
                        mergeFileList.add(new  AllFileModel(displayName, simpleDateFormat.format(dateModified * 1000), sizeText, uri));

                    } else if (bucketName.equals(getString(R.string.split_pdf_folder))) {
                        splitFileList.add(new AllFileModel(displayName, simpleDateFormat.format(dateModified * 1000), sizeText, uri));

                    } else if (bucketName.equals(getString(R.string.delete_page_folder))) {
                        deletePageFileList.add(new AllFileModel(displayName, simpleDateFormat.format(dateModified * 1000), sizeText, uri));

                    } else if (bucketName.equals(getString(R.string.extract_page_folder))) {
                        extractPageFileList.add(new AllFileModel(displayName, simpleDateFormat.format(dateModified * 1000), sizeText, uri));

                    } else if (bucketName.equals(getString(R.string.lock_page_folder))) {
                        lockFileList.add(new AllFileModel(displayName, simpleDateFormat.format(dateModified * 1000), sizeText, uri));

                    } else if (bucketName.equals(getString(R.string.unlock_page_folder))) {
                        unlockFileList.add(new AllFileModel(displayName, simpleDateFormat.format(dateModified * 1000), sizeText, uri));

                    } else if (bucketName.equals(getString(R.string.rotate_pdf_folder))) {
                        rotateFileList.add(new AllFileModel(displayName, simpleDateFormat.format(dateModified * 1000), sizeText, uri));

                    } else if (bucketName.equals(getString(R.string.add_watermark_folder))) {
                        addWatermarkFileList.add(new AllFileModel(displayName, simpleDateFormat.format(dateModified * 1000), sizeText, uri));

                    }
                }
            } while (cursor.moveToNext());
        }
        // Closes the cursor whether or not any rows were read.
        if (cursor != null) {
            cursor.close();
        }
    }

    private void getDirectoryAbove29() {
    }

    /**
     * Walks folderPath depth-first and files each PDF by its immediate parent folder name. Each folder's
     * entries are sorted newest first, and a subfolder's files are added at the point the walk
     * reaches it.
     */
    private boolean get_directory(String folderPath) {
        // listFiles returns null when the path can't be listed as a directory; that case skips to
        // the toast and returns false.
        File[] listFiles = new File(folderPath).listFiles();
        if (listFiles != null) {
            // A directory that can be listed but is empty returns true with no toast and adds
            // nothing.
            if (listFiles.length != 0) {
                // newest first
                Arrays.sort(listFiles, new Comparator<File>() {
                    public int compare(File file, File other) {
                        // Returns -1 when file is newer, which sorts descending by lastModified.
                        // Arrays.sort on objects is stable, so equal times keep their listing
                        // order.
                        if (file.lastModified() > other.lastModified()) {
                            return -1;
                        }
                        if (file.lastModified() < other.lastModified()) {
                            return 1;
                        }
                        return 0;
                    }
                });
                for (File file : listFiles) {
                    // Hidden entries are skipped, folders and files alike.
                    if (!file.isHidden()) {
                        if (file.isDirectory()) {
                            // The result of the recursive call is ignored: a subfolder that can't
                            // be listed shows the toast, but the walk carries on with its
                            // siblings.
                            get_directory(file.getAbsolutePath());
                        } else if (file.getName().endsWith(".pdf") || file.getName().endsWith(".PDF")) {
                            // Unlike getDatabyUri, the kilobyte value keeps its fraction before
                            // rounding; 1,536 bytes gives 1.5 KB, which Math.round shows as "2KB".
                            double sizeKb = file.length() / 1024.0d;
                            double sizeMb = sizeKb / 1024.0d;
                            String sizeText;
                            if (sizeMb > 1.0d) {
                                sizeText = new DecimalFormat("0.00").format(sizeMb).concat("MB");
                            } else {
                                sizeText = new DecimalFormat("0").format(Math.round(sizeKb)).concat("KB");
                            }
                            // lastModified is already in milliseconds, so no scaling is applied
                            // here.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

                            // Only the immediate parent folder's name is checked, so PDFs in any
                            // other folder of the tree are walked past but not listed.
                            if (file.getParentFile().getName().equals(getString(R.string.merge_pdf_folder))) {
                                mergeFileList.add(new  AllFileModel(file.getName(), simpleDateFormat.format(file.lastModified()), sizeText, file.getAbsolutePath()));
                            }
                            if (file.getParentFile().getName().equals(getString(R.string.split_pdf_folder))) {
                                splitFileList.add(new  AllFileModel(file.getName(), simpleDateFormat.format(file.lastModified()), sizeText, file.getAbsolutePath()));
                            }
                            if (file.getParentFile().getName().equals(getString(R.string.delete_page_folder))) {
                                deletePageFileList.add(new AllFileModel(file.getName(), simpleDateFormat.format(file.lastModified()), sizeText, file.getAbsolutePath()));
                            }
                            if (file.getParentFile().getName().equals(getString(R.string.extract_page_folder))) {
                                extractPageFileList.add(new  AllFileModel(file.getName(), simpleDateFormat.format(file.lastModified()), sizeText, file.getAbsolutePath()));
                            }
                            if (file.getParentFile().getName().equals(getString(R.string.lock_page_folder))) {
                                lockFileList.add(new  AllFileModel(file.getName(), simpleDateFormat.format(file.lastModified()), sizeText, file.getAbsolutePath()));
                            }
                            if (file.getParentFile().getName().equals(getString(R.string.unlock_page_folder))) {
                                unlockFileList.add(new AllFileModel(file.getName(), simpleDateFormat.format(file.lastModified()), sizeText, file.getAbsolutePath()));
                            }
                            if (file.getParentFile().getName().equals(getString(R.string.rotate_pdf_folder))) {
                                rotateFileList.add(new  AllFileModel(file.getName(), simpleDateFormat.format(file.lastModified()), sizeText, file.getAbsolutePath()));
                            }
                            if (file.getParentFile().getName().equals(getString(R.string.add_watermark_folder))) {
                                addWatermarkFileList.add(new AllFileModel(file.getName(), simpleDateFormat.format(file.lastModified()), sizeText, file.getAbsolutePath()));
                            }
                        }
                    }
                }
            }
            // The caller in onCreate ignores this result.
            return true;
        }
        // The walk runs on the io thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), "Folder is empty", Toast.LENGTH_SHORT).show();
            }
        });
        return false;
    }

    /**
     * Re-enables the whole tree under rlContainer that showProgressBar disabled.
     */
    private void hideProgressBar() {
        setViewInteract(rlContainer, true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Scan path for devices above Android Q.
     */
    private void openDisposal() {
        showProgressBar();
        // Observable.fromCallable may not emit null in RxJava 2, so the callable returns a
        // placeholder false that the subscriber ignores; the lists are filled as a side effect on
        // the io thread. A failed read shows what was filled, as an empty result would.
        disposable.add(Observable.fromCallable(() -> {
            getDatabyUri();
            return false;
        }).subscribeOn(Schedulers.io()).onErrorReturnItem(false).observeOn(AndroidSchedulers.mainThread()).subscribe(booleanResult -> {
            // Runs on the main thread only after getDatabyUri has returned, so the fragments
            // receive fully filled lists.
            hideProgressBar();
            setpagger();
        }));
    }

    /**
     * Sets enabled on the view and on every descendant recursively, because enabling or disabling
     * a ViewGroup does not change its children.
     */
    private void setViewInteract(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setViewInteract(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    /**
     * Must run before either scan starts, since both scans append to these lists without null
     * checks; onCreate calls it right after setToolbar.
     */
    private void setupArrayList() {
        mergeFileList = new ArrayList<>();
        splitFileList = new ArrayList<>();
        deletePageFileList = new ArrayList<>();
        extractPageFileList = new ArrayList<>();
        lockFileList = new ArrayList<>();
        unlockFileList = new ArrayList<>();
        rotateFileList = new ArrayList<>();
        addWatermarkFileList = new ArrayList<>();
    }

    /**
     * Wraps the lists in tab order and attaches the adapter and the tab mediator. Any exception is
     * printed and swallowed, leaving the pager however far setup got.
     */
    private void setupViewPager(ViewPager2 viewPager2) {
        try {
            listFragment.add(new PdfListFragment(mergeFileList));
            listFragment.add(new PdfListFragment(splitFileList));
            listFragment.add(new PdfListFragment(deletePageFileList));
            listFragment.add(new PdfListFragment(extractPageFileList));
            listFragment.add(new PdfListFragment(lockFileList));
            listFragment.add(new PdfListFragment(unlockFileList));
            listFragment.add(new PdfListFragment(rotateFileList));
            adapter = new ViewPagerAdapter(getSupportFragmentManager(), getLifecycle(), listFragment);
            viewPager2.setAdapter(adapter);
            // The mediator creates one tab per adapter item and labels tab i with tabTitle[i]. It
            // has to be attached before the loop below, which walks the tabs it created.
            new TabLayoutMediator(tabLayout, viewPager2, (tab, i) -> tab.setText(tabTitle[i])).attach();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                public void onTabReselected(TabLayout.Tab tab) {
                }

                public void onTabSelected(TabLayout.Tab tab) {
                    tab.getPosition();
                }

                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                // Inflated with a null parent, so layout params on custom_tab's root are not
                // applied. The cast requires that root to be a TextView; otherwise the exception
                // is caught by the catch below.
                TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                tabLayout.getTabAt(i).setCustomView(textView);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Disables the container's whole view tree while the spinner shows; hideProgressBar reverses
     * it.
     */
    private void showProgressBar() {
        setViewInteract(rlContainer, false);
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Shared back handler. Finishing happens only when BackPressedAd calls the listener's
     * BackScreen.
     */
    public void onBackPressedCall() {
        MainActivity.BackPressedAd(this, new adBackScreenListener() {
            @Override
            public void BackScreen() {
                finish();
            }
        });
    }


    /**
     * Order matters here: setToolbar needs the content view, the lists must exist before the scan,
     * and the views must be looked up before openDisposal calls showProgressBar, which uses
     * rlContainer and progressBar.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            setContentView(R.layout.activity_generated_pdf);
            setToolbar("Generated PDF Files");
            setupArrayList();
            PagerPosition = getIntent().getIntExtra("PagerPosition", 0);

            Splash_Activity.isRated = true;
            progressBar =  findViewById(R.id.pb_file_pick);
            viewPager =  findViewById(R.id.viewpager);
            tabLayout =  findViewById(R.id.tabs);
            rlContainer =  findViewById(R.id.rlCOntainer);
            frame =  findViewById(R.id.frame);
            frmMainBannerView = findViewById(R.id.frmMainBannerView);
            frmShimmer = findViewById(R.id.frmShimmer);
            bannerView = findViewById(R.id.bannerView);
            // Built from MainActivity.roootFolderName, and read only by the branch for Android Q
            // and below.
            rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ MainActivity.roootFolderName);
            viewPager.setVisibility(View.VISIBLE);
            frame.setVisibility(View.GONE);

            Ad_Global.loadBannerAd(this, frmMainBannerView, frmShimmer, bannerView);

            // Build.VERSION_CODES.Q is API 29, so API 30 and above use the MediaStore query and
            // older versions walk the file tree.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                openDisposal();
            } else {
                // This branch shows the spinner without disabling rlContainer, unlike
                // openDisposal.
                progressBar.setVisibility(View.VISIBLE);
                // Same placeholder-false pattern as openDisposal; get_directory's boolean result
                // is discarded.
                disposable.add(Observable.fromCallable(() -> {
                    get_directory(rootFolder.getPath());
                    return false;
                }).subscribeOn(Schedulers.io()).onErrorReturnItem(false).observeOn(AndroidSchedulers.mainThread()).subscribe(booleanResult -> {
                    progressBar.setVisibility(View.GONE);
                    setpagger();
                }));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registered outside the try, so back handling still works if setup above threw.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCall();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a scan still running from building the pager on a finished screen.
        disposable.dispose();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation starts the same flow as system back; the returned value comes from the
        // superclass.
        onBackPressedCall();
        return super.onSupportNavigateUp();
    }

    protected void setToolbar(String title) {
        Toolbar toolbar =  findViewById(R.id.toolbar);
        TextView title_text =  findViewById(R.id.title_text);
        title_text.setText(title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_backpressed);
        // Taps on the toolbar's navigation icon go straight to onBackPressedCall.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressedCall();
            }
        });
    }

    /**
     * Called from a scan's subscriber. The pager has no items until setupViewPager sets the
     * adapter, so the tab selection must come after it.
     */
    public void setpagger() {
        setupViewPager(viewPager);
        viewPager.setCurrentItem(PagerPosition);
    }
}
