package quarerio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritero.quarerio.R;

import quarerio.service.Back;

/**
 * Two-button dialog: a title, an optional text and a left and a right button. The constructor
 * shows it, so the setters can be called at once. Either button closes it before its callback
 * runs; a null callback only closes it.
 */
public class Y2wSelectDialog extends Dialog {
    private TextView tv_title, tv_content;
    private Button leftButton, rightButton;

    public Y2wSelectDialog(Context context) {
        super(context, R.style.UikitDialog);
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.y2w_dialog_select);
        tv_title = (TextView) findViewById(R.id.dialog_title);
        tv_content = (TextView) findViewById(R.id.dialog_content);
        leftButton = (Button) findViewById(R.id.dialog_left);
        rightButton = (Button) findViewById(R.id.dialog_right);
        setButton(leftButton, null);
        setButton(rightButton, null);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setcontent(String content) {
        tv_content.setVisibility(View.VISIBLE);
        tv_content.setText(content);
    }

    public void setLeftOnClick(String text, Back.ListenBack listenBack) {
        leftButton.setText(text);
        setButton(leftButton, listenBack);
    }

    public void setRightOnClick(String text, Back.ListenBack listenBack) {
        rightButton.setText(text);
        setButton(rightButton, listenBack);
    }

    private void setButton(Button button, final Back.ListenBack listenBack) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listenBack != null) {
                    listenBack.onListenBack(v);
                }
            }
        });
    }
}
