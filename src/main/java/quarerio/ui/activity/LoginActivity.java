/*
 * Reuses RegisterActivity, replacing only its registerInit hook with the login layout and form.
 * The login button validates the two fields, then opens the inherited pd progress dialog and calls
 * the inherited login. Two public click handlers open RegisterActivity for sign-up or for a
 * forgotten password.
 */
package quarerio.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pritero.quarerio.R;

import quarerio.common.UserInfo;

//登录页面: SplashActivity opens it when no login is stored. It is a RegisterActivity for the
//sake of its login() (log in, sync, PushService, MainActivity); registerInit shows this layout.
public class LoginActivity extends RegisterActivity {
    private EditText loginAccountEdit;
    private EditText loginPasswordEdit;

    @Override
    public void registerInit() {
        setContentView(R.layout.activity_login);
        loginAccountEdit = (EditText) findViewById(R.id.et_login_account);
        loginPasswordEdit = (EditText) findViewById(R.id.et_login_secret);
        // The account field is prefilled with the stored account, so a returning user only types
        // the password.
        loginAccountEdit.setText(UserInfo.getAccount());

        //登录事件
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so leading or trailing spaces in the password are never
                // sent.
                String account = loginAccountEdit.getText().toString().trim();
                String pwd = loginPasswordEdit.getText().toString().trim();
                // Only the first empty field is reported, and focus moves to it; login is not
                // called.
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.Account_cannot_be_empty), Toast.LENGTH_SHORT).show();
                    loginAccountEdit.requestFocus();
                } else if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.Password_cannot_be_empty), Toast.LENGTH_SHORT).show();
                    loginPasswordEdit.requestFocus();
                } else {
                    // 进度条，表示正在登录
                    pd = new ProgressDialog(LoginActivity.this);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setMessage("正在登录中...");
                    pd.show();
                    login(account, pwd);
                }
            }
        });
    }

    /**
     * Public with a single View parameter, the form a layout's android:onClick needs.
     */
    public void registerClick(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void forgetClick(View view) {
        // The same RegisterActivity is opened, with "isforget" set to true for the password-reset
        // case.
        startActivity(new Intent(this, RegisterActivity.class).putExtra("isforget", true));
    }
}
