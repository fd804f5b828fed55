/*
 * Shows one page of a PDF as a zoomable image inside a pager. The page's core, document, hash and
 * index arrive through setPdfCore, which can be called before or after the view exists. Whichever
 * of setPdfCore or onCreateView runs with both the data and the view present starts a background
 * render. When the render succeeds, the page image file is loaded into the PhotoView and the page
 * size is kept. The fragment also exposes the image's display rectangle, and it can forward
 * touches on the image to a RectTotvView.
 */
package quarerio.ui.fragment;

import android.app.Activity;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.customcontrols.photoview.PhotoView;
import com.y2w.uikit.customcontrols.photoview.PhotoViewAttacher;
import com.y2w.uikit.customcontrols.view.RoundProgressBar;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import quarerio.base.AppContext;
import quarerio.common.GetBitmapAsyncTask;
import quarerio.ui.widget.RectTotvView;

public class FileBrowseFragment extends Fragment {

    /**
     * The Activity the fragment is shown in, set when its view is made, used for error toasts.
     */
    private Activity activity;
    PhotoView iv_preview;

    TextView rotateButton;
    RoundProgressBar progressBar;
    RelativeLayout rl_preview;

    /**
     * Size reported for the rendered page bitmap; both stay 0 until a render succeeds.
     */
    private int pageWidth;
    private int pageHeight;

    /**
     * Used only to build the 1-based page number in the error toast.
     */
    int pageNum;

    private PdfiumCore pdfiumCore;
    private PdfDocument pdfDocument;
    private String pdfMD5;
    /**
     * Passed unchanged to GetBitmapAsyncTask as the index of the bitmap to produce.
     */
    int index;


    /**
     * Returns a fragment with an empty argument bundle; the page data must be supplied afterwards
     * through setPdfCore.
     */
    public static FileBrowseFragment newInstance(Activity _activity) {

        FileBrowseFragment newFragment = new FileBrowseFragment();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);

        return newFragment;
    }

    public void setPdfCore(PdfiumCore pdfiumCore, PdfDocument pdfDocument, String pdfMD5, int index, int pageNum) {
        this.pdfiumCore = pdfiumCore;
        this.pdfDocument = pdfDocument;
        this.pdfMD5 = pdfMD5;
        this.index = index;
        this.pageNum = pageNum;

        // Before onCreateView the view is null, so rendering is left to onCreateView. Failures
        // while starting the task are swallowed.
        if (iv_preview != null) {
            try {
                showPhotoView();
            } catch (Exception e) {
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();

        View view = inflater.inflate(R.layout.file_browse_pager_item, container, false);
        rl_preview = (RelativeLayout) view.findViewById(R.id.rl_preview);
        iv_preview = (PhotoView) view.findViewById(R.id.iv_preview);
        rotateButton = (TextView) view.findViewById(R.id.message_image_rotate);
        rotateButton.setVisibility(View.GONE);
        progressBar = (RoundProgressBar) view.findViewById(R.id.rb_image);

        // Rendering needs a non-empty hash and both PDF objects. Otherwise the view gets the
        // default image, loaded from an empty address.
        if (!StringUtil.isEmpty(pdfMD5) && pdfiumCore != null && pdfDocument != null) {

            showPhotoView();
        } else {
            ImagePool.getInstance(AppContext.getAppContext()).load("", null, iv_preview, R.drawable.img_default);
        }

        // Returning false leaves the long press unconsumed.
        iv_preview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                imageViewLongClickEvent();
                return false;
            }
        });

        return view;
    }


    /**
     * Each call starts a new task, so a later setPdfCore triggers a fresh render of the newly
     * given page.
     */
    private void showPhotoView() {
        //启动任务获取PDF分辨图片等操作
        GetBitmapAsyncTask getBitmapAsyncTask = new GetBitmapAsyncTask(pdfiumCore, pdfDocument, pdfMD5, index, new GetBitmapAsyncTask.OnBitmapCompleteListener() {
            @Override
            public void onError(Throwable t, int bitmapIndex) {
                // pageNum is zero-based, so page 0 is reported to the user as page 1.
                ToastUtil.ToastMessage(activity, "第" + (pageNum + 1) + "页打开失败,请重试");
            }

            @Override
            public void onSuccess(String imagePath, int width, int height, int bitmapIndex) {
                try {
                    pageWidth = width;
                    pageHeight = height;

                    ImagePool.getInstance(AppContext.getAppContext()).load("file://" + imagePath, null, iv_preview, 0);
                } catch (Exception e1) {
                }
            }
        });
        //在线程池中执行
        getBitmapAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ImageView长按点击事件
     */
    private void imageViewLongClickEvent() {

        // Maps the touch point from view coordinates to page coordinates. For example, a page 1240
        // wide shown in a view 620 wide gives scalex 2, so a touch at x 100 maps to 200.
        int viewwidth = iv_preview.getWidth();
        int viewheight = iv_preview.getHeight();
        float scalex = pageWidth / (float) viewwidth;//缩放比例
        float scaley = pageHeight / (float) viewheight;
        float x = iv_preview.getViewX();
        float y = iv_preview.getViewY();
        float scaledX = x * scalex;//缩放后的坐标大小
        float scaledY = y * scaley;


    }

    /**
     * 返回显示图片距离view的边际
     * @return
     */
    public RectF getImageRectF(){
        // Returns null until onCreateView has created the PhotoView.
        return iv_preview != null?iv_preview.getDisplayRect():null;
    }


    /**
     * Has an effect only after the view exists and has an attacher; each call replaces the
     * attacher's touch hook.
     */
    public void setOnTouch(final RectTotvView rectTotvView) {

        if (iv_preview!=null) {
            PhotoViewAttacher photoViewAttacher = iv_preview.getPhotoViewAttacher();
            if (photoViewAttacher !=null){
                photoViewAttacher.setListenTouch(new PhotoViewAttacher.ListenTouch() {
                    @Override
                    public boolean setOnTouch(MotionEvent event) {
                        // With no target view, the hook returns false.
                        if (rectTotvView!=null) {
                            return rectTotvView.setonTouchEvent(event);
                        }
                        return false;
                    }


                });
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
