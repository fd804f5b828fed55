package quarerio.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An overlay on the page picture where the user drags out a frame to show on the TV. The picture
 * forwards its touches here (setonTouchEvent); the frame is drawn and, when the finger lifts,
 * reported as fractions of the picture: x and y of its top left corner, its width and its height,
 * each from 0 to 1.
 */
public class RectTotvView extends View {
    /** A drag shorter than this, in pixels, on either side makes no frame. */
    private static final float MIN_SIDE = 10;

    /** onListenBack gets the frame; getImageRectF gives the picture's bounds in this view. */
    public interface ListenSizeBack {
        void onListenBack(float x, float y, float width, float height);

        RectF getImageRectF();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private ListenSizeBack listenSizeBack;
    private RectF image;
    private float startX;
    private float startY;

    public RectTotvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.rgb(0xff, 0x8c, 0x00));
    }

    public void setListenSizeBack(ListenSizeBack listenSizeBack) {
        this.listenSizeBack = listenSizeBack;
    }

    /** Takes a touch on the picture; true when it was used for the frame. */
    public boolean setonTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                image = listenSizeBack != null ? listenSizeBack.getImageRectF() : null;
                if (image == null || image.isEmpty()) {
                    image = null;
                    return false;
                }
                startX = clamp(event.getX(), image.left, image.right);
                startY = clamp(event.getY(), image.top, image.bottom);
                frame.set(startX, startY, startX, startY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (image == null) {
                    return false;
                }
                float x = clamp(event.getX(), image.left, image.right);
                float y = clamp(event.getY(), image.top, image.bottom);
                frame.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (frame.width() >= MIN_SIDE && frame.height() >= MIN_SIDE) {
                        listenSizeBack.onListenBack((frame.left - image.left) / image.width(),
                                (frame.top - image.top) / image.height(),
                                frame.width() / image.width(), frame.height() / image.height());
                    } else {
                        frame.setEmpty();
                    }
                    image = null;
                }
                return true;
            default:
                return image != null;
        }
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!frame.isEmpty()) {
            canvas.drawRect(frame, paint);
        }
    }
}
