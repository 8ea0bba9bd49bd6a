/*
 * Stateless static helpers. They check storage access in two ways by API level, show a toast on
 * the application context, and open a PDF through a FileProvider chooser. They also probe a PDF
 * for encryption with pdfbox-android and format dates and byte counts. showToast needs
 * MyApplication.onCreate to have run, because it takes its context from there.
 */
package com.obdevia.pdfutilities.Utils;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obdevia.pdfutilities.MyApplication;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppConstants {

    /** Storage access below API 30: both runtime permissions granted. */
    public static boolean checkStoragePermissionApi19(Context context) {
        // Both permissions must be granted; either one alone counts as no access.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Storage access from API 30: all-files access granted in the system settings. */
    public static boolean checkStoragePermissionApi30(Context context) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // Reads the app-op mode for this app's uid and package without throwing on an unknown op.
        int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName());
        // MODE_DEFAULT means the user has not set the switch, so the answer falls back to the
        // permission grant. Any mode other than ALLOWED or DEFAULT, such as ERRORED, gives false.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void showToast(String message) {
        // The context is null until MyApplication.onCreate has stored it.
        Toast.makeText(MyApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** Opens the PDF at path in a viewer, through the app's FileProvider. */
    public static void openFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match the provider declared in the manifest, and the file must lie
        // under one of that provider's roots; otherwise getUriForFile throws
        // IllegalArgumentException.
        intent.setDataAndType(FileProvider.getUriForFile(context, "com.obdevia.pdfutilities.provider", new File(path)), "application/pdf");
        // The read grant lets the chosen viewer open the content URI; NO_HISTORY keeps the viewer
        // off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            // The chooser wraps the view intent, which callers and tests can read back from its
            // EXTRA_INTENT.
            context.startActivity(Intent.createChooser(intent, "Open File"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app to read PDF File", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the PDF at this file path or content URI cannot be opened without a password.
     * Any other read failure counts as not protected.
     */
    public static boolean isPasswordProtectedPDF(Context context, String pathOrUri) {
        // A string starting with content: goes through the ContentResolver; anything else is
        // opened as a file path.
        try (InputStream in = pathOrUri.startsWith("content:")
                ? context.getContentResolver().openInputStream(Uri.parse(pathOrUri))
                : new java.io.FileInputStream(pathOrUri);
             PDDocument document = PDDocument.load(in)) {
            // Reached when the load succeeded, e.g. an owner-password-only file that opens with
            // the empty password; isEncrypted still reports true for it.
            return document.isEncrypted();
        } catch (InvalidPasswordException e) {
            // pdfbox throws this when the empty password does not open the document.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getFormattedDate(long milliseconds, String pattern) {
        // A fresh formatter on each call, because SimpleDateFormat is not thread-safe; names
        // follow the device locale and times the default time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(milliseconds));
    }

    /** For example 512 gives "512 B", 1536 gives "1.5 KB" and 1572864 gives "1.5 MB". */
    public static String FileSizeWithUnits(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value drops under 1024 or the unit reaches TB, so 2^50 bytes
        // gives "1024.0 TB". A negative size stays at unit 0 and prints as e.g. "-5 B".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes print as the exact integer. Locale.US keeps a dot as the decimal mark on
        // every device.
        return unit == 0 ? size + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
