/*
 * Drives the app from its launch intent through every activity it starts, in one Robolectric test
 * that renders with native graphics. start() builds a screen, runs its main-looper work, reports
 * it, then follows the next intent the screen started. When the screen started nothing, start()
 * clicks a view whose id is named btnAccept and takes the intent that click started. The loop ends
 * on a screen that starts nothing and has no such view. report() gathers visible texts through
 * collect() and draws the window into a PNG named after the screen's class.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start (README): opens the app from its launcher entry as Android does, lets its timers and
 * callbacks run, follows each screen it opens, taps Accept on the terms as a first-time user would,
 * prints each screen reached and saves a screenshot of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Sets up the media provider, MIME mapping, storage folder and all-files access before any
        // activity is built, so the first screen already finds them.
        Host.install();
        // Resolves the manifest's launcher activity, so the run begins where a home-screen tap
        // would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = open(launcher);
        while (true) {
            // Runs main-looper tasks posted up to 15 seconds ahead, such as a delayed start, so a
            // screen that opens its follower on a timer has done so before the check below.
            ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
            report(screen);
            // Pops the oldest recorded start intent; null means this screen has started nothing.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                // The id is looked up by name at run time, so any screen's layout can be checked
                // without a compile-time reference.
                View accept = screen.findViewById(screen.getResources().getIdentifier("btnAccept", "id", screen.getPackageName()));
                if (accept == null) {
                    break;
                }
                // The click is expected to start the next screen; if it starts none, next stays
                // null and open() fails with an exception.
                accept.performClick();
                next = shadowOf(screen).getNextStartedActivity();
            }
            screen = open(next);
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Loads the started component's class by name; asSubclass throws ClassCastException if
        // that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // and sized before report() draws them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void report(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + name + texts);
        View root = screen.getWindow().getDecorView();
        // The size comes from layout; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a target folder must exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are added, each on its own indented line in brackets, e.g. "\n
        // [Accept]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
