/*
 * A mutable record of a device PDF that can travel between activities as a Parcelable.
 * writeToParcel and the Parcel constructor handle the same five fields in the same order: name,
 * path, date, length and checked. Adding or reordering a field means changing both together, or
 * the values read back shift.
 */
package com.obdevia.pdfutilities.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A PDF found on the device, as the picker lists it and returns it under "SelectedItem".
 */
public class PdfModel implements Parcelable {
    private String filename;
    private String filepath;
    private long fileDateTime;
    private long fileLength;
    /**
     * Selection state, carried through the parcel like the other fields.
     */
    private boolean checked;

    /**
     * Leaves the strings null and the numbers 0 until the setters fill them.
     */
    public PdfModel() {
    }

    protected PdfModel(Parcel in) {
        filename = in.readString();
        filepath = in.readString();
        fileDateTime = in.readLong();
        fileLength = in.readLong();
        // The boolean travels as one byte; 1 is written for true, and any non-zero byte reads back
        // as true.
        checked = in.readByte() != 0;
    }

    /**
     * Parcel finds this by reflection, so it must stay public, static and named CREATOR.
     */
    public static final Creator<PdfModel> CREATOR = new Creator<PdfModel>() {
        @Override
        public PdfModel createFromParcel(Parcel in) {
            return new PdfModel(in);
        }

        @Override
        public PdfModel[] newArray(int size) {
            return new PdfModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filename);
        dest.writeString(filepath);
        dest.writeLong(fileDateTime);
        dest.writeLong(fileLength);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 because the contents hold no file descriptors.
        return 0;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    /** Milliseconds since the epoch. */
    public long getFileDateTime() {
        return fileDateTime;
    }

    public void setFileDateTime(long fileDateTime) {
        this.fileDateTime = fileDateTime;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
