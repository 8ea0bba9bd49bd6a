/* Stand-in for the User Messaging Platform consent SDK (not served here): no consent server, the update succeeds with no form. */
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
