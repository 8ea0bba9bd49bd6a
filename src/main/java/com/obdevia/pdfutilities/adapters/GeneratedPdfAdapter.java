/*
 * Lists generated PDFs from an AllFileModel list. Each row can be opened, and its info icon offers
 * share, delete, rename and details. Every file action branches on SDK_INT > Q. Above Q, the
 * stored pdf_path is parsed as a content URI and handled through ContentResolver and MediaStore.
 * At Q or below, it is a filesystem path handled through File and a FileProvider URI. Delete and
 * rename change dirList in place and then notify the adapter. Positions listed in
 * selected_allfilesList are drawn with a border.
 */
package com.obdevia.pdfutilities.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obdevia.pdfutilities.R;
import com.obdevia.pdfutilities.Utils.Utils;
import com.obdevia.pdfutilities.fragments.PdfListFragment;
import com.obdevia.pdfutilities.models.AllFileModel;

import java.io.File;
import java.util.ArrayList;

public class GeneratedPdfAdapter extends RecyclerView.Adapter<GeneratedPdfAdapter.GeneratedPdf> {
    /**
     * The caller's list, held by reference. remove and rename change its entries directly.
     */
    public ArrayList<AllFileModel> dirList;
    /**
     * Row positions (boxed Integers, not models) that get the selection border when bound.
     */
    public ArrayList<Integer> selected_allfilesList;
    /**
     * Written only by remove on the path branch, to hold the path of the file being deleted.
     */
    String targetPath;
    /**
     * Overwritten on every bind with the model at that position.
     */
    AllFileModel allfile;
    /**
     * Above Q, rename refuses any new name already in this list.
     */
    ArrayList<String> listName = new ArrayList<>();
    private Context context;

    public GeneratedPdfAdapter(ArrayList<AllFileModel> dirList, ArrayList<Integer> selected_allfilesList, Context context) {
        this.dirList = dirList;
        this.selected_allfilesList = selected_allfilesList;
        this.context = context;
    }

    /**
     * The position is captured when the sheet opens. Every action in it, including the delayed
     * delete confirmation, acts on that index of dirList.
     */
    private void openBottomSheetDialog(final int pos) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.dialog_share);
        dialog.setCancelable(true);
        // A transparent window background lets the sheet layout's own shape show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        TextView pdfnametext = dialog.findViewById(R.id.pdfname);
        TextView datetext = dialog.findViewById(R.id.date);
        TextView sizetext = dialog.findViewById(R.id.pdfsize);
        LinearLayout share = dialog.findViewById(R.id.linShare);
        LinearLayout delete = dialog.findViewById(R.id.linDelete);
        LinearLayout rename = dialog.findViewById(R.id.linRename);
        LinearLayout info = dialog.findViewById(R.id.linInfo);


        pdfnametext.setText(dirList.get(pos).getPdf_name());
        datetext.setText(dirList.get(pos).getPdf_date());
        sizetext.setText(dirList.get(pos).getPdf_size());


        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                shareFile(dirList.get(pos).getPdf_path());

            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Deletion happens only through the positive button. The neutral button just
                // closes the confirmation, and the positive button's text is tinted red.
                AlertDialog.Builder adb = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                adb.setTitle("Delete Pdf");
                adb.setMessage("Are you sure you want to delete this File?");
                adb.setPositiveButton(context.getText(R.string.action_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        remove(pos);
                    }
                });
                adb.setNeutralButton(context.getText(R.string.action_cancle), null);
                adb.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
            }
        });

        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                renameFile(dirList.get(pos).getPdf_path(), pos);
                // The dialog is only shown at this point. The actual rename and its own
                // notifications run later, from the dialog's button.
                notifyItemChanged(pos);
            }
        });
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                File_Info_Dialog(pos);
            }
        });
    }

    /**
     * The url is a content URI string above Q. At Q or below it is a file path, wrapped through
     * the FileProvider authority so the viewer gets a content URI with read permission.
     */
    public static void openFile(Context context, String url) {
        File file = new File(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            intent.setDataAndType(Uri.parse(url), "application/pdf");
        else
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.obdevia.pdfutilities.provider",
                    file), "application/pdf");

        try {
            // With no app able to view PDFs, a toast is shown instead of a crash.
            context.startActivity(Intent.createChooser(intent, "Open File"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app to read PDF File", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like openFile, but the caller supplies the Uri. A missing viewer is silently ignored.
     */
    public static void openFileAbove29(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.setDataAndType(uri, "application/pdf");
        try {
            context.startActivity(Intent.createChooser(intent, "Open File"));
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Above Q, the path shown is built from the Documents directory name and the display name
     * rather than the stored URI. For example, "a.pdf" shows as "Documents/PDFTools/a.pdf". Any
     * failure while building the dialog is only logged.
     */
    public void File_Info_Dialog(int pos) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.file_info_layout);
            Button btn_ok = dialog.findViewById(R.id.btn_ok);

            TextView f_name = dialog.findViewById(R.id.f_name);
            TextView f_path = dialog.findViewById(R.id.f_path);
            TextView f_date = dialog.findViewById(R.id.f_date);
            TextView f_size = dialog.findViewById(R.id.f_size);

            f_name.setText(dirList.get(pos).getPdf_name());

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                f_path.setText(Environment.DIRECTORY_DOCUMENTS + "/PDFTools/" + dirList.get(pos).getPdf_name());
            } else
                f_path.setText(dirList.get(pos).getPdf_path());

            f_date.setText(dirList.get(pos).getPdf_date());
            f_size.setText(dirList.get(pos).getPdf_size());

            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the MediaStore Files row ID whose display name matches the argument. Because the match
     * uses LIKE, "%" and "_" in the name act as wildcards. Returns the first match's ID, or null
     * when the query finds nothing.
     */
    Long getIdFromDisplayName(Context context, String name) {
        String[] projection = {MediaStore.Files.FileColumns._ID};

        Cursor cursor = context.getContentResolver().query
                (MediaStore.Files.getContentUri("external"),
                        projection,
                        MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?",
                        new String[]{name}, null);

        // The count check decides whether the row that moveToFirst positioned on may be read. The
        // cursor is closed on both return paths.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            @SuppressLint("Range") long fileId =
                    cursor.getLong(
                            cursor.getColumnIndex(
                                    projection[0]));

            cursor.close();
            return fileId;

        }
        cursor.close();
        return null;
    }

    @Override
    public int getItemCount() {
        return dirList.size();
    }

    @Override
    public void onBindViewHolder(final GeneratedPdf holder, int position) {
        allfile = dirList.get(position);
        String Name = allfile.getPdf_name();
        String Path = allfile.getPdf_path();
        String Date = allfile.getPdf_date();
        String Size = allfile.getPdf_size();

        holder.pdfname.setText(Name);
        holder.pdfdate.setText(Date);
        holder.pdfsize.setText(Size);
        // contains compares the boxed position by value, so position 3 matches an Integer 3 in the
        // list.
        if (selected_allfilesList.contains(position)) {
            holder.pdf.setBackgroundResource(R.drawable.select_item_border_layout);
        } else {
            // Resource 0 clears the background, so a recycled row loses any border it had before.
            holder.pdf.setBackgroundResource(0);
        }
    }

    @Override
    public GeneratedPdf onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout_ attributes on the item's root are not applied.
        View itemView = LayoutInflater.from(context).inflate(R.layout.pdf_display_layout, null);
        return new GeneratedPdf(itemView);
    }

    /**
     * Above Q, the row is dropped only if the ContentResolver delete returned without throwing.
     * Below Q, a missing file changes nothing and shows no toast, and a failed delete keeps the
     * row and shows a toast.
     */
    public void remove(int pos) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.delete(Uri.parse(dirList.get(pos).getPdf_path()), null, null);
                dirList.remove(pos);
                notifyItemRemoved(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            targetPath = dirList.get(pos).getPdf_path();
            File file = new File(targetPath);
            try {

                if (file.exists()) {
                    if (file.delete()) {
                        dirList.remove(pos);
                        this.notifyDataSetChanged();
                        notifyItemRemoved(pos);
                        notifyItemRangeChanged(pos, dirList.size());
                        // Both the deleted file and its folder are passed to Utils.refreshFile.
                        Utils.refreshFile(context, file);
                        File fileParent = file.getParentFile();
                        Utils.refreshFile(context, fileParent);
                        Toast.makeText(context, "File deleted.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "File can't be deleted.", Toast.LENGTH_SHORT).show();
                    }
                }
                // When the last row goes, the static message view on PdfListFragment is shown.
                // This happens only on the path branch.
                if (getItemCount() == 0 && PdfListFragment.default_msg.getVisibility() != View.VISIBLE) {

                    PdfListFragment.default_msg.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The typed name is trimmed and ".pdf" is appended. Above Q, only the MediaStore display name
     * changes. Below Q, the file is renamed inside its own folder.
     */
    public void renameFile(final String path, int pos) {
        View view = LayoutInflater.from(context).inflate(R.layout.pdf_name_prompt_menu, null);
        final EditText fileName = view.findViewById(R.id.inputpdfname);
        Button btnOkay = view.findViewById(R.id.btnOk);
        final Dialog dialog = new Dialog(context, R.style.MyAlertDialogStyle);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.show();

        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String rename = fileName.getText().toString().trim();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    // Trimming means a name of only spaces counts as blank. The dialog stays open
                    // so the user can retry.
                    if (rename.equals("")) {
                        Toast.makeText(context, "Name cannot be blank", Toast.LENGTH_LONG).show();
                    } else if (!listName.contains(rename + ".pdf")) {

                        String newName = rename + ".pdf";
                        // renameFiles finds the MediaStore row by the old display name, so the
                        // model's name must still be the old one at this point.
                        if (renameFiles(context, newName, dirList.get(pos).getPdf_name())) {
                            dirList.get(pos).setPdf_name(newName);
                            notifyDataSetChanged();

                            Toast.makeText(context, "File renamed", Toast.LENGTH_LONG).show();
                        } else {
                            // As on the path branch: the dialog closes and the entry keeps its name.
                            Toast.makeText(context, "File can't be renamed.", Toast.LENGTH_LONG).show();
                        }
                        // The dialog closes whether the rename succeeded or failed. Only a blank
                        // or duplicate name keeps it open.
                        dialog.dismiss();

                    } else {
                        Toast.makeText(context, "Name Already Exist", Toast.LENGTH_SHORT).show();

                    }
                } else {


                    if (rename.equals("")) {
                        Toast.makeText(context, "Name cannot be blank", Toast.LENGTH_LONG).show();
                    } else {
                        File oldFile = new File(path);
                        // Everything up to the last "/" is kept. For example,
                        // "/x/PDFTools/old.pdf" with input "new" becomes "/x/PDFTools/new.pdf".
                        String newName = path.substring(0, path.lastIndexOf("/") + 1) + rename + ".pdf";
                        File to = new File(newName);
                        // An existing target is never overwritten. A toast is shown and the dialog
                        // stays open for another name.
                        if (!to.exists()) {
                            if (oldFile.renameTo(to)) {
                                Utils.refreshFile(context, oldFile);
                                Utils.refreshFile(context, to);
                                // Both name and path are updated, so later open, share and delete
                                // actions use the renamed file.
                                dirList.get(pos).setPdf_name(to.getName());
                                dirList.get(pos).setPdf_path(to.getPath());

                                notifyItemChanged(pos);
                                notifyDataSetChanged();

                                Toast.makeText(context, "File renamed", Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            } else {
                                Toast.makeText(context, "File can't be renamed.", Toast.LENGTH_LONG).show();
                                dialog.dismiss();

                            }
                        } else {
                            Toast.makeText(context, "File name already exists", Toast.LENGTH_LONG).show();
                        }
                        // On this branch the keyboard is hidden after every non-blank attempt,
                        // whatever its outcome.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(fileName.getWindowToken(), 0);
                    }

                }
            }
        });
    }

    /**
     * Sets IS_PENDING to 1, then writes the new display name together with IS_PENDING 0 in a
     * second update. Any exception, including one from the ID lookup or from building the row URI,
     * makes it return false.
     */
    boolean renameFiles(Context context, String newName, String oldName) {
        try {
            Long mediaId = getIdFromDisplayName(context, oldName);
            ContentResolver contentResolver = context.getContentResolver();

            // Appending the ID to the external Files collection URI gives the URI of that single
            // row.
            Uri collection = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), mediaId);

            // Mark the entry pending while its display name is changed
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            contentResolver.update(collection, contentValues, null, null);

            contentValues.clear();
            contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, newName);
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentResolver.update(collection, contentValues, null, null);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void shareFile(String url) {
        File file = new File(url);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        else
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.obdevia.pdfutilities.provider", file));

        try {
            context.startActivity(Intent.createChooser(intent, "Share File "));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app to read PDF File", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares a caller-supplied Uri without converting it. A missing receiver shows a toast.
     */
    public void shareFileAbove29(Uri uri) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("*/*");
        share.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            context.startActivity(Intent.createChooser(share, "Share File "));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app to read PDF File", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each listener reads getAdapterPosition at click time, so it targets the row's current index
     * even after earlier removals shifted the rows.
     */
    public class GeneratedPdf extends RecyclerView.ViewHolder {

        RelativeLayout click_layout, pdf;
        ImageView pdflogo, info_button;
        TextView pdfname, pdfdate, pdfsize;

        public GeneratedPdf(final View view) {
            super(view);

            click_layout = view.findViewById(R.id.click_layout);
            pdf = view.findViewById(R.id.pdf);
            pdflogo = view.findViewById(R.id.pdf_logo);
            info_button = view.findViewById(R.id.info_button);
            pdfname = view.findViewById(R.id.pdfname);
            pdfsize = view.findViewById(R.id.pdfsize);
            pdfdate = view.findViewById(R.id.date);

            // The info icon opens the bottom sheet of actions for this row.
            info_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBottomSheetDialog(getAdapterPosition());
                }
            });
            // A tap on the row body opens the file in an external PDF viewer.
            click_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFile(context, dirList.get(getAdapterPosition()).getPdf_path());
                }
            });
        }
    }
}
