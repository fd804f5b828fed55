/*
 * Stand-in for pdfium-android's PdfiumCore. The renderer is not rebuilt (the served AAR's native
 * library does not load here): the page count and page sizes are read from the PDF file itself,
 * following the page tree from its uncompressed objects, and each page renders as a blank white
 * bitmap.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instead of loading pdfium's native library, this stub reads page sizes by parsing the PDF text
 * and ignores the password. Pages held in compressed object streams are counted from the root's
 * /Count and given the US Letter size.
 */
public class PdfiumCore {
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern TYPE = Pattern.compile("/Type\\s*/(Pages?)\\b");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+\\d+\\s+\\d+\\s+R");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    /** US Letter, the size of a page whose file gives none. */
    private static final float[] DEFAULT_SIZE = {612, 792};

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF file");
        }
        return new PdfDocument(readPageSizes(text));
    }

    private static float[][] readPageSizes(String text) throws IOException {
        Map<String, String> objects = new HashMap<String, String>();
        String root = null;
        int maxCount = 0;
        Matcher m = OBJ.matcher(text);
        while (m.find()) {
            String body = m.group(2);
            objects.put(m.group(1), body);
            Matcher type = TYPE.matcher(body);
            if (type.find() && type.group(1).equals("Pages")) {
                if (root == null && !PARENT.matcher(body).find()) {
                    root = m.group(1);
                }
                Matcher count = COUNT.matcher(body);
                if (count.find()) {
                    maxCount = Math.max(maxCount, Integer.parseInt(count.group(1)));
                }
            }
        }
        List<float[]> sizes = new ArrayList<float[]>();
        if (root != null) {
            collectPages(objects, root, DEFAULT_SIZE, sizes, 0);
        }
        // Page objects packed in compressed object streams cannot be read here: the count in
        // the page tree's root still gives the number of pages.
        while (sizes.size() < maxCount) {
            sizes.add(DEFAULT_SIZE);
        }
        if (sizes.isEmpty()) {
            throw new IOException("no pages found");
        }
        return sizes.toArray(new float[sizes.size()][]);
    }

    private static void collectPages(Map<String, String> objects, String id, float[] inherited,
                                     List<float[]> sizes, int depth) {
        String body = objects.get(id);
        if (body == null || depth > 32) {
            return;
        }
        float[] size = inherited;
        Matcher box = MEDIA_BOX.matcher(body);
        if (box.find()) {
            size = new float[]{
                    Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
        }
        Matcher type = TYPE.matcher(body);
        if (type.find() && type.group(1).equals("Page")) {
            sizes.add(size);
            return;
        }
        Matcher kids = KIDS.matcher(body);
        if (kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) {
                collectPages(objects, ref.group(1), size, sizes, depth + 1);
            }
        }
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.pageSizes.length) {
            throw new IndexOutOfBoundsException("page " + pageIndex + " of " + doc.pageSizes.length);
        }
        // This returns the page index itself rather than a native page handle, and the size
        // getters below work without a call to openPage.
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int pageIndex) {
        return Math.round(doc.pageSizes[pageIndex][0]);
    }

    public int getPageHeightPoint(PdfDocument doc, int pageIndex) {
        return Math.round(doc.pageSizes[pageIndex][1]);
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY) {
        // This only paints the target rectangle white, whereas pdfium would draw the page's
        // content there.
        openPage(doc, pageIndex);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(new Rect(startX, startY, startX + drawSizeX, startY + drawSizeY), paint);
    }
}
