package quarerio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pritero.quarerio.R;

import quarerio.service.Back;

/**
 * A title, one line of text to edit and two buttons. The constructor shows it. The left button
 * closes it before its callback; the right button only calls back, so its caller can check the
 * text and close the dialog itself.
 */
public class Y2wEditDialog extends Dialog {
    private TextView tv_title;
    private EditText et_text;
    private Button leftButton, rightButton;

    public Y2wEditDialog(Context context) {
        super(context, R.style.UikitDialog);
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.y2w_dialog_edit);
        tv_title = (TextView) findViewById(R.id.dialog_title);
        et_text = (EditText) findViewById(R.id.dialog_edit);
        leftButton = (Button) findViewById(R.id.dialog_left);
        rightButton = (Button) findViewById(R.id.dialog_right);
        setLeftOnClick(leftButton.getText().toString(), null);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setContextText(String text) {
        et_text.setText(text);
        et_text.setSelection(et_text.getText().length());
    }

    /** The edited text without surrounding blanks. */
    public String getEdtText() {
        return et_text.getText().toString().trim();
    }

    public void setLeftOnClick(String text, final Back.ListenBack listenBack) {
        leftButton.setText(text);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listenBack != null) {
                    listenBack.onListenBack(v);
                }
            }
        });
    }

    public void setRightOnClick(String text, final Back.ListenBack listenBack) {
        rightButton.setText(text);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenBack != null) {
                    listenBack.onListenBack(v);
                }
            }
        });
    }
}
