/*
 * Shows a list of PdfModel items in a RecyclerView, with a search filter and click-to-check
 * selection. PdfFileList is the full list and filterList is the list on screen. The filter swaps
 * filterList, and every position from RecyclerView indexes into filterList. The checked state
 * lives on each PdfModel, so it survives filtering. In single-selection mode a click clears the
 * checks on the whole PdfFileList, not only on the rows shown.
 */
package com.obdevia.pdfutilities.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.RecycleViewCallBackListener;
import com.obdevia.pdfutilities.Utils.AppConstants;
import com.obdevia.pdfutilities.models.PdfModel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ChoosePDFListViewAdapter extends RecyclerView.Adapter<ChoosePDFListViewAdapter.DataViewHolder> implements Filterable {

    /**
     * The list on screen. It starts as the same object as PdfFileList and is replaced by
     * publishResults; getItemCount, binding and clicks all index into it.
     */
    List<PdfModel> filterList;
    /**
     * The unfiltered list, held by reference. Every filter pass starts again from it, so narrowing
     * the query never compounds earlier results.
     */
    List<PdfModel> PdfFileList;
    public RecycleViewCallBackListener listener;
    Context context;
    /**
     * The filterList position of the last click in single-selection mode, or -1 before any click.
     */
    private int selectedItem;
    boolean isMultiSelection;


    public ChoosePDFListViewAdapter(Context context, List<PdfModel> pdfFileList, boolean isMultiSelection, RecycleViewCallBackListener listener) {
        this.context = context;
        this.PdfFileList = pdfFileList;
        this.filterList = PdfFileList;
        this.listener = listener;
        this.isMultiSelection = isMultiSelection;
        selectedItem = -1;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // The query is trimmed, so a whitespace-only query counts as empty and restores
                // the full list. This runs on a worker thread, so the shown list is only replaced
                // in publishResults.
                String charString = charSequence.toString().trim();
                List<PdfModel> filterList;
                if (TextUtils.isEmpty(charString)) {
                    // An empty query hands back PdfFileList itself, so filterList becomes the full
                    // list again.
                    filterList = PdfFileList;
                } else {
                    ArrayList<PdfModel> filteredList = new ArrayList<PdfModel>();
                    for (PdfModel pdfModel : PdfFileList) {
                        // This is a case-insensitive substring match. For example, "rep" matches
                        // "Monthly Report.pdf". Null models and null filenames are skipped rather
                        // than matched.
                        if (pdfModel != null && pdfModel.getFilename() != null && pdfModel.getFilename().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(pdfModel);
                        }
                    }
                    filterList = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filterList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // On the main thread the shown list is replaced and redrawn together.
                filterList = (List<PdfModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }


    class DataViewHolder extends RecyclerView.ViewHolder {
        TextView textName, textDate;
        MaterialCardView cardView;

        public DataViewHolder(@NonNull View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.txtFilename);
            textDate = itemView.findViewById(R.id.txtFileDate);
            cardView = itemView.findViewById(R.id.card_parent);

            cardView.setOnClickListener(view -> {
                if (isMultiSelection) {
                    // Multi-selection flips only this item and recolours its card directly,
                    // without a rebind.
                    PdfModel pdfModel = filterList.get(getAdapterPosition());
                    pdfModel.setChecked(!pdfModel.isChecked());
                    cardView.setStrokeColor(pdfModel.isChecked() ? context.getColor(R.color.colorPrimary) : context.getColor(com.google.android.material.R.color.cardview_shadow_end_color));
                } else {
                    int oldSelected = selectedItem;
                    selectedItem = getAdapterPosition();

                    // Single selection: uncheck every other checked item first, shown or hidden by
                    // the search
                    List<PdfModel> pdfModels = PdfFileList.stream().filter(PdfModel::isChecked)
                            .collect(Collectors.toList());
                    for (int i = 0; i < pdfModels.size(); i++) {
                        pdfModels.get(i).setChecked(false);
                        int index = filterList.indexOf(pdfModels.get(i));
                        if (index != -1) {
                            notifyItemChanged(index);
                        }
                    }
                    // The loop above has already unchecked this item if it was checked, so the
                    // toggle always leaves it checked. Clicking the selected row again keeps it
                    // selected.
                    PdfModel pdfModel = filterList.get(selectedItem);
                    pdfModel.setChecked(!pdfModel.isChecked());
                    // The previous selection's row is redrawn so its stroke drops back to the
                    // unselected colour.
                    notifyItemChanged(oldSelected);
                    notifyItemChanged(getAdapterPosition());
                }
            });

        }
    }

    /**
     * Callers read the checked flags from the list as currently shown.
     */
    public List<PdfModel> getFilterList() {
        return filterList;
    }

    @Override
    public int getItemCount() {
        return filterList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ChoosePDFListViewAdapter.DataViewHolder holder, int position) {
        PdfModel model = filterList.get(position);
        holder.textName.setText(model.getFilename());
        // Date and size are joined by three spaces, for example "05/03/2024 10:15 AM   1.2 MB".
        holder.textDate.setText(String.format("%s   %s", AppConstants.getFormattedDate(model.getFileDateTime(),"dd/MM/yyyy hh:mm aa"), AppConstants.FileSizeWithUnits(model.getFileLength())));
        // Both modes map isChecked to the same two stroke colours, so a rebind after filtering
        // shows the selection correctly.
        if (isMultiSelection) {
            holder.cardView.setStrokeColor(model.isChecked() ? context.getColor(R.color.colorPrimary) : context.getColor(com.google.android.material.R.color.cardview_shadow_end_color));
        } else {
            if(model.isChecked()){
                holder.cardView.setStrokeColor(context.getColor(R.color.colorPrimary));
            }else {
                holder.cardView.setStrokeColor(context.getColor(com.google.android.material.R.color.cardview_shadow_end_color));
            }
        }
    }

    @NonNull
    @Override
    public ChoosePDFListViewAdapter.DataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DataViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_pdf, parent, false));
    }
}
