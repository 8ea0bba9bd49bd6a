/*
 * A plain holder for one listed file. Name and path can change after creation, while date and size
 * are fixed display strings.
 */
package com.obdevia.pdfutilities.models;

/**
 * One generated PDF as listed: its name, shown date and size, and its path or content URI.
 */
public class AllFileModel {
    private String pdf_name;
    /**
     * Held as display text, not as a number.
     */
    private final String pdf_date;
    private final String pdf_size;
    /**
     * May hold a file path or a content URI string; the tests compare it with a shared stream URI.
     */
    private String pdf_path;

    public AllFileModel(String pdf_name, String pdf_date, String pdf_size, String pdf_path) {
        this.pdf_name = pdf_name;
        this.pdf_date = pdf_date;
        this.pdf_size = pdf_size;
        this.pdf_path = pdf_path;
    }

    public String getPdf_name() {
        return pdf_name;
    }

    public void setPdf_name(String pdf_name) {
        this.pdf_name = pdf_name;
    }

    public String getPdf_date() {
        return pdf_date;
    }

    public String getPdf_size() {
        return pdf_size;
    }

    public String getPdf_path() {
        return pdf_path;
    }

    public void setPdf_path(String pdf_path) {
        this.pdf_path = pdf_path;
    }
}
