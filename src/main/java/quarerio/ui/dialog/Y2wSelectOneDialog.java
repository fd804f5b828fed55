/*
 * Shows a message dialog with a title, an optional message and one button. Each constructor calls
 * show() at once, which makes Dialog run onCreate and inflate the layout. So setTitle, setcontent
 * and setRightOnClick can be called right after construction, because the views they use are found
 * in onCreate.
 */
package quarerio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritero.quarerio.R;

import quarerio.service.Back;

public class Y2wSelectOneDialog extends Dialog {
    private Context context;
    private TextView tv_title, tv_content;
    private Button negativeButton;
    /**
     * Refers to this dialog so the click listener can dismiss it.
     */
    private Y2wSelectOneDialog me;
    public Y2wSelectOneDialog(Context context) {
        super(context, R.style.MenuDialog);
        this.context = context;
        show();
    }

    public Y2wSelectOneDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        show();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        setContentView(R.layout.dialog_one_layout);
        tv_title = (TextView) findViewById(com.y2w.uikit.R.id.title);
        tv_content = (TextView) findViewById(R.id.message);
        negativeButton = (Button) findViewById(R.id.negativeButton);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setcontent(String content) {
        // The message view is made visible here, whatever its state in the layout, so the message
        // shows once content is set.
        tv_content.setVisibility(View.VISIBLE);
        tv_content.setText(content);
    }

    public void setRightOnClick(String text, final Back.ListenBack listenBack) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs. The callback gets the clicked
                // button, and with a null callback the click only closes the dialog.
                me.dismiss();
                if (null != listenBack) {
                    listenBack.onListenBack(v);
                }
            }
        });
    }
}
