package com.obdevia.pdfutilities.Utils;

/**
 * Called once the back-screen ad flow is over, shown or not.
 */
public interface adBackScreenListener {
    void BackScreen();
}
