package com.y2w.uikit.customcontrols.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A container around one refreshable view. The app's lists refresh only when the code asks
 * (MANUAL_REFRESH_ONLY), so a pull by the user starts nothing.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /** Refreshes only when the code asks; pulling does nothing. */
        MANUAL_REFRESH_ONLY
    }

    private final T refreshableView;
    private Mode mode = Mode.MANUAL_REFRESH_ONLY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
