/*
 * Relays drag and swipe gestures from ItemTouchHelper to an adapter's move and dismiss hooks,
 * giving adapter positions.
 */
package com.obdevia.pdfutilities.Utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obdevia.pdfutilities.activities.merge_pdf;

/**
 * Long-press drag up or down moves a row; a swipe either way removes it.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final merge_pdf.ItemTouchHelperAdapter adapter;

    public SimpleItemTouchHelperCallback(merge_pdf.ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Drag runs vertically only; swipe runs horizontally, and START and END follow
        // right-to-left layouts.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true accepts the move, so dragging continues from the new slot. Each neighbour
        // crossed calls onItemMove again, e.g. dragging row 0 down two rows gives (0,1) and then
        // (1,2).
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
