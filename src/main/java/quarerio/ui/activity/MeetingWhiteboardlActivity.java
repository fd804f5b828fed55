/*
 * Lists one session's file, image and whiteboard messages, opens them on the running meeting
 * screen's whiteboard and lets the user add new ones. onCreate reads the session id from the
 * intent and calls requestdate. requestdate looks up the Session, keeps it in wbSession and posts
 * the reversed message list to the handler with what 1. The add menu's entries all need wbSession
 * to be set: a blank board is created remotely, while a local, temp or user file comes back
 * through onActivityResult and is stored as a File message. Each stored message reaches the
 * handler with what 2, which appends it to the adapter list on the main thread.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.utils.Json;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quarerio.base.AppData;
import quarerio.base.ClientFactory;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.FileUtil;
import quarerio.entities.TempFileEntity;
import quarerio.entities.UserFileEntity;
import quarerio.entities.WhiteBoadEntity;
import quarerio.manage.Users;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.messages.MessageCrypto;
import quarerio.model.messages.MessageFileReturn;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;
import quarerio.service.FileSrv;
import quarerio.ui.adapter.GroupFileAdapter;

public class MeetingWhiteboardlActivity extends Activity {
    private GroupFileAdapter groupListAdapter;
    /**
     * sessionid is the key requestdate passes to getSessionBySessionId to find the session whose
     * files are listed.
     */
    private String sessionid, sessiontype, deviceId, sessionName;
    private Context context;
    /**
     * Shared progress dialog: requestdate, the blank-board action, sendCloudFile and
     * sendLocalFileMessage each assign a new one here before showing it. Their callbacks dismiss
     * whatever this field holds when they run.
     */
    private ProgressDialog pd;
    private ListView listView;
    private RelativeLayout rl_menu_top;
    /**
     * Stays null until requestdate's lookup succeeds. Each add-menu action checks it and shows a
     * retry toast while it is null, because new messages are created and stored through this
     * session.
     */
    private Session wbSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_whiteboards);
        context = this;
        sessionid = getIntent().getStringExtra("sessionid");
        sessiontype = getIntent().getStringExtra("sessiontype");
        deviceId = getIntent().getStringExtra("deviceId");
        sessionName = getIntent().getStringExtra("name");
        groupListAdapter = new GroupFileAdapter(this, MeetingWhiteboardlActivity.this);
        rl_menu_top = (RelativeLayout) findViewById(R.id.rl_menu_top);
        listView = (ListView) findViewById(R.id.lv_meetingwhiteboards);
        listView.setAdapter(groupListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // The adapter item at the tapped position is cast to MessageModel; a null item
                // makes the tap do nothing.
                final MessageModel messageModel = (MessageModel) groupListAdapter.getItem(position);
                if (messageModel != null) {
                    // The entity's type string picks the branch by comparing it with the
                    // MessageType names for Whiteboard, File and Image; any other type only gets
                    // an unsupported-format toast.
                    if (messageModel.getEntity().getType().equals(MessageType.Whiteboard.toString())) {
                        Json jsonContext = new Json(messageModel.getEntity().getContent());
                        String channelId=jsonContext.getStr("channelId");
                        String whiteboardId=jsonContext.getStr("whiteboardId");
                        String whiteboardUrl=jsonContext.getStr("whiteboardUrl");
                        // Fallback board address built from the content's channelId and
                        // whiteboardId as query values; it is used only when whiteboardUrl is
                        // empty.
                        String weburl="https://enterprise.galtavio.com/server.html#/whiteboard/index.html?channelId="+channelId+"&whiteboardId="+whiteboardId;
                        // This screen closes and hands over the address only when the meeting
                        // screen's static instance is set; otherwise the tap has no effect.
                        if (AVCallMeetingActivity.avCallMeetingActivity!=null){
                            finish();
                            if (StringUtil.isEmpty(whiteboardUrl)){
                                AVCallMeetingActivity.avCallMeetingActivity.openWhiteBoard(weburl);
                            }else {
                                AVCallMeetingActivity.avCallMeetingActivity.openWhiteBoard(whiteboardUrl);
                            }
                        }
                    } else if (messageModel.getEntity().getType().equals(MessageType.File.toString())) {
                        Json json = new Json(messageModel.getEntity().getContent());
                        // The extension comes from the name in the content JSON. An empty
                        // extension, or one that is not image, pdf, ppt, doc or xls, is refused
                        // with a toast before any network call.
                        String ext= StringUtil.getFileExtensionName(json.getStr("name"));
                        if (StringUtil.isEmpty(ext)){
                            ToastUtil.ToastMessage(context, "暂不支持该格式文件预览");
                        }else if (!StringUtil.isImageWithSuffixName(ext)&&!StringUtil.isPdfFileWithSuffixName(ext)&&!StringUtil.isPPTFileWithSuffixName(ext)&&!StringUtil.isDocFileWithSuffixName(ext)&&!StringUtil.isXlsFileWithSuffixName(ext)){
                            ToastUtil.ToastMessage(context, "暂不支持该格式文件预览");
                        }else {
                            // A local dialog, separate from the pd field; the onError path
                            // dismisses it, and on success this screen finishes instead.
                            final ProgressDialog pd = new ProgressDialog(context);
                            pd.setCanceledOnTouchOutside(true);
                            pd.setMessage(context.getString(R.string.loading));
                            pd.show();
                            Json jsonContent = new Json(messageModel.getEntity().getContent());
                            String imgurl = jsonContent.getStr("src");
                            String imgId = null;
                            // extract the attachment id from ".../attachments/<id>/content"
                            if (!StringUtil.isEmpty(imgurl)) {
                                // For a src ending in attachments/abc123/content, splitting on
                                // attachments/ leaves abc123/content, and splitting that on
                                // /content leaves abc123 as imgId. A src without attachments/
                                // keeps imgId null, which leads to the failure toast below.
                                String[] attachments = imgurl.split("attachments/");
                                if (attachments.length > 1) {
                                    String[] contents = attachments[1].split("/content");
                                    if (contents.length > 0) {
                                        imgId = contents[0];
                                    }
                                }
                            }
                            if (StringUtil.isEmpty(imgId)) {
                                pd.dismiss();
                                ToastUtil.ToastMessage(context, "打开失败");
                            } else {
                                // The attachment id is resolved with the current user's token into
                                // its id, md5 and file name, which then build the viewer address.
                                ClientFactory.getInstance().getAttachmentInfo(Users.getInstance().getCurrentUser().getToken(), imgId, new Back.Result<MessageFileReturn>() {
                                    @Override
                                    public void onSuccess(final MessageFileReturn messageFileReturn) {
                                        // The file URL is the attachment host followed by the path
                                        // that getMD5FileUrl derives from the id and md5.
                                        String md5Imgurl = MessageFileReturn.getMD5FileUrl(messageFileReturn.getId(), messageFileReturn.getMd5());
                                        String imgsrc = "https://attachment.galtavio.com/v1/" + md5Imgurl;
                                        // key is the message id prefixed with M; it goes into the
                                        // viewer address together with md5, file name and file URL
                                        // as query values.
                                        String key="M"+messageModel.getEntity().getMid();
                                        String url ="https://enterprise.galtavio.com/server.html#/whiteboard/index.html?key="+key+ "&md5=" + messageFileReturn.getMd5() + "&name=" +messageFileReturn.getFileName()+ "&url=" + imgsrc;
                                        if (AVCallMeetingActivity.avCallMeetingActivity!=null){
                                            finish();
                                            AVCallMeetingActivity.avCallMeetingActivity.openWhiteBoard(url);
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        pd.dismiss();
                                        ToastUtil.ToastMessage(context, "打开失败");
                                    }
                                });
                            }
                        }
                    } else if (messageModel.getEntity().getType().equals(MessageType.Image.toString())) {
                        // Images open in ImageBrowseActivity instead of the whiteboard, with the
                        // session id, message id and raw content passed as extras.
                        Intent intent = new Intent(context, ImageBrowseActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("sessionId", messageModel.getEntity().getSessionId());
                        bundle.putString("messageId", messageModel.getEntity().getMid());
                        bundle.putString("content", messageModel.getEntity().getContent());
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else {
                        ToastUtil.ToastMessage(context, "暂不支持该格式文件预览");
                    }

                }
            }

        });
        // initActionBar wires the add button that toggles rl_menu_top, and requestdate starts the
        // asynchronous load that fills wbSession and the list.
        initActionBar();
        requestdate();
        // Tapping the menu overlay itself hides it; each menu entry below also hides it before
        // acting.
        rl_menu_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_menu_top.setVisibility(View.GONE);
            }
        });
        // The entries map to request codes handled in onActivityResult: local file 8, user file 9,
        // temp file 10. The blank board needs no result.
        LinearLayout line_new_white_tempfile = (LinearLayout) findViewById(R.id.load_tempfile);
        LinearLayout line_new_white_uersfile = (LinearLayout) findViewById(R.id.load_uersfile);
        LinearLayout line_new_white_blankwb = (LinearLayout) findViewById(R.id.blank_wb);
        LinearLayout file_local = (LinearLayout) findViewById(R.id.file_local);
        line_new_white_blankwb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_menu_top.setVisibility(View.GONE);
                if (wbSession==null){
                    ToastUtil.ToastMessage(context,"请稍后再试");
                    return;
                }
                pd = new ProgressDialog(context);
                pd.setCanceledOnTouchOutside(false);
                pd.setMessage("正在创建中..");
                pd.show();
                // Creation runs in two remote steps: first the board is created, then a Whiteboard
                // message describing it is stored in wbSession. A failure at either step dismisses
                // pd and shows a failure toast.
                Users.getInstance().getCurrentUser().getWhiteBoard().getRemote().createBlankWb(new Back.Result<WhiteBoadEntity>() {
                    @Override
                    public void onSuccess(final WhiteBoadEntity whiteBoadEntity) {
                        // One timestamp string goes both into the encrypted content and into
                        // createMessage, so the two carry the same time.
                        String time = "" + System.currentTimeMillis();
                        // The content carries the board's channel id, id and name, an empty
                        // string, and blank as its kind.
                        String content = MessageCrypto.getInstance().encryWhiteBoard(whiteBoadEntity.getChannelId(), whiteBoadEntity.getId(), whiteBoadEntity.getName(), "", "blank", time);
                        final MessageModel temp = wbSession.getMessages().createMessage(content, MessageType.Whiteboard, time);
                        wbSession.getMessages().getRemote().store(temp, new Back.Result<MessageModel>() {
                            @Override
                            public void onSuccess(MessageModel model) {
                                // Posting what 2 through the handler moves the append onto the
                                // main thread, where handleMessage adds the stored model to the
                                // adapter list.
                                Message msg = new Message();
                                msg.what = 2;
                                msg.obj = model;
                                handler.sendMessage(msg);
                                pd.dismiss();
                            }

                            @Override
                            public void onError(int errorCode, String error) {
                                pd.dismiss();
                                ToastUtil.ToastMessage(context, "创建失败");
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String error) {
                        pd.dismiss();
                        ToastUtil.ToastMessage(context, "创建失败");
                    }
                });
            }
        });
        file_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_menu_top.setVisibility(View.GONE);
                if (wbSession==null){
                    ToastUtil.ToastMessage(context,"请稍后再试");
                }else {
                    // Opens the system picker for any openable content; the chosen Uri comes back
                    // under request code 8.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, 8);
                }

            }
        });
        line_new_white_tempfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_menu_top.setVisibility(View.GONE);
                if (wbSession==null){
                    ToastUtil.ToastMessage(context,"请稍后再试");
                }else {
                    Intent intent = new Intent(context, TempFilesActivity.class);
                    Bundle bundle = new Bundle();
                    // selecteFile and singleSelect ask the picker screen for a single file;
                    // onActivityResult reads only the first entry of choiceFile in any case.
                    bundle.putBoolean("selecteFile", true);
                    bundle.putBoolean("singleSelect", true);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 10);
                }
            }
        });
        line_new_white_uersfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_menu_top.setVisibility(View.GONE);
                if (wbSession==null){
                    ToastUtil.ToastMessage(context,"请稍后再试");
                }else {
                    Intent intent = new Intent(context, UserFileActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("selecteFile", true);
                    bundle.putBoolean("singleSelect", true);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 9);
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 8 is handled whenever data is non-null, without checking resultCode. Resolving the
        // Uri to a path or starting the upload may throw, and any such exception is shown as a
        // missing-file toast.
        if (requestCode == 8 && data != null) {
            try {
                String filePath = FileUtil.getPhotoPathFromContentUri(context, data.getData());
                sendLocalFileMessage(filePath);
            } catch (Exception e) {
                ToastUtil.ToastMessage(context, "选择文件不存在");
            }
        } else if (requestCode == 10) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle b = data.getExtras();
                // choiceFile arrives as a serialized ArrayList; a null or empty list means nothing
                // was picked and shows an import-failure toast.
                ArrayList<TempFileEntity> choiceFile = (ArrayList<TempFileEntity>) b.getSerializable("choiceFile");
                if (choiceFile != null && choiceFile.size() > 0) {
                    long size = 0;
                    int width = 0, height = 0;
                    // Size, width and height come from the temp file's extend JSON. Any failure
                    // leaves the remaining values at 0, and the file is still sent.
                    try {
                        Json jsonExtend = new Json(choiceFile.get(0).getExtend());
                        // For extend {"size":2048,"width":800,"height":600} the message gets 2048,
                        // 800 and 600. If only height is missing, size and width keep their parsed
                        // values.
                        size = jsonExtend.get("size").toLong();
                        width = jsonExtend.getInt("width");
                        height = jsonExtend.getInt("height");
                    } catch (Exception e) {
                    }
                    sendCloudFile(choiceFile.get(0).getUrl(), width, height, size, choiceFile.get(0).getName());
                } else {
                    ToastUtil.ToastMessage(context, "导入失败");
                }
            }
        } else if (requestCode == 9) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle b = data.getExtras();
                ArrayList<UserFileEntity> choiceFile = (ArrayList<UserFileEntity>) b.getSerializable("choiceFile");
                if (choiceFile != null && choiceFile.size() > 0) {
                    // User files carry width, height and size as fields, so no JSON parsing is
                    // needed on this path.
                    sendCloudFile(choiceFile.get(0).getUrl(), choiceFile.get(0).getWidth(), choiceFile.get(0).getHeight(), choiceFile.get(0).getSize(), choiceFile.get(0).getName());
                } else {
                    ToastUtil.ToastMessage(context, "导入失败");
                }
            }
        }
    }

    /**
     * Stores a File message pointing at an already hosted url, so nothing is uploaded. Width,
     * height and size are embedded in the content, with size turned into a string. It relies on
     * wbSession, which the menu checks require before a picker opens.
     */
    private void sendCloudFile(String url, int width, int height, long size, final String fileName) {
        pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("正在导入中..");
        pd.show();
        String time = "" + System.currentTimeMillis();
        // The two empty strings fill content fields that this path has no value for; time is
        // shared with createMessage.
        String content = MessageCrypto.getInstance().encryFile(url, "", "", width, height, fileName, "" + size, time);
        final MessageModel temp = wbSession.getMessages().createMessage(content, MessageType.File, time);
        wbSession.getMessages().getRemote().store(temp, new Back.Result<MessageModel>() {
            @Override
            public void onSuccess(MessageModel model) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = model;
                handler.sendMessage(msg);
                pd.dismiss();
            }

            @Override
            public void onError(int errorCode, String error) {
                pd.dismiss();
                ToastUtil.ToastMessage(context, "创建失败");
            }
        });
    }

    /**
     * Uploads a picked local file, then stores a File message pointing at the uploaded copy.
     * FileSrv starts the upload, and the AsyncMultiPartPost that AppData holds for the same path
     * is executed and given progress and result callbacks.
     */
    private void sendLocalFileMessage(String filePath) {
        File file = new File(filePath);
        if (file != null) {
            final long size = file.length();
            // The display name is the last path segment, so /sdcard/Download/plan.pdf gives
            // plan.pdf.
            String tmp[] = filePath.split("/");
            final String fileFullName = tmp[tmp.length - 1];
            pd = new ProgressDialog(MeetingWhiteboardlActivity.this);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("正在上传文件中..");
            pd.show();
            // uploadMessagesFile runs first so that AppData holds a post for filePath, which
            // getPost then returns for execution.
            FileSrv.getInstance().uploadMessagesFile(context, Users.getInstance().getCurrentUser().getToken(), "https://attachment.galtavio.com/v1/attachments", filePath);
            AsyncMultiPartPost post = AppData.getInstance().getPost(filePath);
            // The callbacks are attached after execute; they take effect once the post reports
            // progress or its result.
            post.execute();
            post.setCallBack(new AsyncMultiPartPost.CallBack() {
                @Override
                public void update(Integer progress) {
                    if (pd != null) {
                        // Progress is written into the shared pd's text: a progress of 40 shows
                        // the uploading text followed by 40%.
                        pd.setMessage("正在上传文件中.." + progress + "%");
                        if (progress == 100) {
                        }
                    }
                }

            });
            post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {

                @Override
                public void msg(String result) {
                    // The server reply is parsed into a MessageFileReturn. An empty id means no
                    // attachment was created, so the dialog closes and no message is stored.
                    Json json = new Json(result);
                    MessageFileReturn fileReturn = MessageFileReturn.parse(json);
                    if (StringUtil.isEmpty(fileReturn.getId())) {
                        pd.dismiss();
                        ToastUtil.ToastMessage(context, "发送失败");
                        return;
                    }
                    String time = "" + System.currentTimeMillis();
                    String md5Imgurl = MessageFileReturn.getMD5FileUrl(fileReturn.getId(), fileReturn.getMd5());
                    String netPath = "https://attachment.galtavio.com/v1/" + md5Imgurl;
                    // Local uploads send width and height as 0, and the size that File.length
                    // reported before the upload.
                    String content = MessageCrypto.getInstance().encryFile(netPath, "", "", 0, 0, fileFullName, "" + size, time);
                    final MessageModel temp = wbSession.getMessages().createMessage(content, MessageType.File, time);
                    wbSession.getMessages().getRemote().store(temp, new Back.Result<MessageModel>() {
                        @Override
                        public void onSuccess(MessageModel model) {
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = model;
                            handler.sendMessage(msg);
                            pd.dismiss();
                        }

                        @Override
                        public void onError(int errorCode, String error) {
                            pd.dismiss();
                            ToastUtil.ToastMessage(context, "创建失败");
                        }
                    });

                }
            });
        }
    }

    /**
     * Replaces the action bar with the chat bar layout. It sets the title, makes the right add
     * button toggle the menu overlay, hides the text operation and makes the left button close the
     * screen.
     */
    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView title = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        title.setText("文件列表");
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        ImageButton imageButtonright = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        imageButtonright.setVisibility(View.VISIBLE);
        imageButtonright.setImageResource(R.drawable.lyy_main_add);
        actionbar.getCustomView().findViewById(R.id.tv_right_oper).setVisibility(View.GONE);
        imageButtonright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rl_menu_top.getVisibility() == View.VISIBLE) {
                    rl_menu_top.setVisibility(View.GONE);
                } else {
                    rl_menu_top.setVisibility(View.VISIBLE);
                }
            }
        });
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Back calls finish and then still passes the key on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the thread that created the activity, so list and view updates from network
     * callbacks happen on the main thread. what 1 replaces the list, 2 appends one model, and 3
     * removes one model by message id.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // An empty result shows the empty-state view and a toast in place of the list.
                List<MessageModel> list = (List<MessageModel>) msg.obj;
                groupListAdapter.setMessageModelList(list);
                groupListAdapter.updateListView();
                if (list.size() > 0) {
                    findViewById(R.id.nowhiteboad).setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    ToastUtil.ToastMessage(MeetingWhiteboardlActivity.this, "没有查询到任何文件");
                    findViewById(R.id.nowhiteboad).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            } else if (msg.what == 2) {
                final MessageModel messageModel = (MessageModel) msg.obj;
                // The new model is appended to the adapter's own list object, so it shows at the
                // end once updateListView runs.
                List<MessageModel> list = groupListAdapter.getMessageModelList();
                list.add(messageModel);
                groupListAdapter.updateListView();
                findViewById(R.id.nowhiteboad).setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else if (msg.what == 3) {
                // Removes only the first entry whose mid matches, and shows the empty-state view
                // if the list becomes empty.
                String mid = (String) msg.obj;
                List<MessageModel> list = groupListAdapter.getMessageModelList();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getEntity().getMid().equals(mid)) {
                        list.remove(i);
                        break;
                    }
                }
                if (list.size() <= 0) {
                    findViewById(R.id.nowhiteboad).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }

            }
        }
    };

    /**
     * Looks up the session by sessionid, keeps it in wbSession, then fetches all of its file
     * messages. The list is reversed before being posted with what 1, so the adapter shows it in
     * the opposite order to the one returned.
     */
    private void requestdate() {
        pd= new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(true);
        pd.setMessage(getString(R.string.loading));
        pd.show();
        Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(sessionid, new Back.Result<Session>() {
            @Override
            public void onSuccess(final Session session) {
                wbSession=session;
                session.getMessages().getMessageFileAll(new Back.Result<List<MessageModel>>() {
                    @Override
                    public void onSuccess(List<MessageModel> messageModels) {
                        Message msg = new Message();
                        Collections.reverse(messageModels);
                        msg.obj = messageModels;
                        msg.what = 1;
                        handler.sendMessage(msg);
                        pd.dismiss();
                    }

                    @Override
                    public void onError(int code, String error) {
                        ToastUtil.ToastMessage(MeetingWhiteboardlActivity.this, "获取失败");
                        pd.dismiss();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(MeetingWhiteboardlActivity.this, "获取失败");
                pd.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page resume and pause are reported to the analytics agent on each resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
