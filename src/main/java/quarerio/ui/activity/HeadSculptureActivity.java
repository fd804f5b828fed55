/*
 * Shows the current user's avatar and lets the user replace it in three steps. First the system
 * content picker returns an image Uri. onActivityResult turns it into a file path. upload then
 * sends the file and, once the server answers with a file id, saves the new avatar URL to the user
 * profile. The progress dialog in pd is opened in upload and dismissed in every branch of the
 * upload callback.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galtavio.utils.Json;
import com.pritero.quarerio.R;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.FileUtil;
import quarerio.common.HeadImageView;
import quarerio.manage.Users;
import quarerio.model.messages.MessageFileReturn;
import quarerio.service.Back;
import quarerio.service.FileSrv;

/**
 * The user's avatar: shows it, and sets a picture chosen from the gallery as the new one
 * (uploaded to the attachment server), returning RESULT_OK.
 */
public class HeadSculptureActivity extends Activity {
    /**
     * Request code for the image picker; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_IMAGE = 1;

    private Context context;
    // "p2p": the current user's own avatar (SettingActivity, the only caller)
    private String type;
    private HeadImageView head_image;
    /**
     * Created anew for each upload and dismissed on every outcome of the upload callback.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headsculpture);
        context = this;
        type = getIntent().getExtras().getString("type");
        initActionBar();
        head_image = (HeadImageView) findViewById(R.id.head_image);
        // The avatar shown is the one currently stored on the user's entity, with the default icon
        // as fallback.
        head_image.loadBuddyAvatarbyurl(Users.getInstance().getCurrentUser().getEntity().getAvatarUrl(), R.drawable.default_person_icon);
        findViewById(R.id.bt_choose_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any openable image content qualifies; the chosen Uri comes back in
                // onActivityResult.
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });
    }

    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(R.string.headsculpture_title);
        actionbar.getCustomView().findViewById(R.id.left_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one with no data is ignored silently.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null) {
            // Content Uris are resolved to a local file path, because the upload works from a
            // path.
            String filePath = FileUtil.getPhotoPathFromContentUri(context, data.getData());
            // An empty path means the picked item could not be resolved to a file, so nothing is
            // uploaded.
            if (StringUtil.isEmpty(filePath)) {
                ToastUtil.ToastMessage(context, "选择文件不存在");
                return;
            }
            upload(filePath);
        }
    }

    private void upload(String filePath) {
        pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("正在上传头像..");
        pd.show();
        // Sends the file with the user's token to the attachment endpoint.
        FileSrv.getInstance().uploadMessagesFile(context, Users.getInstance().getCurrentUser().getToken(), "https://attachment.galtavio.com/v1/attachments", filePath);
        // The post is looked up in AppData by the same file path that was just passed to
        // uploadMessagesFile.
        AsyncMultiPartPost post = AppData.getInstance().getPost(filePath);
        // The callback is attached before execute below, so the server's reply reaches it.
        post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {
            @Override
            public void msg(String result) {
                MessageFileReturn fileReturn = MessageFileReturn.parse(new Json(result));
                // An empty id in the reply counts as a failed upload; the dialog is closed and the
                // avatar stays as it was.
                if (StringUtil.isEmpty(fileReturn.getId())) {
                    pd.dismiss();
                    ToastUtil.ToastMessage(context, "上传失败");
                    return;
                }
                // The avatar URL is the attachment base address plus the path built from the
                // returned id and md5.
                final String avatarUrl = "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(fileReturn.getId(), fileReturn.getMd5());
                Users.getInstance().getRemote().updateUser(null, avatarUrl, new Back.Callback() {
                    @Override
                    public void onSuccess() {
                        pd.dismiss();
                        head_image.loadBuddyAvatarbyurl(avatarUrl, R.drawable.default_person_icon);
                        ToastUtil.ToastMessage(context, "头像修改成功");
                        // The caller gets RESULT_OK only after the profile update succeeded; on
                        // failure the activity stays open.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int code, String error) {
                        pd.dismiss();
                        ToastUtil.ToastMessage(context, error);
                    }
                });
            }
        });
        post.execute();
    }
}
