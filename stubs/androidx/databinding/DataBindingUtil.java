/*
 * Stand-in for androidx.databinding's runtime (not served here). The binding classes themselves are the
 * app's own (com.obdevia.pdfutilities.databinding), named after their layouts as the generator names them.
 */
package androidx.databinding;

import android.app.Activity;
import android.view.ViewGroup;

public final class DataBindingUtil {
    private DataBindingUtil() {
    }

    /** Sets the layout as the activity's content and returns its binding: activity_drawer gives ActivityDrawerBinding. */
    @SuppressWarnings("unchecked")
    public static <T> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        StringBuilder name = new StringBuilder(activity.getPackageName()).append(".databinding.");
        for (String part : activity.getResources().getResourceEntryName(layoutId).split("_")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            return (T) Class.forName(name.append("Binding").toString())
                    .getMethod("bind", android.view.View.class)
                    .invoke(null, content.getChildAt(0));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No binding for layout " + layoutId, e);
        }
    }
}
