/*
 * Typed access to a layout whose LinearLayout root holds a SeekBar and a TextView, found in bind()
 * and passed to the private constructor.
 */
package com.obdevia.pdfutilities.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdevia.pdfutilities.R;

/**
 * Binding of layout dialog_progress, as the data binding generator writes it.
 */
public class DialogProgressBinding {
    private final LinearLayout rootView;
    public final SeekBar rangeSeekBar;
    public final TextView minProgress;

    private DialogProgressBinding(LinearLayout rootView, SeekBar rangeSeekBar, TextView minProgress) {
        this.rootView = rootView;
        this.rangeSeekBar = rangeSeekBar;
        this.minProgress = minProgress;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The cast throws ClassCastException for a root of another type; a missing id leaves its field
     * null.
     */
    public static DialogProgressBinding bind(View rootView) {
        return new DialogProgressBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.rangeSeekBar),
                rootView.findViewById(R.id.minProgress));
    }
}
