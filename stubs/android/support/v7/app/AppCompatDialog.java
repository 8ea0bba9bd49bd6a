/* Stand-in for the old support library name that ratingdialog 1.0.8 was built against: hands on to androidx. */
package android.support.v7.app;

import android.content.Context;

public class AppCompatDialog extends androidx.appcompat.app.AppCompatDialog {
    public AppCompatDialog(Context context) {
        super(context);
    }
}
