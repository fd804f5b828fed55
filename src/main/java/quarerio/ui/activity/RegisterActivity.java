/*
 * Shows one form that either registers a new account or resets a forgotten password, chosen by the
 * boolean extra "isforget" read in onCreate. A code button sends the phone number to the remote
 * Users service and starts a 60-tick countdown on handlertime. Submitting validates the fields in
 * order, shows the shared ProgressDialog pd, and calls register or forgetPW. On success it chains
 * into login and then a sync of the current user, and only after the sync succeeds does it start
 * PushService, open MainActivity and finish. Remote errors reach the screen as toasts through
 * handler.
 */
package quarerio.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import quarerio.base.PushService;
import quarerio.manage.CurrentUser;
import quarerio.manage.Users;
import quarerio.service.Back;

//注册页面
public class RegisterActivity extends BaseActivity {
    private static final String TAG = "RegisterActivity";
    private EditText registerAccountEdit;
    private EditText registerNickNameEdit;
    private EditText registerPasswordEdit;
    private EditText registerCodeEdit;

    private Button bt_register;
    /**
     * Replaced with a new dialog on each valid submission; login() dismisses whichever instance is
     * current when its callbacks fire.
     */
    ProgressDialog pd;
    /**
     * Shows msg.obj as a short toast and ignores msg.what, so the 101 and 131 codes that the
     * callbacks copy into msg.what change nothing on screen. As a field it is bound to the looper
     * of the thread that constructs the activity.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            ToastUtil.showToast(RegisterActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Read before registerInit() because that method uses the flag to pick the title and hide
        // the nickname row; a missing extra means registration mode.
        isforget=getIntent().getBooleanExtra("isforget",false);
        // Kept so that anonymous listeners and callbacks can pass a Context to the analytics event
        // calls.
        context=this;
        registerInit();
    }

    public void registerInit() {
        registerAccountEdit = (EditText) findViewById(R.id.et_register_account);
        registerNickNameEdit = (EditText) findViewById(R.id.et_register_nickname);
        registerPasswordEdit = (EditText) findViewById(R.id.et_register_secret);
        registerCodeEdit = (EditText) findViewById(R.id.et_register_code);
        bt_register = (Button) findViewById(R.id.bt_register);

        TextView text_title = (TextView) findViewById(R.id.text_title);
        // In reset mode the nickname row and the view after it are hidden, and forget() never
        // reads the nickname field.
        if(isforget){
            text_title.setText("忘记密码");
            findViewById(R.id.rl_register_nickname).setVisibility(View.GONE);
            findViewById(R.id.v_register_2).setVisibility(View.GONE);
        }else{
            text_title.setText("注册");
        }

        registerAccountEdit.addTextChangedListener(textWatcher);
        registerNickNameEdit.addTextChangedListener(textWatcher);
        registerPasswordEdit.addTextChangedListener(textWatcher);

        //注册事件
        bt_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode fixed in onCreate decides which request the single submit button sends.
                if (isforget){
                    forget();
                }else{
                    register();
                }
            }
        });

        ImageButton left_close= (ImageButton) findViewById(R.id.left_close);
        left_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        get_code = (Button)findViewById(R.id.get_code);
        get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String account = registerAccountEdit.getText().toString().trim();
                // Only an empty trimmed number is rejected here; the format is not checked before
                // sending.
                if(StringUtil.isEmpty(account)){
                    ToastUtil.ToastMessage(RegisterActivity.this, "请输入手机号码");
                }else{
                    // Restarts the countdown from zero and disables the button before the request
                    // returns, so the button stays locked for the full 60 ticks even when
                    // sendPhone reports an error.
                    count=0;
                    get_code.setClickable(false);
                    Message msg1 = new Message();
                    msg1.what = 1;
                    // The first tick arrives after one second; each handled tick schedules the
                    // next one in handlertime.
                    handlertime.sendMessageDelayed(msg1, 1000);
                    MobclickAgent.onEvent(context, "btn_identifying_code");
                    // Success is silent; only an error message is shown to the user.
                    Users.getInstance().getRemote().sendPhone(account,new Back.Callback() {
                        @Override
                        public void onSuccess() {
                        }
                        @Override
                        public void onError(int code, String error) {
                            ToastUtil.ToastMessage(RegisterActivity.this, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * 忘记密码
     */
    private void forget() {
        // Checks stop at the first failure, each showing a toast and focusing the field: account,
        // password present, password at least 6 characters, then code. Lengths are measured after
        // trim(), so a password typed as " abc12 " counts as 5 characters and is rejected as too
        // short.
        final String account = registerAccountEdit.getText().toString().trim();
        final String pwd = registerPasswordEdit.getText().toString().trim();
        String code = registerCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, getResources().getString(R.string.Account_cannot_be_empty), Toast.LENGTH_SHORT).show();
            registerAccountEdit.requestFocus();
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, getResources().getString(R.string.Password_cannot_be_empty), Toast.LENGTH_SHORT).show();
            registerPasswordEdit.requestFocus();
        } else if(pwd.length()<6){
            Toast.makeText(this, getResources().getString(R.string.Password_cannot_be_short), Toast.LENGTH_SHORT).show();
            registerPasswordEdit.requestFocus();
        } else if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, getResources().getString(R.string.Code_cannot_be_empty), Toast.LENGTH_SHORT).show();
            registerCodeEdit.requestFocus();
        } else {
            // 进度条，表示正在修改
            pd = new ProgressDialog(this);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("正在修改中...");
            pd.show();

            // Called here before the remote request and again inside login().
            Users.getInstance().getCurrentUser().initCurrentUser();
            Users.getInstance().getRemote().forgetPW(account,pwd,code,new Back.Callback() {
                @Override
                public void onSuccess() {
                    MobclickAgent.onEvent(context, "forget_password_success");
                    // A successful reset logs straight in with the new password; pd stays up until
                    // login() dismisses it.
                    login(account,pwd);
                }
                @Override
                public void onError(int errorCode, String error) {
                    // The dialog is closed before the toast is queued, leaving the user on the
                    // form to retry.
                    pd.dismiss();
                    Message msg = new Message();
                    msg.obj = error;
                    if (errorCode == 101) {
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else if (errorCode == 131) {
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }else{
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * 注册
     */
    private void register() {
        // Same validation order as forget(), with the nickname checked second, right after the
        // account.
        final String account = registerAccountEdit.getText().toString().trim();
        final String username = registerNickNameEdit.getText().toString().trim();
        final String pwd = registerPasswordEdit.getText().toString().trim();
        String code = registerCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, getResources().getString(R.string.Account_cannot_be_empty), Toast.LENGTH_SHORT).show();
            registerAccountEdit.requestFocus();
        } else if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, getResources().getString(R.string.User_name_cannot_be_empty), Toast.LENGTH_SHORT).show();
            registerNickNameEdit.requestFocus();
        }else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, getResources().getString(R.string.Password_cannot_be_empty), Toast.LENGTH_SHORT).show();
            registerPasswordEdit.requestFocus();
        } else if(pwd.length()<6){
            Toast.makeText(this, getResources().getString(R.string.Password_cannot_be_short), Toast.LENGTH_SHORT).show();
            registerPasswordEdit.requestFocus();
        } else if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, getResources().getString(R.string.Code_cannot_be_empty), Toast.LENGTH_SHORT).show();
            registerCodeEdit.requestFocus();
        } else {
            // 进度条，表示正在注册
            pd = new ProgressDialog(this);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("正在注册中...");
            pd.show();

            Users.getInstance().getCurrentUser().initCurrentUser();
            Users.getInstance().getRemote().register(account,pwd,username,code,new Back.Callback() {
                @Override
                public void onSuccess() {
                    // Registration success logs in with the same account and password; pd stays
                    // visible until login() finishes.
                    login(account,pwd);
                }
                @Override
                public void onError(int errorCode, String error) {
                    pd.dismiss();
                    Message msg = new Message();
                    msg.obj = error;
                    if (errorCode == 101) {
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else if (errorCode == 131) {
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }else{
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }


    /**
     * Relies on pd having been shown by forget(), register() or LoginActivity. Every path through
     * the nested callbacks dismisses it.
     */
    void login(String account,String password) {
        Users.getInstance().getCurrentUser().initCurrentUser();
        Users.getInstance().getRemote().login(account, password, new Back.Result<CurrentUser>() {
            @Override
            public void onSuccess(CurrentUser currentUser) {
                // The sync runs only after login succeeds; if it fails, the only visible effect is
                // the dialog closing, and the user stays on this form.
                Users.getInstance().getCurrentUser().getRemote().sync(new Back.Callback() {
                            @Override
                            public void onSuccess() {
                                pd.dismiss();
                                // PushService is started before MainActivity opens, and finish()
                                // removes this form from the back stack.
                                Intent pushservice =new Intent(RegisterActivity.this,PushService.class);
                                startService(pushservice);
                                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                                finish();
                            }
                            @Override
                            public void onError(int errorCode, String error) {
                                pd.dismiss();
                            }
                });
            }
            @Override
            public void onError(int errorCode, String error) {
                pd.dismiss();
                Message msg = new Message();
                msg.obj = error;
                // As in register and reset, every login error is shown as a toast.
                if (errorCode == 101) {
                    msg.what = 1;
                    handler.sendMessage(msg);
                } else if (errorCode == 131) {
                    msg.what = 2;
                    handler.sendMessage(msg);
                }else{
                    handler.sendMessage(msg);
                }
            }

        });
    }

    @Override
    public void back(View view) {
        // back() and loginClick() both just close this form, returning to whatever screen opened
        // it.
        finish();
    }

    public void loginClick(View view){
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the call in onPause so the analytics agent records this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Ticks elapsed in the current countdown; reset to 0 on each code request.
     */
    private int count=0;
    private Button get_code;
    /**
     * Each what==1 message stands for one second: count goes up and the label shows the seconds
     * left, and the 60th tick re-enables the button with its retry text instead of scheduling
     * another tick.
     */
    private Handler handlertime = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                count++;
                // Java evaluates + left to right, so 60 - count is computed as a number before
                // being joined to the text; the first tick shows 59 and the 59th shows 1.
                get_code.setText(60 - count + "秒后重新获取");
                if (count == 60) {
                    get_code.setClickable(true);
                    get_code.setText("重新获取");
                } else {
                    Message msg1 = new Message();
                    msg1.what = 1;
                    handlertime.sendMessageDelayed(msg1, 1000);
                }
            }else if(msg.what==2){
            }

        }
    };

    private Context context;
    /**
     * Fixed in onCreate from the intent extra; true selects password reset mode.
     */
    private boolean isforget;

    private TextWatcher textWatcher= new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
