/*
 * A screen whose Accept button stores the terms flag, opens MainActivity and finishes itself.
 */
package com.obdevia.pdfutilities.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.AppPref;

/**
 * Shown at the first start: the terms, which the user accepts before reaching the home screen.
 */
public class PDFDisclosure extends AppCompatActivity {

    public static String strPrivacyUri = "https://example.com/privacy-policy";
    public static String strTermsUri = "https://example.com/terms-of-service";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_disclosure);
        findViewById(R.id.btnAccept).setOnClickListener(v -> {
            // The flag is stored with apply() before the screen changes.
            AppPref.setIsTermsAccept(this, true);
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the back stack, so back from MainActivity does
            // not return here.
            finish();
        });
    }
}
