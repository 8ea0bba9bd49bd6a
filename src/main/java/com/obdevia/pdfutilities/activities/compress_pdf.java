/*
 * Lets the user pick a PDF through select_file_click and shows the chosen path, after preparing a
 * CompressPDFs folder under the app's root folder on external storage. The pick result returns in
 * onActivityResult under Utils.select_file_request_code, with the path in the Filepath extra, and
 * textView_Visiblity shows or hides the name and its divider view to match. The compress button
 * toasts when no file has been chosen. CustomSnakbar builds a styled snackbar whose action opens
 * dir/destination through the app's FileProvider.
 */
package com.obdevia.pdfutilities.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Utils;

import java.io.File;

public class compress_pdf extends AppCompatActivity {


    /**
     * Subfolder name appended to MainActivity.roootFolderName when building dir.
     */
    String FolderName = "CompressPDFs";

    Button selectFileButtton;
    TextView pdf_name;
    TextView view;
    FloatingActionButton compressButton;
    ProgressDialog pd;
    File dir;
    String filepath;
    CoordinatorLayout coordinatorLayout;
    private boolean isCanceled = false;
    /**
     * File name under dir that the snackbar action opens; it has to be set before the action is
     * tapped.
     */
    String destination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while binding views or creating the folder is only logged; the back callback
        // below is registered in either case.
        try{
        setContentView(R.layout.activity_compress_pdf);
        setToolbar();
        coordinatorLayout = findViewById(R.id.main_content);
        selectFileButtton=findViewById(R.id.select_pdf);
        pdf_name = findViewById(R.id.name_of_pdf);
        compressButton = findViewById(R.id.compressButton);
        view = findViewById(R.id.view2);

        // mkdir creates only the last path level, so this needs the root folder to exist already;
        // its return value is not checked.
        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.roootFolderName+ "/" + FolderName);
        if (!dir.exists()) {
            dir.mkdir();
        }

        selectFileButtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), select_file_click.class);
                // The picker's answer comes back in onActivityResult with the same request code.
                startActivityForResult(intent, Utils.select_file_request_code);
            }
        });



        compressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // An empty name means nothing has been picked yet.
                    if(pdf_name.getText().toString().length()==0){
                        Toast.makeText(getApplicationContext(),"Please Select Files",Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        } catch (Exception e) {
            e.printStackTrace();
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCall();
            }
        });
    }

    protected void setToolbar() {
        Toolbar tb = findViewById(R.id.toolbar);
        TextView toolbarTitle =findViewById(R.id.title_text);
        toolbarTitle.setText("Compress PDF");
        tb.setTitle("");
        setSupportActionBar(tb);
        // Home-as-up shows a custom back icon; taps on it reach the navigation listener below,
        // which finishes the screen like the back button does.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_backpressed);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressedCall();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressedCall();
        return super.onSupportNavigateUp();
    }
    public void onBackPressedCall() {
        finish();
    }


    /**
     * Closes this screen and opens generated_pdf_list at pager position 0.
     */
    private void BackScreen() {
        finish();
        startActivity(new Intent(getApplicationContext(), generated_pdf_list.class).putExtra("PagerPosition", 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utils.select_file_request_code) {
            // A null path leaves the current name as it is; an empty one stores a single space,
            // whose length of 1 keeps the views visible.
            filepath = data.getStringExtra("Filepath");
            if (filepath != null){
            if (filepath.length() != 0) {
                pdf_name.setText(filepath);
                textView_Visiblity();
            } else {
                pdf_name.setText(" ");
                textView_Visiblity();
            }}
        }
    }



    /**
     * Shows the name and its divider view only when the name text is not empty.
     */
    public void textView_Visiblity() {
        if (pdf_name.getText().toString().length() != 0) {
            pdf_name.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        } else {
            pdf_name.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        }
    }
    public void CustomSnakbar(String message, String ButtonName, View view) {

        // The given view is the anchor the snackbar attaches to.
        Snackbar mySnackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        mySnackbar.setAction(ButtonName, new View.OnClickListener() {
            //define onClick listener for snackbar button
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The content URI comes from the app's FileProvider authority, and the
                // read-permission flag lets the chosen viewer open it.
                intent.setDataAndType(
                        FileProvider.getUriForFile(getApplicationContext(), "com.obdevia.pdfutilities.provider",
                                new File(dir.getAbsolutePath() + "/" + destination)), "application/pdf");
                // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    startActivity(Intent.createChooser(intent, "Open File"));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // When no app can open a PDF, a toast is shown instead of crashing.
                    Toast.makeText(getApplicationContext(), "No app to read PDF File", Toast.LENGTH_LONG).show();
                }

            }
        });

        //Set Snackbar background color
        View snackView = mySnackbar.getView();
        snackView.setBackgroundColor(Color.DKGRAY);

        //Set Snackbar button and text color from resources
        Button button = snackView.findViewById(R.id.snackbar_action);
        // The action and message views are found by the snackbar's own ids so they can be
        // recoloured.
        button.setTextColor(getResources().getColor(R.color.alphablue));

        //Set Snackbar text color

        TextView mainTextView = snackView.findViewById(R.id.snackbar_text);
        mainTextView.setTextColor(Color.WHITE);

        //Show the Snackbar
        mySnackbar.show();


    }
}
