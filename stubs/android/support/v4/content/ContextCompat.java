/* Stand-in for the old support library name that ratingdialog 1.0.8 was built against: hands on to androidx. */
package android.support.v4.content;

public class ContextCompat extends androidx.core.content.ContextCompat {
}
