/*
 * A single-method callback that passes an untyped item and its adapter position.
 */
package com.obdevia.pdfutilities;

public interface RecycleViewCallBackListener {
    void onItemClick(Object data, int adapterPosition);
}
