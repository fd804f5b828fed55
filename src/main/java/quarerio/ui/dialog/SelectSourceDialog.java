/*
 * Shows a three-option picker dialog whose selected option is marked by swapping each row's icon
 * between a chosen and an unchosen drawable. The caller sets the initial index and an optional
 * listener before the dialog is created. onCreate then binds the views, wires the row clicks and
 * highlights the stored index. Tapping a row reports that row's label and index to the listener
 * and closes the dialog. Touching the background layout only closes it.
 */
package quarerio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pritero.quarerio.R;

public class SelectSourceDialog extends Dialog {

    /**
     * Root layout of the dialog; any touch on it cancels the dialog.
     */
    private RelativeLayout rl_view;

    /**
     * Holds this dialog so the anonymous listeners can cancel it; it is assigned in onCreate.
     */
    private SelectSourceDialog me;

    private Context context;

    /**
     * Index, 0 to 2, that is highlighted when onCreate runs; it is read only there, so it must be
     * set before the dialog is first shown.
     */
    private int currentPosition = 0;

    private LinearLayout ll_select_tv, ll_select_phone, ll_select_tvphone;
    private ImageView select_img_tv, select_img_phone, select_img_tvphone;

    /**
     * Optional callback; when it is null, a row click only redraws the icons and closes the
     * dialog.
     */
    private onOptionClickListener onOptionClickListener;

    public SelectSourceDialog(Context context) {
        // Uses the MenuDialog style, unlike the second constructor, which takes the theme from the
        // caller.
        super(context, R.style.MenuDialog);
        this.context = context;
    }

    public SelectSourceDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * 设置当前选中的位置
     *
     * @param position
     */
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    /**
     * 设置点击回调
     *
     * @param onOptionClickListener
     */
    public void setOnOptionClickListener(onOptionClickListener onOptionClickListener) {
        this.onOptionClickListener = onOptionClickListener;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        setContentView(R.layout.dialog_audio_select);

        rl_view = (RelativeLayout) findViewById(R.id.rl_message_dialog);
        // The handler returns false, so the touch is not consumed and still reaches the views
        // under it. Any exception from cancel is swallowed.
        rl_view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try {
                    me.cancel();
                } catch (Exception e) {
                }

                return false;
            }
        });
        ll_select_tv = (LinearLayout) findViewById(R.id.ll_select_tv);
        ll_select_phone = (LinearLayout) findViewById(R.id.ll_select_phone);
        ll_select_tvphone = (LinearLayout) findViewById(R.id.ll_select_tvphone);

        select_img_tv = (ImageView) findViewById(R.id.select_img_tv);
        select_img_phone = (ImageView) findViewById(R.id.select_img_phone);
        select_img_tvphone = (ImageView) findViewById(R.id.select_img_tvphone);

        // The click listeners are wired before the icons are set, and both steps need the views
        // found above.
        optionShow();
        setSelect_View(currentPosition);
    }

    /**
     * Marks exactly one of the three icons as chosen. An index outside 0 to 2, for example 3,
     * matches no branch and leaves all three icons as the layout inflated them.
     */
    private void setSelect_View(int position) {
        if (position == 0) {
            select_img_tv.setImageResource(R.drawable.audio_choice);
            select_img_phone.setImageResource(R.drawable.audio_unchoice);
            select_img_tvphone.setImageResource(R.drawable.audio_unchoice);
        } else if (position == 1) {
            select_img_tv.setImageResource(R.drawable.audio_unchoice);
            select_img_phone.setImageResource(R.drawable.audio_choice);
            select_img_tvphone.setImageResource(R.drawable.audio_unchoice);
        } else if (position == 2) {
            select_img_tv.setImageResource(R.drawable.audio_unchoice);
            select_img_phone.setImageResource(R.drawable.audio_unchoice);
            select_img_tvphone.setImageResource(R.drawable.audio_choice);
        }
    }

    private void optionShow() {
        ll_select_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redraws only when the row differs from the stored index. The field itself keeps
                // its value, so the caller learns the new index only through the listener.
                if (currentPosition != 0) {
                    setSelect_View(0);
                }
                // The listener receives the row's label and index before the dialog is cancelled.
                // Exceptions from cancel are ignored.
                if (onOptionClickListener != null)
                    onOptionClickListener.onOptionClick("电视", 0);
                try {
                    me.cancel();
                } catch (Exception e) {
                }
            }
        });

        ll_select_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPosition != 1) {
                    setSelect_View(1);
                }
                if (onOptionClickListener != null)
                    onOptionClickListener.onOptionClick("手机", 1);
                try {
                    me.cancel();
                } catch (Exception e) {
                }
            }
        });

        ll_select_tvphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPosition != 2) {
                    setSelect_View(2);
                }
                if (onOptionClickListener != null)
                    onOptionClickListener.onOptionClick("手机与对方电视通话", 2);
                try {
                    me.cancel();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Callback for a row click, given the row's text label and its index, 0 to 2.
     */
    public interface onOptionClickListener {
        void onOptionClick(String option, int position);
    }
}
