/*
 * Shows the current user's cloud files as a folder browser with a breadcrumb row, and runs the
 * file actions: open, rename, move, delete, forward, stash to the briefcase, cast to a paired TV
 * device, create folders and whiteboards, upload local files and import stashed temp files. Each
 * list refresh takes the same path: a folder id is resolved to its children from the user's file
 * store, posted as message 1 to updateHandler, sorted folders first and handed to the adapter.
 * Successful remote changes to the file list end with syncFiles, which pulls from the server and
 * reposts the children of current_item. current_item, currenFileDataList and the breadcrumb views
 * are shared state that setCurrentData and the breadcrumb clicks keep in step.
 */
package quarerio.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.ImageUtil;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.WeichatUtil;
import quarerio.entities.MessageEntity;
import quarerio.entities.TempFileEntity;
import quarerio.entities.UserFileEntity;
import quarerio.entities.WhiteBoadEntity;
import quarerio.entities.WhiteBoadPageEntity;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.UserFileModel;
import quarerio.model.messages.MessageCrypto;
import quarerio.model.messages.MessageFileReturn;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;
import quarerio.service.FileSrv;
import quarerio.ui.activity.AVCallMeetingActivity;
import quarerio.ui.activity.ChooseSessionActivity;
import quarerio.ui.activity.MeetingDeviceActivity;
import quarerio.ui.activity.MoreImageBrowseActivity;
import quarerio.ui.activity.MoveFilesActivity;
import quarerio.ui.adapter.CloudFileAdapter;
import quarerio.ui.dialog.Y2wDialog;
import quarerio.ui.dialog.Y2wEditDialog;

import org.apache.http.HttpResponse;

/**
 * 文件列表
 */
public class CloudStorageFragment extends Fragment {

    /**
     * Both activity and context hold the same getActivity() result, assigned in onCreateView, so
     * every method that uses them must run after the view exists.
     */
    private Activity activity;
    private Context context;
    private CloudFileAdapter cloudFileAdapter;
    private ListView lv_files;

    /**
     * Folder whose children are listed; it starts as the root entry with an empty id built in
     * cloudFileInit, and its entity id is the parent id given to new folders, whiteboards, uploads
     * and imports.
     */
    private UserFileModel current_item;//当前路径
    private String DEFAULT = "default";
    private boolean isfirst = true;
    /**
     * Holds one breadcrumb TextView per entry of viewList, in the same order.
     */
    private LinearLayout layout_file_folder;
    //用户处理进度条
    private ProgressDialog loadTempFilepd;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment and all list updates run there. Message 1 carries an ArrayList of files
     * to display; message 2 marks the end of a temp file import.
     */
    Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //更新组
            if (msg.what == 1) {
                // The cast holds for every sender in this class, since each one casts the
                // getChildFiles result to ArrayList before posting.
                ArrayList<UserFileModel> tempFileDataList = (ArrayList<UserFileModel>) msg.obj;
                // The field is replaced rather than cleared, so the click listeners index into
                // exactly the list the adapter was last given; a null or empty input leaves it
                // empty and the list blank.
                currenFileDataList = new ArrayList<>();
                if (tempFileDataList != null && tempFileDataList.size() > 0) {
                    ArrayList<UserFileModel> bottomList = new ArrayList<>();
                    for (int i = 0; i < tempFileDataList.size(); i++) {
                        // A stable split: folders keep their relative order, then every other item
                        // follows in its original order. For example [a.txt, F1 folder, b.png, F2
                        // folder] becomes [F1, F2, a.txt, b.png].
                        if ("folder".equals(tempFileDataList.get(i).getEntity().getType())) {
                            currenFileDataList.add(tempFileDataList.get(i));
                        } else {
                            bottomList.add(tempFileDataList.get(i));
                        }
                    }
                    currenFileDataList.addAll(bottomList);
                }
                cloudFileAdapter.setUserFileModelList(currenFileDataList);
                cloudFileAdapter.updateListView();
            } else if (msg.what == 2) {
                syncFiles();
                ToastUtil.ToastMessage(context, "导入完成");
                if (loadTempFilepd != null && loadTempFilepd.isShowing()) {
                    loadTempFilepd.dismiss();
                }
            }

        }
    };
    /**
     * True while a remote sync is in flight; set and cleared only by syncFiles and its callbacks.
     */
    private boolean isSync = false;
    /**
     * Records that syncFiles was called during a running sync, so exactly one more sync runs when
     * the current one ends, however many calls came in meanwhile.
     */
    private boolean needSync = false;
    // 列表
    private ArrayList<UserFileModel> currenFileDataList = new ArrayList<>();
    /**
     * Breadcrumb views in display order: the first is the root and the last belongs to
     * current_item. Each view's tag is its UserFileModel.
     */
    private List<View> viewList = new ArrayList<>();

    /**
     * The host activity and context are the ones the fragment is shown in, set when its view is
     * made. The arguments bundle is always empty.
     */
    public static CloudStorageFragment newInstance(Activity hostActivity, Context hostContext) {
        CloudStorageFragment newFragment = new CloudStorageFragment();

        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);

        return newFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume cloudFileInit has already loaded the root, so only later resumes
        // reload current_item from the local store; passing the same object means changeTitleView
        // adds no breadcrumb.
        if (!isfirst && current_item != null) {
            setCurrentData(current_item);
        } else {
            isfirst = false;
        }
        MobclickAgent.onPageStart("CloudStorageFragment");
        // Every resume also pulls from the server, which picks up changes made in screens opened
        // from here, such as MoveFilesActivity.
        syncFiles();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CloudStorageFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both fields are filled before cloudFileInit, whose adapter and listeners need them.
        activity = getActivity();
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_cloudfile_list, container, false);
        cloudFileInit(view);
        return view;
    }


    /**
     * Coalesces sync requests so at most one remote sync runs at a time. Example: three calls made
     * while a sync runs only set needSync, and when that sync ends a single follow-up sync runs.
     */
    public void syncFiles() {
        if (!isSync) {
            isSync = true;
            // needSync is cleared as the sync starts, so only calls made after this point trigger
            // a follow-up.
            needSync = false;
            Users.getInstance().getCurrentUser().getUserFiles().getRemote().sync(new Back.Callback() {
                @Override
                public void onSuccess() {
                    isSync = false;
                    // current_item is read when the sync finishes, not when it started, so a
                    // folder change during the sync is honoured; the list goes through
                    // updateHandler instead of being set on the adapter here.
                    ArrayList<UserFileModel> fileDataList = (ArrayList<UserFileModel>) Users.getInstance().getCurrentUser().getUserFiles().getChildFiles(current_item.getEntity().getId());
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = fileDataList;
                    updateHandler.sendMessage(msg);
                    // isSync is already false here, so the recursive call starts a new sync
                    // instead of just setting needSync again.
                    if (needSync) {
                        syncFiles();
                    }
                }

                @Override
                public void onError(int code, String error) {
                    // A failed sync shows nothing; only the pending follow-up, if any, is run.
                    isSync = false;
                    if (needSync) {
                        syncFiles();
                    }
                }
            });
        } else {
            needSync = true;
        }
    }

    /**
     * Must run after activity and context are set. Binds the adapter, loads the root into the list
     * and the breadcrumb row, then wires item clicks to open files and long clicks to the action
     * dialog.
     */
    public void cloudFileInit(View view) {
        lv_files = (ListView) view.findViewById(R.id.lv_files);
        layout_file_folder = (LinearLayout) view.findViewById(R.id.layout_file_folder);
        cloudFileAdapter = new CloudFileAdapter(activity, context);
        lv_files.setAdapter(cloudFileAdapter);

        // Root entry: getChildFiles with the empty id gives the first list shown, and the same
        // empty id becomes the parent id of items created before any folder is entered.
        UserFileEntity userFileEntity = new UserFileEntity();
        userFileEntity.setId("");
        userFileEntity.setName("全部");
        UserFileModel userFileModel = new UserFileModel(null, userFileEntity);
        setCurrentData(userFileModel);// 当前数据显示在title上

        // 子项单独点击事件
        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                // The size check drops clicks whose position lies outside the list currently held.
                if (currenFileDataList != null && currenFileDataList.size() > position) {
                    final UserFileModel userFileModel = currenFileDataList.get(position);
                    // The type decides the action: folders are entered through setCurrentData,
                    // which adds a breadcrumb; whiteboards open in AVCallMeetingActivity; anything
                    // else is routed by its extension.
                    if (!StringUtil.isEmpty(userFileModel.getEntity().getType()) && userFileModel.getEntity().getType().equals("folder")) {
                        //文件夹这，这时显示最下行
                        setCurrentData(userFileModel);
                    } else if (!StringUtil.isEmpty(userFileModel.getEntity().getType()) && userFileModel.getEntity().getType().equals("whiteboard")) {
                        //新白板打开
                        if (!StringUtil.isEmpty(userFileModel.getEntity().getUrl())) {
                            //从本地新建的
                            Intent intent = new Intent(activity, AVCallMeetingActivity.class);
                            // A whiteboard with a stored url, such as one made by createNew, opens
                            // that url directly with an empty channelId.
                            Bundle bundle = new Bundle();
                            bundle.putString("channelId", "");
                            bundle.putString("channelName", userFileModel.getEntity().getName());
                            bundle.putString("whiteboardUrl", userFileModel.getEntity().getUrl());
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } else {
                            //从其它地方接收过来的
                            Json json = new Json(userFileModel.getEntity().getExtend());
                            // Without a url, the channel id, whiteboard id and display name come
                            // from the entity's extend JSON, the same three keys createNew writes,
                            // and the page address is rebuilt from the two ids.
                            String channelId = json.getStr("channelId");
                            String whiteboardId = json.getStr("whiteboardId");
                            String name = json.getStr("name");
                            String weburl = "https://enterprise.galtavio.com/server.html#/whiteboard/index.html?channelId=" + channelId + "&whiteboardId=" + whiteboardId;

                            Intent intent = new Intent(activity, AVCallMeetingActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("channelId", channelId);
                            bundle.putString("channelName", name);
                            bundle.putString("whiteboardUrl", weburl);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }
                    } else {
                        // The stored ext wins; only when it is empty is the extension taken from
                        // the file name, so a file named report.pdf with an empty ext is routed as
                        // a pdf.
                        String ext = userFileModel.getEntity().getExt();
                        if (StringUtil.isEmpty(ext) && !"whiteboard".equals(userFileModel.getEntity().getType())) {
                            String fileName = userFileModel.getEntity().getName();
                            ext = StringUtil.getFileExtensionName(fileName);
                        }
                        if (!StringUtil.isEmpty(ext)) {
                            if (StringUtil.isImageWithSuffixName(ext)) {
                                //图片打开
                                ArrayList<String> imgurls = new ArrayList<String>();
                                // The image browser gets a one-item list and starts at index 0, so
                                // only this image is browsed.
                                imgurls.add(userFileModel.getEntity().getUrl());
                                Intent intent = new Intent(context, MoreImageBrowseActivity.class);
                                intent.putStringArrayListExtra("imgurls", imgurls);
                                intent.putExtra("currentpage", 0);
                                activity.startActivity(intent);
                            } else if (StringUtil.isPdfFileWithSuffixName(ext) || StringUtil.isPPTFileWithSuffixName(ext) || StringUtil.isDocFileWithSuffixName(ext) || StringUtil.isXlsFileWithSuffixName(ext)) {
                                //用白板打开文件
                                String key = userFileModel.getEntity().getKey();
                                // Without a stored key, the key is the letter F followed by the
                                // file id, e.g. id 42 gives F42; the 以白板打开 option uses the same
                                // rule.
                                if (StringUtil.isEmpty(key)) {
                                    key = "F" + userFileModel.getEntity().getId();
                                }
                                // Documents open in the whiteboard page, which receives key, md5,
                                // name and url as query values; channelId is empty, as for a
                                // locally made whiteboard.
                                String weburl = "https://enterprise.galtavio.com/server.html#/whiteboard/index.html?key=" + key + "&md5=" + userFileModel.getEntity().getMd5() + "&name=" + userFileModel.getEntity().getName() + "&url=" + userFileModel.getEntity().getUrl();
                                Intent intent = new Intent(activity, AVCallMeetingActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("channelId", "");
                                bundle.putString("channelName", userFileModel.getEntity().getName());
                                bundle.putString("whiteboardUrl", weburl);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            } else if (StringUtil.isVideoWithSuffixName(ext)) {
                                //用系统播放器打开播放
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The MIME type is always video/mp4 whatever the extension, so the
                                // player is picked from that type and the url.
                                intent.setDataAndType(Uri.parse(userFileModel.getEntity().getUrl()), "video/mp4");
                                activity.startActivity(intent);
                            } else {
                                ToastUtil.ToastMessage(context, "暂不支持该格式文件预览");
                            }
                        } else {
                            ToastUtil.ToastMessage(context, "暂不支持该格式文件预览");
                        }
                    }
                }
            }

        });

        // 长按操作对话框
        lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Returning true consumes the long press so no item click follows it; an
                // out-of-range position returns false.
                if (currenFileDataList != null && currenFileDataList.size() > position) {
                    final UserFileModel userFileModel = currenFileDataList.get(position);
                    operate_File_Dialog(userFileModel);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Options depend on the entity type and extension, and the click handler below acts on the
     * option label, so a label added here must match its branch text exactly. Folders get rename,
     * move and delete; whiteboards also get forwarding; other files add stashing, forwarding and,
     * by extension, whiteboard and TV options.
     */
    private void operate_File_Dialog(final UserFileModel userFileModel) {
        Y2wDialog dialog = new Y2wDialog(context);
        if (!StringUtil.isEmpty(userFileModel.getEntity().getType()) && userFileModel.getEntity().getType().equals("folder")) {
            //文件夹
            dialog.addOption("重命名");
            dialog.addOption("移动");
            dialog.addOption("删除");
        } else if (!StringUtil.isEmpty(userFileModel.getEntity().getType()) && userFileModel.getEntity().getType().equals("whiteboard")) {
            //白板
            dialog.addOption("重命名");
            dialog.addOption("转发给联系人");
            dialog.addOption("移动");
            dialog.addOption("删除");
        } else {
            // For plain files the extension is resolved as in the item click: the stored ext
            // first, then the suffix of the name.
            dialog.addOption("暂存到公文包");
            String ext = userFileModel.getEntity().getExt();
            if (StringUtil.isEmpty(ext) && !"whiteboard".equals(userFileModel.getEntity().getType())) {
                String fileName = userFileModel.getEntity().getName();
                ext = StringUtil.getFileExtensionName(fileName);
            }
            // An image gets two extra options and a video one; a file with no extension or of
            // another kind gets only the common ones.
            if (!StringUtil.isEmpty(ext)) {
                if (StringUtil.isImageWithSuffixName(ext)) {
                    //图片
                    dialog.addOption("以白板打开");
                    dialog.addOption("TV播放全部");
                }
                if (StringUtil.isVideoWithSuffixName(ext)) {
                    //视频
                    dialog.addOption("投屏到TV");
                }
            }
            dialog.addOption("重命名");
            dialog.addOption("转发给联系人");
            dialog.addOption("移动");
            dialog.addOption("删除");
        }


        dialog.show();
        dialog.setOnOptionClickListener(new Y2wDialog.onOptionClickListener() {
            @Override
            public void onOptionClick(String option, int position) {
                // Any exception thrown while this method body handles the option becomes the 操作失败
                // toast.
                try {
                    if (option.equals("删除")) {
                        //删除
                        MobclickAgent.onEvent(context, "btn_file_del");
                        deleteFile(userFileModel);
                    } else if (option.equals("重命名")) {
                        //重命名
                        MobclickAgent.onEvent(context, "btn_file_rename");
                        updateFile(userFileModel);
                    } else if (option.equals("投屏到TV")) {
                        //投屏到TV播放视频
                        MobclickAgent.onEvent(context, "btn_file_video_tv");
                        // The current time in milliseconds, as a string, is the command's
                        // timestamp.
                        String timestamp = System.currentTimeMillis() + "";
                        final String message = CmdBuilder.playVideo(userFileModel.getEntity().getUrl(), timestamp);
                        // With a saved device id the command goes straight to that device over a
                        // one-to-one session; without one, MeetingDeviceActivity receives the
                        // command as actionMessage.
                        if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId())) {
                            Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(AppData.getInstance().getDeviceId(), EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
                                @Override
                                public void onSuccess(Session session) {
                                    Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                                        @Override
                                        public void onReturnCode(int i, IMSession imSession, String s) {

                                        }
                                    });
                                }

                                @Override
                                public void onError(int errorCode, String error) {

                                }
                            });
                        } else {
                            Intent intent = new Intent(context, MeetingDeviceActivity.class);
                            intent.putExtra("actionMessage", message);
                            activity.startActivity(intent);

                        }
                    } else if (option.equals("分享到微信")) {
                        //分享
                        MobclickAgent.onEvent(context, "btn_file_share");
                        //微信分享
                        IWXAPI api = WXAPIFactory.createWXAPI(context, WeichatUtil.APP_ID, false);
                        WeichatUtil.registerApp(api);
                        if (!StringUtil.isEmpty(userFileModel.getEntity().getType()) && userFileModel.getEntity().getType().equals("whiteboard")) {
                            if (!StringUtil.isEmpty(userFileModel.getEntity().getUrl())) {
                                WeichatUtil.share2weixin(api, userFileModel.getEntity().getUrl(), userFileModel.getEntity().getName(), "", "");
                            } else {
                                Json json = new Json(userFileModel.getEntity().getExtend());
                                String channelId = json.getStr("channelId");
                                String whiteboardId = json.getStr("whiteboardId");
                                String name = json.getStr("name");
                                String weburl = "https://enterprise.galtavio.com/server.html#/whiteboard/index.html?channelId=" + channelId + "&whiteboardId=" + whiteboardId;
                                WeichatUtil.share2weixin(api, weburl, name, "", "");
                            }
                        } else {
                            WeichatUtil.share2weixin(api, userFileModel.getEntity().getUrl(), userFileModel.getEntity().getName(), "", "");
                        }
                    } else if (option.equals("TV播放全部")) {
                        //播放全部
                        MobclickAgent.onEvent(context, "btn_file_image_tv_all");
                        // The dialog can be closed by touching outside it, which does not stop the
                        // request; both callbacks dismiss it.
                        final ProgressDialog pd = new ProgressDialog(context);
                        pd.setCanceledOnTouchOutside(true);
                        pd.setMessage("正在投屏中..");
                        pd.show();
                        Users.getInstance().getRemote().getSessionSingle(new Back.Result<Session>() {
                            @Override
                            public void onSuccess(Session session) {
                                pd.dismiss();
                                // The command needs the session id from getSessionSingle and the
                                // user's token, so device dispatch happens only inside this
                                // success; the inner callback's session parameter is a different
                                // one, the device's session.
                                String message = CmdBuilder.openImages(session.getEntity().getId(), Users.getInstance().getCurrentUser().getToken(), null);

                                if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId())) {
                                    Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(AppData.getInstance().getDeviceId(), EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
                                        @Override
                                        public void onSuccess(Session session) {
                                            Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                                                @Override
                                                public void onReturnCode(int i, IMSession imSession, String s) {

                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(int errorCode, String error) {

                                        }
                                    });
                                } else {
                                    Intent intent = new Intent(context, MeetingDeviceActivity.class);
                                    intent.putExtra("actionMessage", message);
                                    activity.startActivity(intent);
                                }
                            }

                            @Override
                            public void onError(int code, String error) {
                                pd.dismiss();
                                ToastUtil.ToastMessage(context, "投屏失败");
                            }
                        });
                    } else if (option.equals("转发给联系人")) {
                        //转发
                        MobclickAgent.onEvent(context, "btn_file_transmit");
                        // The same timestamp is used inside the message content and as the
                        // message's mid.
                        String timestamp = System.currentTimeMillis() + "";
                        String filePath = userFileModel.getEntity().getUrl();
                        String[] strTmp = filePath.split("/");
                        String fileId = "";
                        for (int i = 0; i < strTmp.length; i++) {
                            if (strTmp[i].equals("attachments")) {
                                fileId = strTmp[i + 1];
                                break;
                            }
                        }
                        // Content is built by type: whiteboards from their extend ids and url,
                        // images (judged by stored ext only) from url and size, and anything else
                        // as a file whose url is rebuilt from fileId.
                        final MessageEntity messageEntity = new MessageEntity();
                        if (!StringUtil.isEmpty(userFileModel.getEntity().getType()) && userFileModel.getEntity().getType().equals("whiteboard")) {
                            //画板
                            Json json = new Json(userFileModel.getEntity().getExtend());
                            String channelId = json.getStr("channelId");
                            String whiteboardId = json.getStr("whiteboardId");
                            String name = userFileModel.getEntity().getName();
                            String content = MessageCrypto.getInstance().encryWhiteBoard(channelId, whiteboardId, name, userFileModel.getEntity().getUrl(), "normal", timestamp);
                            messageEntity.setContent(content);
                            messageEntity.setType(MessageType.Whiteboard);
                        } else if (!StringUtil.isEmpty(userFileModel.getEntity().getExt()) && StringUtil.isImageWithSuffixName(userFileModel.getEntity().getExt())) {
                            //图片
                            String content = MessageCrypto.getInstance().encryImage(userFileModel.getEntity().getUrl(), "", userFileModel.getEntity().getUrl(), userFileModel.getEntity().getWidth(), userFileModel.getEntity().getHeight(), timestamp);
                            messageEntity.setContent(content);
                            messageEntity.setType(MessageType.Image);
                        } else {
                            //其它文件
                            String content = MessageCrypto.getInstance().encryFile(MessageFileReturn.getFileUrl(fileId), null, "", userFileModel.getEntity().getWidth(), userFileModel.getEntity().getHeight(), userFileModel.getEntity().getName(), userFileModel.getEntity().getSize() + "", timestamp);
                            messageEntity.setContent(content);
                            messageEntity.setType(MessageType.File);
                        }
                        String currentTime = StringUtil.getNormTime(new Date());
                        // mid, both times and the storing status are filled in before the entity
                        // is passed to ChooseSessionActivity under repeatMessage with type
                        // conversation.
                        messageEntity.setMid(timestamp);
                        messageEntity.setCreatedAt(currentTime);
                        messageEntity.setUpdatedAt(currentTime);
                        messageEntity.setStatus(MessageEntity.MessageState.storing.toString());

                        Intent intent = new Intent(activity, ChooseSessionActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("repeatMessage", messageEntity);
                        bundle.putString("type", "conversation");
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } else if (option.equals("以白板打开")) {
                        //以白板打开
                        MobclickAgent.onEvent(context, "btn_file_image_open_wb");
                        // Same key rule and page address as the document preview in the item
                        // click, so an image opens on the same whiteboard page a document would.
                        String key = userFileModel.getEntity().getKey();
                        if (StringUtil.isEmpty(key)) {
                            key = "F" + userFileModel.getEntity().getId();
                        }
                        String weburl = "https://enterprise.galtavio.com/server.html#/whiteboard/index.html?key=" + key + "&md5=" + userFileModel.getEntity().getMd5() + "&name=" + userFileModel.getEntity().getName() + "&url=" + userFileModel.getEntity().getUrl();
                        Intent intent = new Intent(activity, AVCallMeetingActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("channelId", "");
                        bundle.putString("channelName", userFileModel.getEntity().getName());
                        bundle.putString("whiteboardUrl", weburl);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } else if (option.equals("暂存到公文包")) {
                        //暂存到公文包
                        MobclickAgent.onEvent(context, "btn_file_saveto_package");
                        final ProgressDialog pd = new ProgressDialog(context);
                        pd.setCanceledOnTouchOutside(true);
                        pd.setMessage("正在保存中...");
                        pd.show();
                        // The temp file copies the file's fields except its folder and key:
                        // parentId and key are empty.
                        TempFileEntity tempFileEntity = new TempFileEntity();
                        tempFileEntity.setType("file");
                        tempFileEntity.setName(userFileModel.getEntity().getName());
                        tempFileEntity.setExt(userFileModel.getEntity().getExt());
                        tempFileEntity.setUrl(userFileModel.getEntity().getUrl());
                        tempFileEntity.setParentId("");
                        tempFileEntity.setMd5(userFileModel.getEntity().getMd5());
                        tempFileEntity.setKey("");
                        tempFileEntity.setWidth(userFileModel.getEntity().getWidth());
                        tempFileEntity.setHeight(userFileModel.getEntity().getHeight());
                        tempFileEntity.setSize(userFileModel.getEntity().getSize());
                        tempFileEntity.setThumbnail(userFileModel.getEntity().getThumbnail());
                        // Width, height and size are also written as JSON into extend; addTempFile
                        // reads exactly these three keys back when a stashed file is imported into
                        // a folder.
                        JSONObject jsonExtend = new JSONObject();
                        jsonExtend.put("width", userFileModel.getEntity().getWidth());
                        jsonExtend.put("height", userFileModel.getEntity().getHeight());
                        jsonExtend.put("size", userFileModel.getEntity().getSize());
                        tempFileEntity.setExtend(jsonExtend.toJSONString());
                        Users.getInstance().getCurrentUser().getTempFiles().getRemote().addTempFile(tempFileEntity, new Back.Result<TempFileEntity>() {
                            @Override
                            public void onSuccess(TempFileEntity tempFileEntity) {
                                pd.dismiss();
                                ToastUtil.ToastMessage(context, "保存成功");
                                // After a successful add the temp file list is synced again; that
                                // sync's result is not used.
                                Users.getInstance().getCurrentUser().getTempFiles().getRemote().sync(new Back.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(int code, String error) {

                                    }
                                });
                            }

                            @Override
                            public void onError(int code, String error) {
                                pd.dismiss();
                                ToastUtil.ToastMessage(context, "保存失败");
                            }
                        });
                    } else if (option.equals("移动")) {
                        //移动文件夹
                        MobclickAgent.onEvent(context, "btn_file_move");
                        // Only the id is passed, under filesId; the list picks up the move through
                        // syncFiles when this fragment is resumed again.
                        Intent intent = new Intent(activity, MoveFilesActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("filesId", userFileModel.getEntity().getId());
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    ToastUtil.ToastMessage(context, "操作失败");
                }
            }
        });

    }

    /**
     * Updates the breadcrumb and current_item first, then reads the folder's children from the
     * local store with no network call and posts them as message 1. The local list shadows the
     * field, which is replaced only inside updateHandler.
     */
    private void setCurrentData(UserFileModel userFileModel) {
        changeTitleView(userFileModel);
        ArrayList<UserFileModel> currenFileDataList = (ArrayList<UserFileModel>) Users.getInstance().getCurrentUser().getUserFiles().getChildFiles(userFileModel.getEntity().getId());
        Message msg = new Message();
        msg.what = 1;
        msg.obj = currenFileDataList;
        updateHandler.sendMessage(msg);
    }

    //修改标题的组
    private void changeTitleView(final UserFileModel item) {
        // A breadcrumb is added only when the item differs from current_item, so reloading the
        // same folder does not duplicate it. Entering a folder appends; going back is done only
        // through a breadcrumb click.
        if (current_item == null || !(current_item.equals(item))) {
            TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.item_souce_title, null);
            view.setText(item.getEntity().getName());
            view.setTag(item);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicking the last breadcrumb does nothing. For a crumb at index i, views 0
                    // to i are kept: with [全部, A, B] a click on A leaves [全部, A] and lists A's
                    // children.
                    if (!(viewList.lastIndexOf(v) == viewList.size() - 1)) {
                        List<View> tmpList = new ArrayList<>();
                        int index = viewList.indexOf(v);
                        for (int i = 0; i <= index; i++) {
                            tmpList.add(viewList.get(i));
                        }
                        // The layout is rebuilt from the trimmed list so the visible crumbs and
                        // viewList stay equal.
                        layout_file_folder.removeAllViews();
                        for (View view : tmpList) {
                            layout_file_folder.addView(view);
                        }
                        viewList = tmpList;
                        // The last kept crumb's tag is the folder to show; current_item is set
                        // directly here, bypassing changeTitleView, so no crumb is added.
                        UserFileModel item = (UserFileModel) viewList.get(viewList.size() - 1).getTag();
                        ArrayList<UserFileModel> currenFileDataList = (ArrayList<UserFileModel>) Users.getInstance().getCurrentUser().getUserFiles().getChildFiles(item.getEntity().getId());
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = currenFileDataList;
                        updateHandler.sendMessage(msg);
                        current_item = item;
                    }
                }
            });
            // viewList and the layout receive the view together, keeping them the same length.
            viewList.add(view);
            layout_file_folder.addView(view);
        }

        // Set even when no crumb was added, so current_item always matches the item last shown.
        current_item = item;
    }

    //删除文件
    public void deleteFile(final UserFileModel userFileModel) {
        // The progress dialog closes on either result; only success refreshes the list through
        // syncFiles.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(true);
        pd.setMessage("删除文件中...");
        pd.show();
        Users.getInstance().getCurrentUser().getUserFiles().getRemote().deleteUserFile(userFileModel.getEntity(), new Back.Callback() {
            @Override
            public void onSuccess() {
                syncFiles();
                pd.dismiss();
                ToastUtil.ToastMessage(context, "删除成功");
            }

            @Override
            public void onError(int code, String error) {
                pd.dismiss();
                ToastUtil.ToastMessage(context, "删除失败");
            }
        });
    }

    //修改文件
    public void updateFile(final UserFileModel userFileModel) {
        // Only the base name is edited; an extension is appended back on confirm, so it cannot be
        // changed here.
        final Y2wEditDialog y2wEditDialog = new Y2wEditDialog(context);
        y2wEditDialog.setTitle("修改文件名");
        final String fileFullName = userFileModel.getEntity().getName();
        // Taken from the name before editing and used only when the entity has no stored ext.
        final String fileExt = StringUtil.getFileExtensionName(fileFullName);
        y2wEditDialog.setContextText(StringUtil.getFileNoExName(fileFullName));
        y2wEditDialog.setLeftOnClick("取消", null);
        y2wEditDialog.setRightOnClick("确认", new Back.ListenBack() {
            @Override
            public void onListenBack(View v) {
                String name = y2wEditDialog.getEdtText();

                if (StringUtil.isEmpty(name)) {//获取修改后的名称
                    ToastUtil.ToastMessage(context, "请输入文件名");
                } else {
                    y2wEditDialog.dismiss();
                    final ProgressDialog pd = new ProgressDialog(context);
                    pd.setCanceledOnTouchOutside(true);
                    pd.setMessage("修改中...");
                    pd.show();
                    // Example: report.pdf with an empty ext; typing final gives the name final.pdf
                    // and sets ext to pdf. With ext pdf stored, the stored one is appended
                    // instead.
                    if (StringUtil.isEmpty(userFileModel.getEntity().getExt())) {
                        userFileModel.getEntity().setName(name + "." + fileExt);
                        userFileModel.getEntity().setExt(fileExt);
                    } else {
                        userFileModel.getEntity().setName(name + "." + userFileModel.getEntity().getExt());
                    }
                    // The entity object itself is renamed before the request goes out, and the
                    // server call receives that changed entity.
                    Users.getInstance().getCurrentUser().getUserFiles().getRemote().updateUserFile(userFileModel.getEntity(), new Back.Result<UserFileEntity>() {
                        @Override
                        public void onSuccess(UserFileEntity userFileEntity) {
                            syncFiles();
                            pd.dismiss();
                            ToastUtil.ToastMessage(context, "修改成功");
                        }

                        @Override
                        public void onError(int code, String error) {
                            // On failure only the name is put back to its value from before the
                            // edit.
                            userFileModel.getEntity().setName(fileFullName);
                            pd.dismiss();
                            ToastUtil.ToastMessage(context, "修改失败");
                        }
                    });
                }
            }
        });
    }

    //新建文件夹或白板
    public void createNew(final String type) {
        // type must be folder or whiteboard; for any other value the dialog has no title and
        // confirming only closes it. current_item's id becomes the parent of the new item.
        final Y2wEditDialog y2wEditDialog = new Y2wEditDialog(context);
        if (type.equals("folder")) {
            y2wEditDialog.setTitle("新建文件夹");
        } else if (type.equals("whiteboard")) {
            y2wEditDialog.setTitle("新建空白板白");
        }

        y2wEditDialog.setLeftOnClick("取消", null);
        y2wEditDialog.setRightOnClick("确认", new Back.ListenBack() {
            @Override
            public void onListenBack(View v) {
                String name = y2wEditDialog.getEdtText();
                if (StringUtil.isEmpty(name)) {
                    ToastUtil.ToastMessage(context, "请输入文件名");
                } else {
                    y2wEditDialog.dismiss();
                    // A folder needs only its type, name and parent; every other field is empty or
                    // zero.
                    if (type.equals("folder")) {//新建文件夹
                        UserFileEntity userFileEntity = new UserFileEntity();
                        userFileEntity.setType("folder");
                        userFileEntity.setName(name);
                        userFileEntity.setExt("");
                        userFileEntity.setUrl("");
                        userFileEntity.setParentId(current_item.getEntity().getId());
                        userFileEntity.setMd5("");
                        userFileEntity.setKey("");
                        userFileEntity.setWidth(0);
                        userFileEntity.setHeight(0);
                        userFileEntity.setSize(0L);
                        userFileEntity.setThumbnail("");
                        userFileEntity.setExtend("");
                        final ProgressDialog pd = new ProgressDialog(context);
                        pd.setCanceledOnTouchOutside(true);
                        pd.setMessage("正在创建中...");
                        pd.show();
                        Users.getInstance().getCurrentUser().getUserFiles().getRemote().addUserFile(userFileEntity, new Back.Result<UserFileEntity>() {
                            @Override
                            public void onSuccess(UserFileEntity userFileEntity) {
                                syncFiles();
                                pd.dismiss();
                                ToastUtil.ToastMessage(context, "创建成功");
                            }

                            @Override
                            public void onError(int code, String error) {
                                pd.dismiss();
                                ToastUtil.ToastMessage(context, "创建失败," + error);
                            }
                        });
                    } else if (type.equals("whiteboard")) {//新建白板
                        final ProgressDialog pd = new ProgressDialog(context);
                        pd.setCanceledOnTouchOutside(true);
                        pd.setMessage("正在创建中...");
                        pd.show();
                        // Whiteboard creation is three chained remote calls: create the board
                        // named with a .wb suffix, add its first page, then add a user file entry
                        // pointing to it. A failure at any step shows the error and stops the
                        // chain; one progress dialog covers all three.
                        Users.getInstance().getCurrentUser().getWhiteBoard().getRemote().addWhiteboard(name + ".wb", new Back.Result<WhiteBoadEntity>() {
                            @Override
                            public void onSuccess(final WhiteBoadEntity whiteBoardEntity) {
                                // The file's width and height are taken from the page entity
                                // returned by this call.
                                Users.getInstance().getCurrentUser().getWhiteBoard().getRemote().addWhiteboardPage(whiteBoardEntity.getId(), "0", "1920", "1080", "normal", "{}", new Back.Result<WhiteBoadPageEntity>() {
                                    @Override
                                    public void onSuccess(WhiteBoadPageEntity whiteBoadPageEntity) {
                                        UserFileEntity userFileEntity = new UserFileEntity();
                                        userFileEntity.setType("whiteboard");
                                        userFileEntity.setName(whiteBoardEntity.getName());
                                        userFileEntity.setExt("wb");
                                        // The url and the extend JSON both carry the channel id
                                        // and whiteboard id; the open and forward paths read them
                                        // back from whichever they use.
                                        String weburl = "https://enterprise.galtavio.com/server.html#/whiteboard/index.html?channelId=" + whiteBoardEntity.getChannelId() + "&whiteboardId=" + whiteBoardEntity.getId();
                                        userFileEntity.setUrl(weburl);
                                        userFileEntity.setParentId(current_item.getEntity().getId());
                                        userFileEntity.setMd5("");
                                        userFileEntity.setKey("");
                                        userFileEntity.setWidth(whiteBoadPageEntity.getWidth());
                                        userFileEntity.setHeight(whiteBoadPageEntity.getHeight());
                                        userFileEntity.setSize(0L);
                                        userFileEntity.setThumbnail("");
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("whiteboardId", whiteBoardEntity.getId());
                                        jsonObject.put("channelId", whiteBoardEntity.getChannelId());
                                        jsonObject.put("name", whiteBoardEntity.getName());
                                        userFileEntity.setExtend(jsonObject.toJSONString());
                                        Users.getInstance().getCurrentUser().getUserFiles().getRemote().addUserFile(userFileEntity, new Back.Result<UserFileEntity>() {
                                            @Override
                                            public void onSuccess(UserFileEntity userFileEntity) {
                                                syncFiles();
                                                pd.dismiss();
                                                ToastUtil.ToastMessage(context, "创建成功");
                                            }

                                            @Override
                                            public void onError(int code, String error) {
                                                pd.dismiss();
                                                ToastUtil.ToastMessage(context, "创建失败," + error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        pd.dismiss();
                                        ToastUtil.ToastMessage(context, "创建失败," + error);
                                    }
                                });
                            }

                            @Override
                            public void onError(int code, String error) {
                                pd.dismiss();
                                ToastUtil.ToastMessage(context, "创建失败," + error);
                            }
                        });
                    }
                }
            }
        });
    }

    // 文件上传
    public void loadFiles(final String filePath) {
        // 上传文件
        String[] parts = filePath.split("/");
        // The file name is the last path segment, e.g. /sdcard/docs/a.png gives a.png, and its
        // extension decides the image handling later.
        final String fileFullName = parts[parts.length - 1];
        final String extensionName = StringUtil.getFileExtensionName(fileFullName);
        final File file = new File(filePath);
        // A missing file stops here, before any dialog or upload.
        if (!file.exists()) {
            ToastUtil.ToastMessage(context, "文件不能为空");
            return;
        }
        // The size is read before uploading and stored with the user file entry.
        final long filesize = file.length();
        final ProgressDialog pd = new ProgressDialog(context);
        // Unlike the other dialogs this one ignores outside touches; only the callbacks below
        // close it.
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("正在上传文件中..");
        pd.show();

        FileSrv.getInstance().uploadMessagesFile(context, Users.getInstance().getCurrentUser().getToken(), "https://attachment.galtavio.com/v1/attachments", filePath);
        // AppData is asked for the post keyed by the same filePath that was just given to
        // uploadMessagesFile, and that post is then executed.
        AsyncMultiPartPost post = AppData.getInstance().getPost(filePath);
        post.execute(new HttpResponse[0]);
        post.setCallBack(new AsyncMultiPartPost.CallBack() {

            @Override
            public void update(Integer result) {
                if (pd != null) {
                    // Each progress update rewrites the message with the percentage, e.g. 45 shows
                    // 正在上传文件中..45%.
                    pd.setMessage("正在上传文件中.." + result + "%");
                }
            }
        });
        post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {

            @Override
            public void msg(String result) {
                // The server's reply is parsed as JSON; an empty id is treated as a failed upload
                // and nothing is added.
                MessageFileReturn fileReturn = MessageFileReturn.parse(new Json(result));
                if (StringUtil.isEmpty(fileReturn.getId())) {
                    ToastUtil.ToastMessage(context, "发送失败");
                    pd.dismiss();
                } else {
                    // The stored url is the attachment base followed by a path built from the
                    // returned id and md5; for images it also serves as the thumbnail.
                    final String netPath = "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(fileReturn.getId(), fileReturn.getMd5());
                    UserFileEntity userFileEntity = new UserFileEntity();
                    userFileEntity.setType("file");
                    userFileEntity.setName(fileFullName);
                    userFileEntity.setExt(extensionName);
                    userFileEntity.setUrl(netPath);
                    userFileEntity.setParentId(current_item.getEntity().getId());
                    userFileEntity.setMd5(fileReturn.getMd5());
                    userFileEntity.setKey("");
                    if (StringUtil.isImageWithSuffixName(extensionName)) {
                        //如果是图片，获取图片的宽高返回
                        final int wh[] = ImageUtil.getImageWidthHeight(filePath);
                        userFileEntity.setWidth(wh[0]);
                        userFileEntity.setHeight(wh[1]);
                        userFileEntity.setThumbnail(netPath);
                    } else {
                        userFileEntity.setWidth(0);
                        userFileEntity.setHeight(0);
                    }
                    userFileEntity.setSize(filesize);
                    userFileEntity.setExtend("");
                    Users.getInstance().getCurrentUser().getUserFiles().getRemote().addUserFile(userFileEntity, new Back.Result<UserFileEntity>() {
                        @Override
                        public void onSuccess(UserFileEntity userFileEntity) {
                            syncFiles();
                            pd.dismiss();
                            ToastUtil.ToastMessage(context, "上传成功");
                        }

                        @Override
                        public void onError(int code, String error) {
                            pd.dismiss();
                            ToastUtil.ToastMessage(context, "上传失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Imports stashed files one after another through addTempFile; null or empty input does
     * nothing. The dialog is kept in a field because message 2 in updateHandler, not this method,
     * closes it.
     */
    public void loadTempFiles(ArrayList<TempFileEntity> choiceFile) {
        if (choiceFile != null && choiceFile.size() > 0) {
            loadTempFilepd = new ProgressDialog(context);
            loadTempFilepd.setCanceledOnTouchOutside(true);
            loadTempFilepd.setMessage("正在添加中...");
            loadTempFilepd.show();
            // Items go into the folder being shown; if current_item has no entity the parent id is
            // empty.
            if (current_item.getEntity() != null) {
                addTempFile(choiceFile, choiceFile.get(0), 0, current_item.getEntity().getId());
            } else {
                addTempFile(choiceFile, choiceFile.get(0), 0, "");
            }
        }
    }

    /**
     * count is the index of tempFileEntity in choiceFile. Each callback moves on to index count +
     * 1 whether the add succeeded or failed, so one failure does not stop the rest. For example,
     * with 3 items the adds run for indexes 0, 1 and 2. After index 2's callback, nextCount is 3,
     * which equals the size, and message 2 is sent exactly once.
     */
    private void addTempFile(final ArrayList<TempFileEntity> choiceFile, final TempFileEntity tempFileEntity, int count, final String parentId) {
        // Computed once and captured by both callbacks, which decide whether to continue or
        // finish.
        final int nextCount = count + 1;
        UserFileEntity userFileEntity = new UserFileEntity();
        userFileEntity.setType("file");
        userFileEntity.setName(tempFileEntity.getName());
        userFileEntity.setExt(tempFileEntity.getExt());
        userFileEntity.setUrl(tempFileEntity.getUrl());
        userFileEntity.setParentId(parentId);
        userFileEntity.setMd5(tempFileEntity.getMd5());
        userFileEntity.setKey(tempFileEntity.getKey());
        userFileEntity.setExtend("");
        final String extend = tempFileEntity.getExtend();
        // Width, height and size come from extend, the JSON that 暂存到公文包 writes; size is read as a
        // string and parsed. The setters run after all three reads, so either all three are set
        // or, if any read fails, none are.
        if (!StringUtil.isEmpty(extend)) {
            Json jsonExtend;
            try {
                jsonExtend = new Json(extend);
                long size = Long.parseLong(jsonExtend.getStr("size"));
                int width = jsonExtend.getInt("width");
                int height = jsonExtend.getInt("height");
                userFileEntity.setWidth(width);
                userFileEntity.setHeight(height);
                userFileEntity.setSize(size);
            } catch (Exception e) {
            }
        }
        userFileEntity.setThumbnail(tempFileEntity.getThumbnail());
        // The stashed extend is copied onto the new entry, replacing the empty value set above.
        userFileEntity.setExtend(tempFileEntity.getExtend());
        Users.getInstance().getCurrentUser().getUserFiles().getRemote().addUserFile(userFileEntity, new Back.Result<UserFileEntity>() {
            @Override
            public void onSuccess(UserFileEntity userFileEntity) {
                // The next add starts only inside this callback, so one add is in flight at a time
                // and items are added in list order.
                if (nextCount < choiceFile.size()) {
                    addTempFile(choiceFile, choiceFile.get(nextCount), nextCount, parentId);
                } else {
                    updateHandler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onError(int code, String error) {
                if (nextCount < choiceFile.size()) {
                    addTempFile(choiceFile, choiceFile.get(nextCount), nextCount, parentId);
                } else {
                    updateHandler.sendEmptyMessage(2);
                }
            }
        });
    }

}
