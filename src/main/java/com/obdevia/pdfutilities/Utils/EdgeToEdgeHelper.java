/*
 * Switches an Activity to edge-to-edge drawing, then pads its layout so content stays clear of the
 * system bars, display cutouts and keyboard. apply picks bar styles from the Activity type,
 * enables edge-to-edge, and posts applyToContentRoot to run once the content view has its
 * children. That method chooses which views get padding, and applySystemBarPadding installs an
 * insets listener on each. Splash_Activity and ProVersionActivity get dark bars and no top
 * padding, and on ProVersionActivity the first child of the root takes the status bar height
 * instead.
 */
package com.obdevia.pdfutilities.Utils;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.obdevia.pdfutilities.activities.ProVersionActivity;
import com.obdevia.pdfutilities.activities.Splash_Activity;

/**
 * Enables Edge-to-Edge while keeping content visible on each screen.
 */
public final class EdgeToEdgeHelper {

    /**
     * Key for the view tag that marks a view as already handled, so a second apply does not
     * install another listener.
     */
    private static final int TAG_APPLIED = 248964878;

    private EdgeToEdgeHelper() {
    }

    public static void apply(@NonNull ComponentActivity activity) {
        // Keep system bars dark on these screens (white status-bar icons).
        boolean darkSystemBars = activity instanceof ProVersionActivity
                || activity instanceof Splash_Activity;

        // The status bar is transparent in both cases; only the icon contrast changes.
        SystemBarStyle statusBarStyle = darkSystemBars
                ? SystemBarStyle.dark(Color.TRANSPARENT)
                : SystemBarStyle.light(
                        Color.TRANSPARENT,
                        Color.TRANSPARENT);
        // Only the splash screen gets a coloured dark navigation bar; every other screen gets a
        // white bar with dark icons.
        SystemBarStyle navigationBarStyle = activity instanceof Splash_Activity
                ? SystemBarStyle.dark(0xFF1A9BFF)
                : SystemBarStyle.light(Color.WHITE, Color.WHITE);

        EdgeToEdge.enable(activity, statusBarStyle, navigationBarStyle);

        Window window = activity.getWindow();
        if (window != null) {
            // Sets the window flag and icon appearance explicitly after EdgeToEdge.enable, keeping
            // icon colours in line with the styles chosen above.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            if (controller != null) {
                controller.setAppearanceLightStatusBars(!darkSystemBars);
                controller.setAppearanceLightNavigationBars(
                        !(activity instanceof Splash_Activity));
            }
        }

        View contentView = activity.findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }
        // Posted so the layout set by the Activity is in place before its first child is looked
        // up; if the content view has no child when the post runs, nothing is padded.
        contentView.post(() -> applyToContentRoot(contentView, darkSystemBars, activity instanceof ProVersionActivity));
    }

    private static void applyToContentRoot(@NonNull View contentView, boolean darkSystemBars, boolean hasToolbarView) {
        if (!(contentView instanceof ViewGroup)) {
            return;
        }

        ViewGroup contentRoot = (ViewGroup) contentView;
        if (contentRoot.getChildCount() == 0) {
            return;
        }

        View rootChild = contentRoot.getChildAt(0);
        // For a DrawerLayout, each child (main content and drawers) is padded instead of the
        // layout itself, and the dark-bar settings are ignored.
        if (rootChild instanceof DrawerLayout) {
            DrawerLayout drawerLayout = (DrawerLayout) rootChild;
            for (int i = 0; i < drawerLayout.getChildCount(); i++) {
                applySystemBarPadding(drawerLayout.getChildAt(i), false, false);
            }
            return;
        }

        applySystemBarPadding(rootChild, darkSystemBars, hasToolbarView);
    }

    private static void applySystemBarPadding(@NonNull View view, boolean darkSystemBars, boolean hasToolbarView) {
        // Makes repeated calls on the same view do nothing.
        if (Boolean.TRUE.equals(view.getTag(TAG_APPLIED))) {
            return;
        }
        view.setTag(TAG_APPLIED, Boolean.TRUE);

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // With dark bars the view draws under the status bar. The bottom takes the larger of
            // navigation bar and keyboard height: a 48 px bar with an 800 px keyboard open gives
            // 800 px, and 48 px once it closes.
            int top = darkSystemBars ? 0 : systemBars.top;
            int bottom = Math.max(systemBars.bottom, ime.bottom);
            v.setPadding(systemBars.left, top, systemBars.right, bottom);

            // On ProVersionActivity the first child, treated as the toolbar, gets the status bar
            // height as top padding and keeps its other padding.
            if (darkSystemBars && hasToolbarView && v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                if (group.getChildCount() > 0) {
                    View toolbar = group.getChildAt(0);
                    toolbar.setPadding(
                            toolbar.getPaddingLeft(),
                            systemBars.top,
                            toolbar.getPaddingRight(),
                            toolbar.getPaddingBottom());
                }
            }
            // Returning CONSUMED stops the insets from reaching child views, so they do not pad
            // themselves a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // Asks for a new insets pass so the listener runs even if insets were dispatched before it
        // was set.
        ViewCompat.requestApplyInsets(view);
    }
}
