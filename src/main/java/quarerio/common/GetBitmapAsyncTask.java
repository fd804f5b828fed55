/*
 * Each task handles one page index. It first looks for a PNG already written under the pages
 * folder; failing that, it opens the page in Pdfium, renders it at twice its point size into a
 * bitmap and writes it as PNG. Errors are kept in a field and handed to the listener, along with
 * the index, in onPostExecute on the UI thread, so callers can run one task per page.
 */
package quarerio.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Renders one page of an open PDF into a PNG file, off the UI thread, and reports the file with
 * the picture's size. A page rendered before (same md5 and index) is taken from its file.
 */
public class GetBitmapAsyncTask extends AsyncTask<Void, Void, String> {
    /** Pixels per PDF point: 2 gives 144 dpi. */
    private static final int SCALE = 2;

    public interface OnBitmapCompleteListener {
        void onError(Throwable t, int bitmapIndex);

        void onSuccess(String imagePath, int width, int height, int bitmapIndex);
    }

    private final PdfiumCore pdfiumCore;
    private final PdfDocument pdfDocument;
    private final String md5;
    private final int index;
    private final OnBitmapCompleteListener listener;
    private int width;
    private int height;
    /**
     * Set only when doInBackground fails; onPostExecute passes it on when the path is null.
     */
    private Throwable error;

    public GetBitmapAsyncTask(PdfiumCore pdfiumCore, PdfDocument pdfDocument, String md5, int index,
                              OnBitmapCompleteListener listener) {
        this.pdfiumCore = pdfiumCore;
        this.pdfDocument = pdfDocument;
        this.md5 = md5;
        this.index = index;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            File file = new File(Config.DEFAULT_PATH_FILE + "pages/", md5 + "_" + index + ".png");
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the header for the size, without decoding pixels. A file that is not
                // a readable image gives an outWidth of 0 or less and is rendered again and
                // overwritten.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                if (options.outWidth > 0) {
                    width = options.outWidth;
                    height = options.outHeight;
                    return file.getPath();
                }
            }
            Bitmap bitmap;
            // one document is shared by all its pages' tasks
            synchronized (pdfDocument) {
                pdfiumCore.openPage(pdfDocument, index);
                // For example, a 595 by 842 point page becomes a 1190 by 1684 pixel bitmap.
                width = pdfiumCore.getPageWidthPoint(pdfDocument, index) * SCALE;
                height = pdfiumCore.getPageHeightPoint(pdfDocument, index) * SCALE;
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pdfiumCore.renderPageBitmap(pdfDocument, bitmap, index, 0, 0, width, height);
            }
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
                // Recycled once written, since only the file path is passed on.
                bitmap.recycle();
            }
            return file.getPath();
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            listener.onError(error, index);
        } else {
            listener.onSuccess(path, width, height, index);
        }
    }
}
