/*
 * Stand-in for pdfium-android's PdfDocument (the renderer is not rebuilt; the served library's
 * native code does not load here): the page sizes read from the PDF file, in points.
 */
package com.shockwave.pdfium;

public class PdfDocument {
    final float[][] pageSizes;

    PdfDocument(float[][] pageSizes) {
        this.pageSizes = pageSizes;
    }
}
