package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import host.media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * The parts of a device that Robolectric lacks, set up as the app finds them on a phone: the media
 * provider (stubs/host/media), the pdf MIME type, the storage layout, and all-files access granted
 * by the user.
 */
public final class Host {
    private Host() {
    }

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        setAllFilesAccess(true);
        // On a phone the app's external files folder lies in the storage's Android/ folder.
        String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(files.substring(0, files.indexOf("/Android/"))));
        Environment.getExternalStorageDirectory().mkdirs();
    }

    /** The user's switch in the system's all-files access screen. */
    public static void setAllFilesAccess(boolean granted) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
