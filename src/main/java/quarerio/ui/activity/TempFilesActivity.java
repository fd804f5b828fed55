/*
 * Shows the current user's briefcase of temp files and lets the user manage them, pick them for a
 * caller, or add files shared from other apps. onCreate reads flags and incoming paths first,
 * because the flags decide which list listeners and which action-bar label get installed. It then
 * shows the local list, starts a remote sync and uploads any incoming paths. Every list refresh
 * goes through updateHandler: setcurrendate reads the root-level files and posts message 1, and
 * syncFiles calls setcurrendate again after a successful sync. Uploads run one path at a time
 * through loadFiles and nextFileShare, which share the filecount cursor over filePaths, and
 * message 2 ends the run.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.ImageUtil;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.utils.Json;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.FileUtil;
import quarerio.db.DaoManager;
import quarerio.entities.TempFileEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.Users;
import quarerio.model.TempFileModel;
import quarerio.model.messages.MessageFileReturn;
import quarerio.service.Back;
import quarerio.service.FileSrv;
import quarerio.ui.adapter.TempFileAdapter;
import quarerio.ui.dialog.Y2wDialog;
import quarerio.ui.dialog.Y2wEditDialog;

public class TempFilesActivity extends Activity {

    private ListView lv_files;
    private CurrentUser currentUser = Users.getInstance().getCurrentUser();
    /**
     * Read from the extra key "selecteFile" as spelled there; when true, the screen returns
     * entities to the caller instead of offering delete, rename and clear.
     */
    private boolean selectFile = false;//是否是选择文件
    /**
     * Only used together with selectFile: a tap returns the tapped entity at once, with no
     * checkboxes and no confirm label.
     */
    private boolean singleSelect = false; // 选择文件后是否立即返回，仅单个
    private Context context;
    private ProgressDialog shareFilepd;//分享文件提示
    private TempFileAdapter tempFileAdapter;
    /**
     * Its text and click behaviour are set in initActionBar; updateHandler only shows it when the
     * list has at least one file.
     */
    TextView tv_right_oper; //右侧处理内容（清空、确定）

    /**
     * Local paths queued for upload, filled by getExtras from the extras or from a share/view
     * intent; may be null after the bundle lookup or the login redirect.
     */
    private ArrayList<String> filePaths = new ArrayList<String>();

    /**
     * The list the adapter currently shows; click handlers index into it by list position, so it
     * is replaced only together with the adapter data.
     */
    private ArrayList<TempFileModel> currenFileDataList = new ArrayList<TempFileModel>();

    /**
     * Created with the default constructor during activity construction, so messages are handled
     * on that thread's looper even when posted from sync or upload callbacks. what 1 carries a new
     * file list, what 2 signals that the upload run is finished.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                currenFileDataList = (ArrayList<TempFileModel>) msg.obj;
                tempFileAdapter.setTempFileModelList(currenFileDataList);
                tempFileAdapter.updateListView();

                // An empty or null list hides the action label and the rl_choose area and shows
                // the nolist placeholder instead.
                if (currenFileDataList != null && currenFileDataList.size() > 0) {
                    tv_right_oper.setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_choose).setVisibility(View.VISIBLE);
                    findViewById(R.id.nolist).setVisibility(View.GONE);
                } else {
                    tv_right_oper.setVisibility(View.GONE);
                    findViewById(R.id.rl_choose).setVisibility(View.GONE);
                    findViewById(R.id.nolist).setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 2) {
                // The dialog only exists if shareFiles started an upload run.
                if (shareFilepd != null)
                    shareFilepd.dismiss();
                ToastUtil.ToastMessage(context, "上传完成");
            }
        }
    };

    /**
     * Count of paths already started in the current upload run; loadFiles increments it before
     * working, so it is also the index of the next path to upload.
     */
    private int filecount = 0;// 上传的文件张数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cloudfile_list);
        context = this;

        // Must run before initUi and initActionBar, which read selectFile and singleSelect.
        getExtras(getIntent().getExtras());


        initUi();
        initActionBar();
        // Shows the locally stored list first, so the screen is filled before the remote sync in
        // syncFiles completes.
        setcurrendate();
        syncFiles();
        // Does nothing unless getExtras left a non-empty filePaths.
        shareFiles();
    }

    /**
     * Fills the mode flags and filePaths. It returns early in pick mode or when the caller passed
     * a non-empty "filepaths" list, so the intent parsing and the login check below only run for
     * other launches. A share intent also carries extras, but without "filepaths" it falls through
     * to the action checks.
     */
    private void getExtras(Bundle bundle) {
        if (bundle != null) {
            selectFile = bundle.getBoolean("selecteFile", false);
            singleSelect = bundle.getBoolean("singleSelect", false);
            if (selectFile) return;

            // getStringArrayList gives null when the key is absent; the handlers below and
            // shareFiles both allow a null list.
            filePaths = bundle.getStringArrayList("filepaths");
            if (filePaths != null && filePaths.size() > 0) return;
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Each branch requires a MIME type; a SEND without a stream Uri or a VIEW without data
        // only shows a toast.
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (fileUri != null) {
                handleSendFile(fileUri);
            } else {
                ToastUtil.ToastMessage(context, "公文包暂不支持该类型存储");
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            handleSendMultipleFiles(intent);

        } else if (Intent.ACTION_VIEW.equals(action) && type != null) {
            Uri fileUri = intent.getData();
            if (fileUri != null) {
                handleSendFile(fileUri);
            } else {
                ToastUtil.ToastMessage(context, "公文包暂不支持该类型存储");
            }
        }

        // With no logged-in account the shared paths cannot be uploaded, so they are passed on to
        // SplashActivity instead.
        String account = Users.getInstance().getCurrentUser().getEntity().getAccount();
        if (StringUtil.isEmpty(account)) {
            if (AppData.getInstance().getMainActivity() != null) {
                // Tears down the running main screen; any exception during teardown is ignored so
                // the redirect still happens.
                try {
                    Users.getInstance().getCurrentUser().getImBridges().disConnect();
                    DaoManager.getInstance(AppContext.getAppContext()).close();
                    AppData.getInstance().getMainActivity().finish();
                } catch (Exception e) {
                }
            }
            Intent intentSplash = new Intent(this, SplashActivity.class);
            JSONObject jsonObject = new JSONObject();
            // The extra is a JSON string shaped like
            // {"activity":"TempFilesActivity","result":{"filepaths":[...]}}, naming this screen
            // and the paths gathered so far.
            jsonObject.put("activity", "TempFilesActivity");

            JSONObject jsonresult = new JSONObject();
            jsonresult.put("filepaths", filePaths);
            jsonObject.put("result", jsonresult);
            intentSplash.putExtra("skipActivity", jsonObject.toJSONString());

            startActivity(intentSplash);
            this.finish();
            // Clearing the queue after finish makes the later shareFiles call in onCreate skip the
            // upload.
            filePaths = null;
        }
    }


    //处理其他应用的共享文件
    private void handleSendFile(Uri fileUri) {

        // Only paths that resolve to a non-empty string are queued; a resolving error shows a
        // toast and adds nothing.
        if (fileUri != null) {
            try {
                String filePath = FileUtil.getPhotoPathFromContentUri(context, fileUri);
                if (!StringUtil.isEmpty(filePath)) {
                    // filePaths may be null after the bundle lookup, so the list is created on
                    // first use.
                    if (filePaths == null) filePaths = new ArrayList<String>();
                    filePaths.add(filePath);
                }
            } catch (Exception e) {
                ToastUtil.ToastMessage(context, "选择文件不存在");
            }
        } else {
            ToastUtil.ToastMessage(context, "选择文件为空,请选择正确的文件");
            finish();
        }
    }

    //处理其他应用的共享文件
    private void handleSendMultipleFiles(Intent intent) {
        // Each Uri is resolved on its own: null entries are skipped and a failing one shows a
        // toast, while the rest are still queued.
        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (fileUris != null) {
            for (int i = 0; i < fileUris.size(); i++) {
                Uri uri = fileUris.get(i);
                if (uri != null) {
                    try {
                        String filePath = FileUtil.getPhotoPathFromContentUri(context, uri);
                        if (!StringUtil.isEmpty(filePath)) {
                            if (filePaths == null) filePaths = new ArrayList<String>();
                            filePaths.add(filePath);
                        }
                    } catch (Exception e) {
                        ToastUtil.ToastMessage(context, "选择文件不存在");
                        continue;
                    }
                }
            }
        } else {
            ToastUtil.ToastMessage(context, "选择文件为空,请选择正确的文件");
            finish();
        }
    }

    private void initUi() {
        lv_files = (ListView) findViewById(R.id.lv_files);

        // hsview and rl_choose start hidden; updateHandler shows rl_choose again once files exist.
        findViewById(R.id.hsview).setVisibility(View.GONE);
        findViewById(R.id.rl_choose).setVisibility(View.GONE);

        tempFileAdapter = new TempFileAdapter(this, this);
        lv_files.setAdapter(tempFileAdapter);
        // Pick mode gets a tap listener; manage mode gets a long-press menu instead, so a screen
        // never has both.
        if (selectFile) {
            if (!singleSelect) // 单选不用选择框
                tempFileAdapter.setSelect(selectFile);

            lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returns a one-element list under "choiceFile" with RESULT_OK, the same key
                    // and list type that the confirm label uses for multi-select.
                    if (singleSelect) { // 单选直接返回
                        ArrayList<TempFileEntity> selectFileDataList = new ArrayList<>();
                        selectFileDataList.add(currenFileDataList.get(position).getEntity());

                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("choiceFile", selectFileDataList);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // The checked state lives on the entity, so the confirm handler reads it
                        // later; the row icon is updated here directly instead of refreshing the
                        // whole adapter.
                        TempFileModel tempFileModel = (TempFileModel) tempFileAdapter.getItem(position);
                        ImageView img_check = (ImageView) view.findViewById(R.id.iv_file_select);

                        if (tempFileModel.getEntity().isCheck()) {
                            tempFileModel.getEntity().setCheck(false);
                            if (img_check != null) {
                                img_check.setImageResource(R.drawable.unchecked);
                            }
                        } else {
                            tempFileModel.getEntity().setCheck(true);
                            if (img_check != null) {
                                img_check.setImageResource(R.drawable.checked);
                            }
                        }
                    }
                }

            });
        } else {
            lv_files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The bounds check drops a long press on a position the current list no longer
                    // has.
                    if (currenFileDataList != null && currenFileDataList.size() > position) {
                        TempFileModel tempFileModel = currenFileDataList.get(position);
                        operate_File_Dialog(tempFileModel);
                    }
                    // Returning true consumes the long press, so it is not also handled as a
                    // normal click.
                    return true;
                }

            });
        }
    }

    //操作弹窗：删除，重命名
    private void operate_File_Dialog(final TempFileModel tempFileModel) {
        // Options are matched by their label text in the callback, so each label string must stay
        // the same as the string compared below.
        final Y2wDialog dialog = new Y2wDialog(context);
        dialog.addOption("删除");
        dialog.addOption("重命名");
        dialog.show();
        dialog.setOnOptionClickListener(new Y2wDialog.onOptionClickListener() {

            @Override
            public void onOptionClick(String option, int position) {
                try {
                    // Each option logs an analytics event before acting; any exception from the
                    // action is swallowed so the dialog callback never throws.
                    if (option.equals("删除")) {
                        MobclickAgent.onEvent(context, "btn_package_del");
                        deleteFile(tempFileModel);
                    } else if (option.equals("重命名")) {
                        MobclickAgent.onEvent(context, "btn_package_rename");
                        updateFile(tempFileModel);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void setcurrendate() {
        // The empty parent id gives the root-level files, the same parent id that loadFiles gives
        // to uploaded files.
        ArrayList<TempFileModel> fileDataList = (ArrayList<TempFileModel>) Users.getInstance().getCurrentUser().getTempFiles().getChildFiles("");
        // Posts through the handler instead of touching views here, since this is also called from
        // the sync callback.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = fileDataList;
        updateHandler.sendMessage(msg);
    }

    //同步文件信息
    public void syncFiles() {
        // On success the list is reloaded from local data through setcurrendate; on error the
        // shown list stays as it was.
        Users.getInstance().getCurrentUser().getTempFiles().getRemote().sync(new Back.Callback() {
            @Override
            public void onSuccess() {
                setcurrendate();
            }

            @Override
            public void onError(int c, String m) {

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
        texttitle.setText(getResources().getString(R.string.briefcase));
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        ImageButton imageButtonright = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        imageButtonright.setVisibility(View.GONE);

        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Hidden until updateHandler finds files. It reads "确定" in multi-select, is empty in
        // single-select, and reads "清空" in manage mode.
        tv_right_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        tv_right_oper.setVisibility(View.GONE);
        if (selectFile) {
            if (!singleSelect) {
                tv_right_oper.setText("确定");
            } else {
                tv_right_oper.setText("");
            }

        } else {
            tv_right_oper.setText("清空");
        }
        tv_right_oper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In single-select mode a click on the label does nothing, since taps already
                // return the file.
                if (selectFile) {
                    if (!singleSelect) {
                        // Gathers every entity whose check flag was set by the tap listener and
                        // sets it as the "choiceFile" result; with an empty list no result is set
                        // before finishing.
                        if (currenFileDataList != null && currenFileDataList.size() > 0) {
                            ArrayList<TempFileEntity> selectFileDataList = new ArrayList<>();
                            for (int i = 0; i < currenFileDataList.size(); i++) {
                                if (currenFileDataList.get(i).getEntity().isCheck()) {
                                    selectFileDataList.add(currenFileDataList.get(i).getEntity());
                                }

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("choiceFile", selectFileDataList);
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                            }
                        }

                        finish();
                    }

                } else {
                    // Clearing removes all temp files on the server and then resyncs, so the list
                    // empties through the normal refresh path.
                    MobclickAgent.onEvent(context, "btn_package_del_all");
                    // 清空
                    final ProgressDialog pd = new ProgressDialog(context);
                    // The deleting dialog can be dismissed by touching outside it, but the remote
                    // delete still runs.
                    pd.setCanceledOnTouchOutside(true);
                    pd.setMessage(getString(R.string.title_deleting));
                    pd.show();

                    Users.getInstance().getCurrentUser().getTempFiles().getRemote().deleteAllTempFile(new Back.Callback() {

                        @Override
                        public void onSuccess() {
                            syncFiles();
                            pd.dismiss();
                        }

                        @Override
                        public void onError(int c, String m) {
                            pd.dismiss();
                            ToastUtil.ToastMessage(context, "清空失败");
                        }

                    });
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen before the default handling; no result is set on this
        // path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();

        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Deletes one entity remotely; on success the list is refreshed by a full sync instead of
     * removing the row locally.
     */
    public void deleteFile(final TempFileModel tempFileModel) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(true);
        pd.setMessage(getString(R.string.title_deleting));
        pd.show();

        Users.getInstance().getCurrentUser().getTempFiles().getRemote().deleteTempFile(tempFileModel.getEntity(), new Back.Callback() {

            @Override
            public void onSuccess() {
                syncFiles();
                pd.dismiss();
                ToastUtil.ToastMessage(context, "删除成功");
            }

            @Override
            public void onError(int c, String m) {
                pd.dismiss();
                ToastUtil.ToastMessage(context, "删除失败");
            }
        });

    }

    /**
     * Renaming edits only the base name: the dialog shows the name without its extension, and the
     * stored extension is added back. For example, "report.pdf" with ext "pdf" shows "report", and
     * typing "summary" saves "summary.pdf".
     */
    public void updateFile(final TempFileModel tempFileModel) {

        final Y2wEditDialog y2wEditDialog = new Y2wEditDialog(context);
        y2wEditDialog.setTitle("修改文件名");
        // Kept so the entity can be put back if the server rejects the new name.
        final String fileFullName = tempFileModel.getEntity().getName();
        y2wEditDialog.setContextText(StringUtil.getFileNoExName(fileFullName));
        y2wEditDialog.setLeftOnClick("取消", null);
        y2wEditDialog.setRightOnClick("确认", new Back.ListenBack() {
            @Override
            public void onListenBack(View v) {
                String name = y2wEditDialog.getEdtText();
                // An empty entry keeps the dialog open and only shows a toast.
                if (StringUtil.isEmpty(name)) {
                    ToastUtil.ToastMessage(context, "请输入文件名");
                } else {
                    y2wEditDialog.dismiss();
                    final ProgressDialog pd = new ProgressDialog(context);
                    pd.setCanceledOnTouchOutside(true);
                    pd.setMessage(getString(R.string.modifying));
                    pd.show();
                    // The entity is changed in place before the remote call, so the shown row
                    // already carries the new name while the request runs.
                    if (StringUtil.isEmpty(tempFileModel.getEntity().getExt())) {
                        tempFileModel.getEntity().setName(name);
                    } else {
                        tempFileModel.getEntity().setName(name + "." + tempFileModel.getEntity().getExt());
                    }
                    Users.getInstance().getCurrentUser().getTempFiles().getRemote().updateTempFile(tempFileModel.getEntity(), new Back.Result<TempFileEntity>() {

                        @Override
                        public void onSuccess(TempFileEntity tempFileEntity) {
                            syncFiles();
                            pd.dismiss();
                            ToastUtil.ToastMessage(context, "修改成功");
                        }

                        @Override
                        public void onError(int c, String m) {
                            // Undoes the in-place rename so the local entity matches the server
                            // again.
                            tempFileModel.getEntity().setName(fileFullName);
                            pd.dismiss();
                            ToastUtil.ToastMessage(context, "修改失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts the sequential upload of filePaths, resetting the cursor and showing a progress
     * dialog that cannot be dismissed by touching outside it.
     */
    private void shareFiles() {
        if (this.filePaths != null && this.filePaths.size() > 0) {
            this.filecount = 0;
            shareFilepd = new ProgressDialog(context);
            shareFilepd.setCanceledOnTouchOutside(false);
            if (this.filePaths.size() == 1) {
                shareFilepd.setMessage("正在上传文件中..");
            } else {
                // With several files the message counts them, for example "(1/3)" for three paths.
                shareFilepd.setMessage("正在上传文件(1/" + this.filePaths.size() + ")..");
            }

            shareFilepd.show();
            // Only the first upload is started here; each later one is started from nextFileShare
            // after the previous one ends.
            loadFiles(this.filePaths.get(filecount));
        }
    }

    /**
     * Uploads one path, then registers it as a root-level temp file. Paths that do not exist or
     * lie in this app's own data directory are skipped and the run moves on. Every finishing path
     * calls nextFileShare, which keeps the one-at-a-time order.
     */
    public void loadFiles(final String filePath) {
        // Incremented first, so while the first file uploads filecount is 1, which the progress
        // text shows as "(1/N)".
        filecount++;
        if (!StringUtil.isEmpty(filePath)) {

            // The display name is the last path segment, for example "IMG_1.jpg" from
            // ".../DCIM/IMG_1.jpg".
            final String[] tmp = filePath.split("/");
            final String fileFullName = tmp[tmp.length - 1];
            final String extensionName = StringUtil.getFileExtensionName(fileFullName);
            File file = new File(filePath);
            if (!file.exists() || isInAppDataDir(file)) {
                nextFileShare();
            } else {
                final long filesize = file.length();
                FileSrv.getInstance().uploadMessagesFile(context, Users.getInstance().getCurrentUser().getToken(), "https://attachment.galtavio.com/v1/attachments", filePath);
                // The post object for this path is fetched from AppData and executed; progress and
                // the server reply come back through the two callbacks set below.
                AsyncMultiPartPost post = AppData.getInstance().getPost(filePath);
                post.execute();
                post.setCallBack(new AsyncMultiPartPost.CallBack() {
                    @Override
                    public void update(Integer i) {
                        if (shareFilepd != null) {
                            if (filePaths.size() == 1) {
                                shareFilepd.setMessage("正在上传文件中.." + i + "%");
                            } else {
                                // For a run of three files at 40% on the second, this reads
                                // "(2/3)..40%".
                                shareFilepd.setMessage("正在上传文件(" + filecount + "/" + filePaths.size() + ").." + i + "%");
                            }

                            if (i == 100) {
                            }
                        }
                    }


                });
                post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {

                    @Override
                    public void msg(String param) {
                        MessageFileReturn fileReturn = MessageFileReturn.parse(new Json(param));
                        // A reply without an id counts as a failed upload: the file is skipped and
                        // the run continues.
                        if (StringUtil.isEmpty(fileReturn.getId())) {
                            nextFileShare();
                        } else {
                            // The stored URL is built from the returned id and md5 through
                            // MessageFileReturn.getMD5FileUrl.
                            final String netPath = "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(fileReturn.getId(), fileReturn.getMd5());

                            TempFileEntity tempFileEntity = new TempFileEntity();
                            tempFileEntity.setType("file");
                            tempFileEntity.setName(fileFullName);
                            tempFileEntity.setExt(extensionName);
                            tempFileEntity.setUrl(netPath);
                            // An empty parent id places the file at the root, where setcurrendate
                            // looks for files.
                            tempFileEntity.setParentId("");

                            tempFileEntity.setMd5(fileReturn.getMd5());
                            tempFileEntity.setKey("");
                            JSONObject jsonExtend = new JSONObject();

                            // For images the width and height are read from the local file and the
                            // uploaded URL also serves as the thumbnail; other files get 0 by 0.
                            if (StringUtil.isImageWithSuffixName(extensionName)) {
                                int[] wh = ImageUtil.getImageWidthHeight(filePath);

                                tempFileEntity.setWidth(wh[0]);
                                tempFileEntity.setHeight(wh[1]);

                                jsonExtend.put("width", wh[0]);
                                jsonExtend.put("height", wh[1]);

                                tempFileEntity.setThumbnail(netPath);
                            } else {
                                tempFileEntity.setWidth(0);
                                tempFileEntity.setHeight(0);
                            }

                            tempFileEntity.setSize(filesize);

                            // The extend JSON always has the byte size, plus width and height for
                            // images, for example {"width":800,"height":600,"size":51200}.
                            jsonExtend.put("size", filesize);

                            tempFileEntity.setExtend(jsonExtend.toJSONString());

                            // Success and failure both move on to the next path, so one failed
                            // registration does not stop the run; only success triggers a list
                            // sync.
                            Users.getInstance().getCurrentUser().getTempFiles().getRemote().addTempFile(tempFileEntity, new Back.Result<TempFileEntity>() {
                                @Override
                                public void onSuccess(TempFileEntity tempFileEntity) {
                                    syncFiles();
                                    nextFileShare();
                                }

                                @Override
                                public void onError(int c, String m) {
                                    nextFileShare();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments cannot make a path under the
     * data directory look outside it.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator to the prefix keeps a sibling such as ".../appx/f" from
            // counting as inside ".../app".
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as inside, so loadFiles skips
            // it.
            return true;
        }
    }

    /**
     * Because filecount already points past the current file, it doubles as the next index. With 3
     * paths the calls go to indexes 1 and 2, then 3 <= 3 posts message 2, which closes the dialog
     * and shows the completion toast.
     */
    private void nextFileShare() {
        if (filePaths.size() <= filecount) {
            updateHandler.sendEmptyMessage(2);
        } else {
            loadFiles(filePaths.get(filecount));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; onPause ends it.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
