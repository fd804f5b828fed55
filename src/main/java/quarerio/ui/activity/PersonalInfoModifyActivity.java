/*
 * Shows one editable value and saves it through the matching call, with the case chosen by "flag"
 * in both onCreate and save. onCreate fills the field, or shows the old/new password pair instead.
 * initActionBar wires the save button to save. save checks the input, opens the progress dialog
 * and passes the request a callback from done, which closes the dialog and, on success, finishes
 * with RESULT_OK. The service URL is stored locally and returns at once, without a dialog.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import quarerio.common.UserInfo;
import quarerio.manage.Users;
import quarerio.service.Back;

/**
 * Edits one thing, chosen by the int extra "flag": 100 my name, 101 my password, 103 the name of
 * the device "userid" (shown from "modifytext"; returns "contactname" and "userId"), 105 the
 * service URL stored under "serviceurl".
 */
public class PersonalInfoModifyActivity extends Activity {
    /**
     * Values of the "flag" extra that choose what is edited.
     */
    private static final int FLAG_NAME = 100;
    private static final int FLAG_PASSWORD = 101;
    private static final int FLAG_DEVICE_NAME = 103;
    private static final int FLAG_SERVICE_URL = 105;

    private Context context;
    private int flag;
    /**
     * Device id for FLAG_DEVICE_NAME. It is sent to contactUpdate and returned as "userId".
     */
    private String userid;
    /**
     * Key under which UserInfo keeps the service URL, used both for reading and for saving it.
     */
    private String serviceurl;
    private EditText et_modify;
    private EditText et_old_password;
    private EditText et_new_password;
    /**
     * Set by showProgress just before each remote call, so the callbacks from done dismiss the
     * dialog of that call.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalinfomodify);
        context = this;
        Bundle bundle = getIntent().getExtras();
        flag = bundle.getInt("flag");
        userid = bundle.getString("userid");
        serviceurl = bundle.getString("serviceurl");

        et_modify = (EditText) findViewById(R.id.et_modify);
        et_old_password = (EditText) findViewById(R.id.et_old_password);
        et_new_password = (EditText) findViewById(R.id.et_new_password);
        String title;
        // In this chain, any flag other than 100, 101 or 103 shows the service URL.
        if (flag == FLAG_NAME) {
            title = "修改名称";
            et_modify.setText(Users.getInstance().getCurrentUser().getEntity().getName());
        } else if (flag == FLAG_PASSWORD) {
            title = "修改密码";
            // The password case hides the single field and shows the old/new pair instead.
            et_modify.setVisibility(View.GONE);
            findViewById(R.id.ll_password).setVisibility(View.VISIBLE);
        } else if (flag == FLAG_DEVICE_NAME) {
            title = "修改备注";
            et_modify.setText(bundle.getString("modifytext"));
        } else {
            title = "服务地址";
            et_modify.setText(UserInfo.getServerUrl(serviceurl));
        }
        // Puts the cursor after the prefilled text, so typing appends to it.
        et_modify.setSelection(et_modify.getText().length());
        initActionBar(title);
    }

    private void initActionBar(String title) {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(title);
        actionbar.getCustomView().findViewById(R.id.left_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_right_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        tv_right_oper.setText(R.string.modify_save);
        tv_right_oper.setVisibility(View.VISIBLE);
        tv_right_oper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        final String text = et_modify.getText().toString().trim();
        // The service URL is saved as typed, even when empty, and no server call is made.
        if (flag == FLAG_SERVICE_URL) {
            UserInfo.setServerUrl(serviceurl, text);
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (flag == FLAG_PASSWORD) {
            String oldPassword = et_old_password.getText().toString();
            String password = et_new_password.getText().toString();
            // Unlike the single field, the password fields are not trimmed.
            if (StringUtil.isEmpty(oldPassword) || StringUtil.isEmpty(password)) {
                ToastUtil.ToastMessage(context, getString(R.string.Password_cannot_be_empty));
                return;
            }
            // Length is counted in chars: "abc12" (5) is refused and "abc123" (6) goes on.
            if (password.length() < 6) {
                ToastUtil.ToastMessage(context, getString(R.string.Password_cannot_be_short));
                return;
            }
            showProgress();
            // The password change returns an empty Intent as its result data.
            Users.getInstance().getRemote().changePassword(oldPassword, password, done(new Intent(), "密码修改成功"));
            return;
        }
        // Both the name and the device name need non-blank text after trimming.
        if (StringUtil.isEmpty(text)) {
            ToastUtil.ToastMessage(context, "名称不能为空");
            return;
        }
        showProgress();
        // Any flag that is left and is not 100 renames the device contact.
        if (flag == FLAG_NAME) {
            Users.getInstance().getRemote().updateUser(text, null, done(new Intent(), "修改成功"));
        } else {
            // The result carries the new name and the device id, so the caller can tell which
            // contact changed.
            Intent data = new Intent();
            data.putExtra("contactname", text);
            data.putExtra("userId", userid);
            Users.getInstance().getCurrentUser().getContacts().getRemote().contactUpdate(userid, text, done(data, "修改成功"));
        }
    }

    private void showProgress() {
        pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.modifying));
        pd.show();
    }

    /** On success returns data with RESULT_OK; on failure shows the server's message. */
    private Back.Callback done(final Intent data, final String message) {
        // Both outcomes dismiss pd, but only success finishes. On error the screen stays open with
        // the text, so the user can try again.
        return new Back.Callback() {
            @Override
            public void onSuccess() {
                pd.dismiss();
                ToastUtil.ToastMessage(context, message);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onError(int code, String error) {
                pd.dismiss();
                ToastUtil.ToastMessage(context, error);
            }
        };
    }
}
