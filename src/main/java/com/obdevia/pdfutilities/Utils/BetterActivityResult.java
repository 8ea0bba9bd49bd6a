/*
 * Wraps one ActivityResultLauncher so each launch can bring its own result callback. The
 * constructor registers the launcher with a lambda that forwards to whichever callback launch()
 * stored last, and launch() stores the callback before starting. Only one callback is held, so a
 * second launch before the first result arrives replaces the first callback.
 */
package com.obdevia.pdfutilities.Utils;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * One launcher registered up front, with the result callback given at each launch.
 */
public class BetterActivityResult<I, O> {

    private final ActivityResultLauncher<I> launcher;
    /**
     * Not kept across recreation: a result delivered to a new instance finds null here and is
     * dropped by the check below.
     */
    private OnActivityResult<O> onActivityResult;

    private BetterActivityResult(ActivityResultCaller caller, androidx.activity.result.contract.ActivityResultContract<I, O> contract) {
        launcher = caller.registerForActivityResult(contract, result -> {
            // Guards against a result that arrives when no launch has set a callback.
            if (onActivityResult != null) {
                onActivityResult.onActivityResult(result);
            }
        });
    }

    /**
     * Must be called before the caller is started, e.g. from a field initializer.
     */
    public static BetterActivityResult<Intent, ActivityResult> registerActivityForResult(ActivityResultCaller caller) {
        return new BetterActivityResult<>(caller, new ActivityResultContracts.StartActivityForResult());
    }

    public void launch(I input, OnActivityResult<O> onActivityResult) {
        this.onActivityResult = onActivityResult;
        launcher.launch(input);
    }

    public interface OnActivityResult<O> {
        void onActivityResult(O result);
    }
}
