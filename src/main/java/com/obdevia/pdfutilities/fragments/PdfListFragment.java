/*
 * Shows a given list of file models in a RecyclerView, or a message when that list is empty. The
 * list is held by reference and handed to a new GeneratedPdfAdapter each time the view is created.
 */
package com.obdevia.pdfutilities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.adapters.GeneratedPdfAdapter;
import com.obdevia.pdfutilities.models.AllFileModel;

import java.util.ArrayList;

/**
 * One tab of the generated list: the files of one tool, or a message when there are none.
 */
public class PdfListFragment extends Fragment {

    /** The empty-list message of the fragment whose view was created last. */
    public static TextView default_msg;

    private final ArrayList<AllFileModel> fileList;

    public PdfListFragment(ArrayList<AllFileModel> fileList) {
        this.fileList = fileList;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_list, container, false);
        // Overwritten by each fragment whose view is created, so with several tabs built it refers
        // only to the latest one.
        default_msg = view.findViewById(R.id.default_msg);
        // Decided once at view creation; later changes to the list do not toggle the message here.
        default_msg.setVisibility(fileList.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.rvPdfList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new empty ArrayList is passed as the adapter's second list.
        recyclerView.setAdapter(new GeneratedPdfAdapter(fileList, new ArrayList<>(), getContext()));
        return view;
    }
}
