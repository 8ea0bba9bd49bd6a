/*
 * Inflates the home layout and wires seven tiles to tool screens. setTile captures the target
 * class and an optional extra pair in each click listener, so nothing is read before the tap.
 * Delete and Extract share one screen, told apart by the FindActivity extra. Lock and Unlock share
 * another, told apart by FindActivitys, and the other three tiles send no extra.
 */
package com.obdevia.pdfutilities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.activities.lock_pdf;
import com.obdevia.pdfutilities.activities.manipulate_pages;
import com.obdevia.pdfutilities.activities.merge_pdf;
import com.obdevia.pdfutilities.activities.rotate_pdf;
import com.obdevia.pdfutilities.activities.split_pdf;

/**
 * The home screen: one tile per tool, each opening its screen with the extra that screen reads.
 */
public class MainFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        setTile(view, R.id.tileMerge, merge_pdf.class, null, null);
        setTile(view, R.id.tileSplit, split_pdf.class, null, null);
        setTile(view, R.id.tileDelete, manipulate_pages.class, "FindActivity", "Delete");
        setTile(view, R.id.tileExtract, manipulate_pages.class, "FindActivity", "Extract");
        setTile(view, R.id.tileLock, lock_pdf.class, "FindActivitys", "Lock");
        setTile(view, R.id.tileUnlock, lock_pdf.class, "FindActivitys", "Unlock");
        setTile(view, R.id.tileRotate, rotate_pdf.class, null, null);
        return view;
    }

    private void setTile(View root, int tileId, Class<?> screen, String extra, String value) {
        root.findViewById(tileId).setOnClickListener(v -> {
            // requireContext runs at tap time and throws IllegalStateException if the fragment is
            // no longer attached.
            Intent intent = new Intent(requireContext(), screen);
            // With a null key the screen opens with no extras.
            if (extra != null) {
                intent.putExtra(extra, value);
            }
            startActivity(intent);
        });
    }
}
