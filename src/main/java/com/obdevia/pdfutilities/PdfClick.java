/*
 * A single-method callback that hands its implementer one int position.
 */
package com.obdevia.pdfutilities;

public interface PdfClick {
    void OnPDFClick(int position);
}
