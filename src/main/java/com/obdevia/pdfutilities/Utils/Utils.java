package com.obdevia.pdfutilities.Utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class Utils {
    public static final int select_file_request_code = 1002;

    /**
     * Asks the media scanner to index the file, so MediaStore lists it (or drops it once deleted).
     */
    public static void refreshFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
