package quarerio.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The call screen's notice dialog. The call screen only declares a field of this type.
 */
public class AvDialog extends Dialog {

    public AvDialog(Context context) {
        super(context);
    }
}
