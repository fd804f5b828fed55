package com.y2w.uikit.customcontrols.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that zooms and drags its picture through a PhotoViewAttacher.
 */
public class PhotoView extends ImageView {
    private PhotoViewAttacher attacher;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
    }

    public PhotoViewAttacher getPhotoViewAttacher() {
        return attacher;
    }

    /** The picture's bounds on screen, in view coordinates; null without a picture. */
    public RectF getDisplayRect() {
        return attacher.getDisplayRect();
    }

    /** Where the last touch went down, in view coordinates. */
    public float getViewX() {
        return attacher.getViewX();
    }

    public float getViewY() {
        return attacher.getViewY();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // super's constructor sets a drawable before the attacher exists
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        attacher.update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        attacher.update();
    }
}
