/*
 * Lets the user browse storage for a PDF and returns its path to the caller. One list shows a
 * storage volume per entry. Tapping a volume fills a second list with that folder's visible
 * subfolders and PDF files, and tapping a subfolder refills it. The flag field records which list
 * is showing. Every back route goes through onBackPressedCall, which either returns to the volume
 * list or ends the activity with result code 3 and a "Filepath" extra holding the picked PDF path,
 * or an empty string if none was picked.
 */
package com.obdevia.pdfutilities.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Ad_Global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class select_file_click extends AppCompatActivity {
	String root;
	/**
	 * 1 while the folder list is on screen and 0 while the volume list is; onBackPressedCall reads
	 * it to choose between going back to the volumes and finishing.
	 */
	int flag = 0;
    /**
     * Set to 1 just before a volume is opened and to 0 before any folder-list entry is handled, so
     * getDir adds "../" only for folders reached from another folder.
     */
    int flaglist=0;
    /**
     * folderItems and folderPaths stay parallel: the same position holds the shown name and its
     * full path.
     */
    private List<String> folderItems = null;
	private List<String> item;

	/**
	 * Root path of each storage volume, at the same position as its label in item.
	 */
	private List<String> path;
	private List<String> folderPaths = null;
	ArrayAdapter<String> fileList;
    ArrayAdapter<String> folderAdapter;
	TextView text;
	ListView list;
    ListView folderList;
	File file;
	String filepath;
	String storage_directory;
	FrameLayout bannerView , frmMainBannerView;
	ShimmerFrameLayout frmShimmer;
	LinearLayout llAdBack;

	/**
	 * Replaces the folder list with the contents of dirPath and shows that path in the header. It
	 * keeps only non-hidden entries: directories, given a trailing "/", except the app's own
	 * folder under external storage, and files ending in ".pdf". When listFiles returns null, as
	 * for a path that is not a readable directory, a toast appears and only the "../" entry, if
	 * any, is listed.
	 */
	private void getDir(String dirPath) {
		flag = 1;
		list.setVisibility(View.GONE);

		text.setText(dirPath);
		folderItems = new ArrayList<>();
		folderPaths = new ArrayList<>();
		File f = new File(dirPath);
		File[] files = f.listFiles();
		// Entries opened from the storage list get no parent entry
		if (flaglist!=1)
        {
            folderItems.add("../");
            folderPaths.add(f.getParent());

        }
		if (files != null) {
				for (File file : files) {
					if (!file.isHidden()) {
						if (file.isDirectory()) {
							// Skip the app's own output folder
							String rootfolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+MainActivity.roootFolderName;
							if (!file.getAbsolutePath().equals(rootfolder))
							{
								folderItems.add(file.getName() + "/");
								folderPaths.add(file.getPath());
							}
						} else if (file.getName().toLowerCase().endsWith(".pdf")) {
							// The extension is matched in any casing, so ".PDF" is listed too.
							folderItems.add(file.getName());
							folderPaths.add(file.getPath());
						}
					}
				}
		} else {
			Toast.makeText(getApplicationContext(), "Folder is empty",
					Toast.LENGTH_SHORT).show();
		}
        folderList.setVisibility(View.VISIBLE);
		folderAdapter = new ArrayAdapter<>(this, R.layout.list_item_layout, R.id.list_item_tv, folderItems);
		folderList.setAdapter(folderAdapter);

	}

	/**
	 * Called from the folder list, it restores the volume list and clears the header. Otherwise it
	 * reuses the launching intent, adds filepath and finishes with result code 3.
	 */
	public void onBackPressedCall() {
		try {
			if (flag == 1) {
                folderList.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                text.setText("");
                flag = 0;
			} else {
				Intent resultIntent = getIntent();
				resultIntent.putExtra("Filepath", filepath);
				setResult(3, resultIntent);
				finish();
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdfpick_files);


        llAdBack = findViewById(R.id.llAdBack);

        frmMainBannerView = findViewById(R.id.frmMainBannerView);
        frmShimmer = findViewById(R.id.frmShimmer);
        bannerView = findViewById(R.id.bannerView);

        Ad_Global.loadBannerAd(this,frmMainBannerView, frmShimmer, bannerView);

		setToolbar("Select File to Convert");
		list = findViewById(R.id.listview);
        folderList = findViewById(R.id.listview1);
		text = findViewById(R.id.file_browser_path);
		root = Environment.getExternalStorageDirectory().getPath();
		item = new ArrayList<>();
		path = new ArrayList<>();
		item.clear();
		filepath = "";
		try {
			// Holds one directory per storage volume; an entry is null when its volume is
			// unavailable, hence the check.
			File[] paths = getExternalFilesDirs(null);
			for (File path : paths) {
				if (path != null) {
					// Cuts off the app-specific part to get the volume root, e.g.
					// "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0".
					storage_directory = path.getPath().split("/Android")[0];
					boolean removable = false;
					try {
						// If the removable check throws, the volume is labelled internal storage.
						removable = Environment.isExternalStorageRemovable(path);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (removable) {
						item.add("SD Storage");
						this.path.add(storage_directory);
					} else {
						item.add("Internal Storage");
						this.path.add(storage_directory);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		fileList = new ArrayAdapter<>(this, R.layout.list_item_layout, R.id.list_item_tv, item);
		list.setAdapter(fileList);


		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the opened folder as a volume root, so its list gets no "../" entry.
				flaglist=1;
				getDir(path.get(position));
			}
		});

		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				flaglist=0;
				// Anything but the "../" entry opens a folder or picks a file
				if (!(position == 0 && folderItems.get(0).equals("../"))
					|| path.isEmpty()) {
					file = new File(folderPaths.get(position));
					// A readable folder is opened in place; an unreadable one only shows a dialog
					// whose OK button closes it.
					if (file.isDirectory()) {
						if (file.canRead()) {
							getDir(folderPaths.get(position));
						} else {
							new AlertDialog.Builder(new ContextThemeWrapper(select_file_click.this,
								R.style.myDialog))
								.setIcon(R.mipmap.ic_launcher)
								.setTitle("[" + file.getName() + "] folder can't be read!")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).show();
						}
					} else {


						// Resetting flag makes the next call finish the activity with this path
						// instead of returning to the volume list.
						flag = 0;
						filepath = folderPaths.get(position);
						onBackPressedCall();
					}
				} else {
					// The "../" entry does not open the parent folder; it goes through the back
					// handler to the storage list.
					if (text.getText().toString().equals(path.get(0)))
						text.setText("");
					onBackPressedCall();
				}
			}
		});

		// Makes system back follow the same handling as the toolbar and the "../" entry.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				onBackPressedCall();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	/**
	 * The up button uses the same back handling and reports the event as handled.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressedCall();
		return true;
	}

	/**
	 * Shows the title in the custom title view and blanks the toolbar's own title so it is not
	 * shown twice. It also sends the navigation icon's clicks to onBackPressedCall.
	 */
	protected void setToolbar(String title) {
		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView textTitle = findViewById(R.id.title_text);
		textTitle.setText(title);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_backpressed);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressedCall();
			}
		});
	}
}
