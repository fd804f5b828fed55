/*
 * Lets the user send files that another app shared or opened here to their cloud storage, and then
 * show the chosen file on a paired device. onCreate turns the incoming intent into local paths in
 * fileArray and builds one file page per path. It starts a worker thread that loads the user's
 * devices, and once the remote file list has synced it uploads the files one at a time through
 * loadFiles and nextFileShare, with handlerUiLoadFile updating the title and progress bar.
 * updateHandler owns all device state: it receives the device list, periodic offline sweeps,
 * connect timeouts, scanned devices and device replies, and it keeps sourceDataList and
 * fragmenttvList aligned at three devices per page. gotoPlayTv sends a play or whiteboard command
 * only once both a current file and a connected device are known.
 */
package quarerio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.ImageUtil;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.y2w.uikit.utils.pinyinutils.SortModel;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;
import com.galtavio.utils.LogFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.CallBackUpdate;
import quarerio.common.DeviceConnect;
import quarerio.common.FileUtil;
import quarerio.common.UserInfo;
import quarerio.db.ContactDb;
import quarerio.entities.ContactEntity;
import quarerio.entities.UserFileEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Contact;
import quarerio.model.Session;
import quarerio.model.messages.MessageFileReturn;
import quarerio.service.Back;
import quarerio.service.FileSrv;
import quarerio.ui.adapter.MessageFragementPagerAdapter;
import quarerio.ui.fragment.MoreFileBrowseFragment;
import quarerio.ui.fragment.MoreTvBrowseFragment;

/**
 * Hosts two pagers, files above and devices below, each with its own row of indicator dots. All
 * device and upload results are applied on the main thread through its Handlers.
 */
public class ImportFileActivity extends FragmentActivity {
    /**
     * Holds one indicator dot per file page, but only when more than one file was received; with a
     * single file it stays empty.
     */
    private LinearLayout file_page_num;
    /**
     * Holds one indicator dot per device page, added when there is more than one page or when a
     * scanned device opens a new page.
     */
    private LinearLayout tv_page_num;
    private ViewPager viewpagertv;
    private ViewPager viewpagerfile;
    /**
     * Set to the activity itself before getExtras runs, because getExtras and the upload and
     * connect callbacks use it for toasts and file path lookups.
     */
    private Context context;
    private ProgressBar progressBar;

    private TextView titile_name;
    private TextView tv_close;
    /**
     * User id of the device this user is connected to, or empty when there is none. It is set
     * together with AppData's device id on connect replies, and cleared only when that same device
     * reports a disconnect.
     */
    private String connectDevice = "";
    /**
     * Becomes true when the close button is tapped. From then on, upload responses and
     * nextFileShare do nothing, so the upload chain stops after the file in flight.
     */
    private boolean isClose = false;
    /**
     * Makes an uploaded file the current one and sends it to the connected device. When a file is
     * already current, picking one with the same id returns without sending again; otherwise the
     * file page whose entity has the old id is unchecked first. On the very first call nothing is
     * unchecked, and gotoPlayTv still returns early when no device is connected yet.
     */
    public void setCurent_userFileEntity(UserFileEntity curent_userFileEntity) {
        if(this.curent_userFileEntity != null){
            if(curent_userFileEntity.getId().equals(this.curent_userFileEntity.getId())){
                return;
            }
            for(int i = 0; i< fragmentList.size(); i++){
                MoreFileBrowseFragment tmpmoreFileBrowseFragment =(MoreFileBrowseFragment) fragmentList.get(i);
                UserFileEntity tmpuserFileEntity = tmpmoreFileBrowseFragment.getUserFileEntity();
                if(tmpuserFileEntity.getId().equals(this.curent_userFileEntity.getId())){
                    tmpmoreFileBrowseFragment.setFile_Choese(false);
                    break;
                }
            }
        }
        this.curent_userFileEntity = curent_userFileEntity;
        gotoPlayTv();
    }

    /**
     * The file gotoPlayTv sends to the device. It stays null until an upload or MD5 match for the
     * first file calls setCurent_userFileEntity, or until a file page calls it.
     */
    private UserFileEntity curent_userFileEntity;
    /**
     * Device pages, each a MoreTvBrowseFragment holding up to three devices. Entry i of
     * sourceDataList is drawn in slot i % 3 of page i / 3, which is how every status update below
     * finds its view.
     */
    private List<Fragment> fragmenttvList = new ArrayList<Fragment>();
    /**
     * One MoreFileBrowseFragment per path in fileArray, in the same order, so the result for the
     * n-th file started (counting from 1) belongs to page n - 1.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    /**
     * Flat list of the device entries shown, appended to by the worker thread's list and by
     * scanned devices. Its getStatus value pairs with the text label set through setExtend.
     */
    private List<SortModel> sourceDataList = new ArrayList<SortModel>();
    /**
     * Paths taken from the intent. When no path could be resolved, a fixed placeholder name is
     * added in its place, so a page still appears and loadFiles still visits that entry.
     */
    private ArrayList<String> fileArray = new ArrayList<String>();
    /**
     * Index of the highlighted file dot, so onPageSelected knows which dot to dim.
     */
    private int curent_file_page = 0;
    /**
     * Index of the highlighted device dot, used the same way by the device pager's listener.
     */
    private int curent_tv_page = 0;
    private AcyContactdate acyContactdate;
    /**
     * Captured when the activity is constructed. getExtras replaces it when it has to rebuild the
     * user from stored credentials.
     */
    private CurrentUser currentUser = Users.getInstance().getCurrentUser();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window calls have to come before setContentView, because requesting a window
        // feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_import_file);
        context = this;
        file_page_num = (LinearLayout) findViewById(R.id.file_page_num);
        tv_page_num = (LinearLayout) findViewById(R.id.tv_page_num);
        // getExtras fills fileArray. It returns false only after calling finish for a user who is
        // not logged in, so the return here skips every listener, page and upload.
        if (!getExtras(getIntent().getExtras())) return;
        tv_close = (TextView) findViewById(R.id.tv_close);
        // isClose is raised before finish so that a pending upload response does not start the
        // next file.
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isClose = true;
                finish();
            }
        });
        ImageView tvScan = (ImageView) findViewById(R.id.title_tvscan);
        tvScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code 101 is the one onActivityResult checks to treat the result as a
                // scanned device code.
                startActivityForResult(new Intent(ImportFileActivity.this,
                        CaptureActivity.class), 101);
            }
        });
        titile_name = (TextView) findViewById(R.id.titile_name);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Registers updateHandler in AppData's update map under the filedevicelist key so other
        // code can post to it. finish removes the same key.
        callBackUpdate = new CallBackUpdate(updateHandler);
        AppData.getInstance().getUpdateHashMap().put(CallBackUpdate.updateType.filedevicelist.toString(), callBackUpdate);
        RelativeLayout relativeContent = (RelativeLayout) findViewById(R.id.file_context);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeContent.getLayoutParams();
        WindowManager wm = getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        // Sets the content width to 600/720 of the screen width, multiplying before dividing in
        // integers. For example, a 1080 px screen gives 1080 * 600 / 720 = 900 px.
        layoutParams.width = width*600/720;
        relativeContent.setLayoutParams(layoutParams);

        viewpagerfile = (ViewPager) findViewById(R.id.vp_viewPager);
        viewpagertv = (ViewPager) findViewById(R.id.tv_viewPager);
        // More than nine paths ends the screen with a toast before any page is built or any upload
        // starts.
        if(fileArray.size() > 9){
            ToastUtil.ToastMessage(AppContext.getAppContext(),"最多上传9个文件");
            finish();
            return;
        }
        for (int i = 0; i < fileArray.size(); i++) {
            String filepath = fileArray.get(i);
            ImportFile importfile = new ImportFile();
            // The name is the text after the last slash, so /sdcard/a/b.pdf gives b.pdf. A path
            // with no slash, such as the placeholder, is taken whole as the name.
            String[] tmp = filepath.split("/");
            String fileFullName = tmp[tmp.length - 1];
            String extensionName = StringUtil.getFileExtensionName(fileFullName);
            File f = new File(filepath);
            // java.io.File.length returns 0 for a path that does not exist, so the placeholder and
            // unreadable paths get size 0 rather than an error.
            long filesize = f.length();
            importfile.setFile(f);
            importfile.setSize(filesize);
            importfile.setExt(extensionName);
            importfile.setName(fileFullName);
            importfile.setPathUrl(filepath);
            Fragment filePage = MoreFileBrowseFragment
                    .newInstance(ImportFileActivity.this, (AppContext) ImportFileActivity.this.getApplication(),importfile);
            fragmentList.add(filePage);
            // Dots are drawn only when there are at least two files; a single file page has no
            // indicator.
            if(fileArray.size()>1) {
                ImageView imageView = new ImageView(ImportFileActivity.this);
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.gravity = Gravity.CENTER_HORIZONTAL;
                imageView.setLayoutParams(lparams);
                imageView.setPadding(10, 0, 10, 10);
                imageView.setImageResource(R.drawable.file_page_unchoce);
                file_page_num.addView(imageView);
            }
        }
        // Highlights the first dot to match the pager's first page. With no dots, curent_file_page
        // keeps its initial 0.
        if(file_page_num.getChildCount()>0){
            ImageView imageView =(ImageView) file_page_num.getChildAt(0);
            imageView.setImageResource(R.drawable.file_page_choce);
            curent_file_page = 0;
        }

        viewpagerfile.setAdapter(new MessageFragementPagerAdapter(ImportFileActivity.this
                .getSupportFragmentManager(), (ArrayList<Fragment>) fragmentList));
        // An offscreen limit of size - 1 keeps every file page alive, so upload results can later
        // be set on any page. With one file the value is 0, which ViewPager raises to its minimum
        // of 1.
        viewpagerfile.setOffscreenPageLimit(fragmentList.size()-1);
        viewpagerfile.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                ImageView imageView =(ImageView) file_page_num.getChildAt(position);
                imageView.setImageResource(R.drawable.file_page_choce);
                imageView =(ImageView) file_page_num.getChildAt(curent_file_page);
                imageView.setImageResource(R.drawable.file_page_unchoce);
                curent_file_page = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewpagertv.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                ImageView imageView = (ImageView) tv_page_num.getChildAt(position);
                imageView.setImageResource(R.drawable.file_page_choce);
                imageView = (ImageView) tv_page_num.getChildAt(curent_tv_page);
                imageView.setImageResource(R.drawable.file_page_unchoce);
                curent_tv_page = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Loads the devices off the main thread; the list comes back to updateHandler as a what 0
        // message.
        acyContactdate = new AcyContactdate();
        acyContactdate.start();
        // Uploads start only after the user's remote file list has synced, so the MD5 lookup in
        // loadFiles sees the files already on the account. On a sync error only a toast is shown
        // and no file is uploaded.
        Users.getInstance().getCurrentUser().getUserFiles().getRemote().sync(new Back.Callback() {
            @Override
            public void onSuccess() {
                shareFiles();
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(context, error);
            }
        });
    }

    /**
     * 接收共享参数
     */
    private boolean getExtras(Bundle bundle) {
        // An empty account on the current user means the user object is not set up. It is rebuilt
        // from the stored login if one exists; otherwise the screen closes.
        String account = Users.getInstance().getCurrentUser().getEntity().getAccount();
        if (StringUtil.isEmpty(account)) {
            if (StringUtil.isEmpty(UserInfo.getAccount()) || StringUtil.isEmpty(UserInfo.getPassWord())) {
                ToastUtil.ToastMessage(context, "您的叩.tv账号未登录,请先登录");
                finish();
                return false;
            }
            // Rebuilds the current user from the stored info and refreshes the cached currentUser
            // field. It then sets the kick group and mqttHandler on the IM bridge before
            // connecting, so bridge messages reach mqttHandler from the start.
            Users.getInstance().getCurrentUser().initCurrentUser();
            Users.getInstance().createCurrentUser(UserInfo.getCurrentInfo());
            currentUser = Users.getInstance().getCurrentUser();
            currentUser.getImBridges().setKickGroup("f");
            currentUser.getImBridges().setHandler(mqttHandler);
            currentUser.getImBridges().connect();
        }
        // Reads the files from the activity's own intent rather than from the bundle argument.
        // SEND takes one stream extra, SEND_MULTIPLE takes a list of streams, and VIEW takes the
        // data URI; each needs a non-null MIME type. Any other action leaves fileArray empty, so
        // no page is built and shareFiles does nothing.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                handleSendFile(imageUri);
            } else {
                // A share without a stream URI still adds one placeholder entry, which gets its
                // own page and passes through loadFiles like any other path.
                if (fileArray == null) {
                    fileArray = new ArrayList<String>();
                }
                fileArray.add("网页文件");
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            handleSendMultipleFiles(intent);

        }else if(Intent.ACTION_VIEW.equals(action) && type != null){
            Uri imageUri = intent.getData();
            if (imageUri != null) {
                handleSendFile(imageUri);
            } else {
                if (fileArray == null) {
                    fileArray = new ArrayList<String>();
                }
                fileArray.add("网页文件");
            }
        }
        return true;
    }

    /**
     * Adds exactly one entry to fileArray: the resolved local path when FileUtil returns a
     * non-empty one, or the placeholder when the URI is null, resolves to empty, or throws.
     */
    private void handleSendFile(Uri imageUri) {
        if (imageUri != null) {
            try {
                String filePath = FileUtil.getPhotoPathFromContentUri(context, imageUri);
                if(!StringUtil.isEmpty(filePath)){
                    if (fileArray == null) {
                        fileArray = new ArrayList<String>();
                    }
                    fileArray.add(filePath);
                    return;
                }
            } catch (Exception e) {
            }
        }
        if (fileArray == null) {
            fileArray = new ArrayList<String>();
        }
        fileArray.add("网页文件");
    }

    /**
     * Adds one path for each URI that resolves to a non-empty path. Empty results are skipped
     * silently, while a throwing URI shows a toast and is skipped. Only a null or empty URI list
     * adds the placeholder, so a list in which every URI fails leaves fileArray empty.
     */
    private void handleSendMultipleFiles(
            Intent intent) {
        final ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null && imageUris.size() > 0) {
            for (int i = 0; i < imageUris.size(); i++) {
                Uri imageUri = imageUris.get(i);
                if (imageUri != null) {
                    try {
                        String filePath = FileUtil.getPhotoPathFromContentUri(context, imageUri);
                        if(!StringUtil.isEmpty(filePath)) {
                            if (fileArray == null) {
                                fileArray = new ArrayList<String>();
                            }
                            fileArray.add(filePath);
                        }
                    } catch (Exception e) {
                        ToastUtil.ToastMessage(context, "选择文件不存在");
                        continue;
                    }
                }
            }
        } else {
            if (fileArray == null) {
                fileArray = new ArrayList<String>();
            }
            fileArray.add("网页文件");
        }
    }

    /**
     * Starts the sequential upload chain at the first path. The counter is reset to 0 and
     * loadFiles raises it to 1 before handling that path. An empty list starts nothing.
     */
    private void shareFiles() {
        if (fileArray != null && fileArray.size() > 0) {
            filecount = 0;
            this.loadFiles(fileArray.get(filecount));
        }
    }
    /**
     * Number of files started so far, counting from 1. loadFiles raises it before doing any work,
     * so it serves both as the result's page number, with page filecount - 1, and as the index of
     * the next path in nextFileShare.
     */
    private int filecount = 0;

    /**
     * Handles one path and then moves the chain on through nextFileShare. Unsupported types,
     * missing files and MD5 matches move on at once. A new upload moves on from its response
     * callback, which does nothing once the screen is closed. An empty path returns after the
     * title update without moving on.
     */
    public void loadFiles(String filePath) {
        filecount++;
        // Message what 1 shows a sending title with a counter such as (2/3) when there are several
        // files.
        handlerUiLoadFile.sendEmptyMessage(1);
        if (!StringUtil.isEmpty(filePath)) {
            String[] tmp = filePath.split("/");
            String fileFullName = tmp[tmp.length - 1];
            String extensionName = StringUtil.getFileExtensionName(fileFullName);
            // Only image, PDF, PPT, DOC, XLS and video extensions are uploaded. Any other file
            // posts a what 3 message with a null entity and arg2 = 1, which fills the progress bar
            // and leaves its page without a cloud entity.
            if (!StringUtil.isImageWithSuffixName(extensionName) && !StringUtil.isPdfFileWithSuffixName(extensionName) && !StringUtil.isPPTFileWithSuffixName(extensionName) && !StringUtil.isDocFileWithSuffixName(extensionName) && !StringUtil.isXlsFileWithSuffixName(extensionName) && !StringUtil.isVideoWithSuffixName(extensionName)) {
                Message msg = new Message();
                msg.what = 3;
                msg.arg1 = filecount;
                msg.arg2 =1;
                msg.obj = null;
                handlerUiLoadFile.sendMessage(msg);
                nextFileShare();
                return;
            }
            File file = new File(filePath);
            // A missing file is skipped without any message, so its page is never updated.
            if (!file.exists()) {
                nextFileShare();
                return;
            }
            String fileMd5 = StringUtil.getFileMD5(file);
            // If the account already holds a file with this MD5, that entity is reused and nothing
            // is uploaded. arg2 = 1 fills the progress bar because there is no upload progress to
            // report.
            if (!StringUtil.isEmpty(fileMd5)) {
                UserFileEntity userFileEntity = Users.getInstance().getCurrentUser().getUserFiles().getUserFileByMd5(fileMd5);
                if (userFileEntity != null) {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = filecount;
                    msg.arg2 =1;
                    msg.obj = userFileEntity;
                    handlerUiLoadFile.sendMessage(msg);
                    nextFileShare();
                    return;
                }
            }
            long filesize = file.length();
            FileSrv.getInstance().uploadMessagesFile(context, Users.getInstance().getCurrentUser().getToken(), "https://attachment.galtavio.com/v1/attachments", filePath);
            // The post for this upload is looked up in AppData by the same path given to
            // uploadMessagesFile. It is executed, and then its progress and response callbacks are
            // set.
            AsyncMultiPartPost post = AppData.getInstance().getPost(filePath);
            post.execute();
            post.setCallBack(new AsyncMultiPartPost.CallBack() {
                @Override
                public void update(Integer p) {
                    // p is passed straight to the bar as the upload progress value.
                    progressBar.setProgress(p);
                }
            });
            post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {
                @Override
                public void msg(String returnmsg) {
                    // After the user closes the screen, the response is ignored and nothing more
                    // is uploaded.
                    if(!isClose) {
                        MessageFileReturn messageFileReturn = MessageFileReturn.parse(new Json(returnmsg));
                        // A response without an id skips this file: its page gets no entity and
                        // the chain moves on.
                        if (StringUtil.isEmpty(messageFileReturn.getId())) {
                            nextFileShare();
                        } else {
                            // The download address is built from the returned id and MD5 through
                            // MessageFileReturn, and it becomes both the entity's url and, for
                            // images, its thumbnail.
                            String netPath = "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(messageFileReturn.getId(), messageFileReturn.getMd5());
                            UserFileEntity userFileEntity = new UserFileEntity();
                            userFileEntity.setType("file");
                            userFileEntity.setName(fileFullName);
                            userFileEntity.setExt(extensionName);
                            userFileEntity.setUrl(netPath);
                            userFileEntity.setParentId("");
                            userFileEntity.setMd5(messageFileReturn.getMd5());
                            // The key is left empty; gotoPlayTv then builds a whiteboard key from
                            // the entity's id for document types.
                            userFileEntity.setKey("");
                            // Images are measured from the local file so the entity carries the
                            // real width and height. Every other type is stored as 0 x 0.
                            if (StringUtil.isImageWithSuffixName(extensionName)) {
                                int[] wh = ImageUtil.getImageWidthHeight(filePath);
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
                                    // Unlike the skip and reuse cases, arg2 is not set here, so
                                    // the bar keeps the last value the upload reported. filecount
                                    // still matches this file because the next file starts only
                                    // after this message is sent.
                                    Message msg = new Message();
                                    msg.what = 3;
                                    msg.arg1 = filecount;
                                    msg.obj = userFileEntity;
                                    handlerUiLoadFile.sendMessage(msg);
                                    nextFileShare();
                                }

                                @Override
                                public void onError(int code, String error) {
                                    ToastUtil.ToastMessage(context, error);
                                    nextFileShare();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Example with 3 files: after the first finishes, filecount is 1, so index 1 is loaded next.
     * Once filecount reaches 3, message what 2 marks the batch as done. A closed screen ends the
     * chain without the done message.
     */
    private void nextFileShare(){
        if(isClose) return;
        if (fileArray.size() <= filecount) {
            handlerUiLoadFile.sendEmptyMessage(2);
        } else {
            loadFiles(fileArray.get(filecount));
        }
    }
    /**
     * Applies upload state on the main thread, since upload and sync callbacks may arrive on other
     * threads. what 1 shows sending, what 2 shows done and relabels the close button, and what 3
     * carries one file's result with its page number in arg1.
     */
    Handler handlerUiLoadFile = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // A single file shows a plain title; several files show the count and the total,
                // such as (1/4).
                if (fileArray.size() == 1) {
                    titile_name.setText("正在发送");
                } else {
                    titile_name.setText("正在发送（" + filecount + "/" + fileArray.size() + "）");
                }
            } else if (msg.what == 2) {
                if (fileArray.size() == 1) {
                    titile_name.setText("发送完成");
                } else {
                    titile_name.setText("发送完成（" + filecount + "/" + fileArray.size() + "）");
                }
                // Relabels the close button so it reads as close once every file has been handled.
                tv_close.setText("关闭");
            }else if(msg.what == 3) {
                // arg1 is the page number counting from 1, so page index - 1 gets the entity. The
                // first file is also checked and made current, which lets it play as soon as a
                // device connects. A null entity, from an unsupported type, leaves its page
                // unchanged.
                UserFileEntity userFileEntity = (UserFileEntity)msg.obj;
                int index = msg.arg1;
                if(userFileEntity != null ){
                    if(index <= fragmentList.size() ) {
                        MoreFileBrowseFragment moreFileBrowseFragment = (MoreFileBrowseFragment) fragmentList.get(index-1);
                        moreFileBrowseFragment.setUserFileEntity(userFileEntity);
                        if(index ==1){
                            moreFileBrowseFragment.setFile_Choese(true);
                            setCurent_userFileEntity(userFileEntity);
                        }
                    }
                }
                // arg2 = 1 is set only when nothing was uploaded for this file, so the bar jumps
                // straight to full.
                if(msg.arg2 ==1){
                    progressBar.setProgress(100);
                }
            }
        }
    };
    @Override
    public void finish() {
        super.finish();
        AppData.getInstance().getUpdateHashMap().remove(CallBackUpdate.updateType.filedevicelist.toString());
        // the recurring offline check stops with the screen
        updateHandler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to the analytics session; onPause ends it.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    /**
     * 处理二维码扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan with request code 101 is handled. The scanned text goes to
        // DeviceConnect.DeviceCreate. On success, the stored contact for the session's other side
        // is posted as a what 3 message, which adds that device to the pager and connects to it.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("msg");
                MobclickAgent.onEvent(context, "result_scan_tv");
                if (!StringUtil.isEmpty(result)) {
                    DeviceConnect.DeviceCreate(this, result, new Back.Result<Session>() {
                        @Override
                        public void onSuccess(Session s) {
                            ContactEntity contactEntity = ContactDb.queryByUserId(currentUser.getEntity().getId(), s.getEntity().getOtherSideId());
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = contactEntity;
                            updateHandler.sendMessage(msg);
                        }

                        @Override
                        public void onError(int code, String error) {
                            ToastUtil.ToastMessage(ImportFileActivity.this, "设备创建失败");
                        }
                    });
                } else {
                    ToastUtil.ToastMessage(ImportFileActivity.this, "扫描失败");
                }
            }
        }
    }

    /**
     * Owns all device state on the main thread. what 0 is the initial device list, what 1 is the
     * repeating 10 s offline sweep, what 2 is a connect timeout or failure for one device id, what
     * 3 is a scanned contact, and what 10 is a Json message from a device carrying an action.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                List<SortModel> tmpSourceDataList = (List<SortModel>)msg.obj;
                // The new entries are appended to sourceDataList first; the page slices below are
                // then read from it.
                sourceDataList.addAll(tmpSourceDataList);
                if (tmpSourceDataList != null && tmpSourceDataList.size() > 0) {
                    // The offline sweep is armed only when at least one device was loaded. It then
                    // reschedules itself every 10 s.
                    updateHandler.sendEmptyMessageDelayed(1, 10000);
                    // each page shows up to three devices
                    int childcount = tmpSourceDataList.size() / 3;
                    if (tmpSourceDataList.size() % 3 != 0) {
                        childcount += 1;
                    }
                    for (int i = 0; i < childcount; i++) {
                        List<SortModel> tmpsourceDataList = new ArrayList<SortModel>();
                        // Each page takes positions i*3 to i*3+2 of sourceDataList where they
                        // exist, which keeps the rule that entry i lives on page i / 3.
                        if (sourceDataList.size() > i * 3) {
                            tmpsourceDataList.add(sourceDataList.get(i * 3));
                        }
                        if (sourceDataList.size() > i * 3+1) {
                            tmpsourceDataList.add(sourceDataList.get(i * 3 + 1));
                        }
                        if (sourceDataList.size() > i * 3+2) {
                            tmpsourceDataList.add(sourceDataList.get(i * 3 + 2));
                        }
                        MoreTvBrowseFragment tvPage = MoreTvBrowseFragment
                                .newInstance(ImportFileActivity.this, (AppContext) ImportFileActivity.this.getApplication(), tmpsourceDataList);
                        tvPage.setUpdateHandler(updateHandler);
                        fragmenttvList.add(tvPage);
                    }
                    // As with the file pager, dots are added only for two or more pages.
                    if(fragmenttvList.size()>1) {
                        for(int i = 0; i< fragmenttvList.size(); i++){
                            ImageView imageView = new ImageView(ImportFileActivity.this);
                            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lparams.gravity= Gravity.CENTER_HORIZONTAL;
                            imageView.setLayoutParams(lparams);
                            imageView.setPadding(10, 10, 10, 10);
                            imageView.setImageResource(R.drawable.file_page_unchoce);
                            tv_page_num.addView(imageView);
                        }
                    }
                    if(tv_page_num.getChildCount()>0){
                        ImageView imageView =(ImageView) tv_page_num.getChildAt(0);
                        imageView.setImageResource(R.drawable.file_page_choce);
                        curent_tv_page = 0;
                    }

                    viewpagertv.setAdapter(new MessageFragementPagerAdapter(ImportFileActivity.this
                            .getSupportFragmentManager(), (ArrayList<Fragment>) fragmenttvList));
                    // Keeps every device page alive, so status updates can reach the fragment for
                    // any index.
                    viewpagertv.setOffscreenPageLimit(fragmenttvList.size()-1);
                } else {
                    // With no devices, the pager is hidden and the empty view is shown. A scanned
                    // device in what 3 reverses this.
                    viewpagertv.setVisibility(View.GONE);
                    findViewById(R.id.tv_no_list).setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 1) {
                // devices still scanning after the delay are shown as offline and asked again
                if (sourceDataList != null && sourceDataList.size() > 0) {
                    for (int i = 0; i < sourceDataList.size(); i++) {
                        // Status "3" is the state new entries start in, labelled as scanning. For
                        // each such entry, the view at page i / 3, slot i % 3 is redrawn (i = 4
                        // gives page 1, second slot), and its status is asked for again.
                        if (sourceDataList.get(i).getStatus().equals("3")) {
                            sourceDataList.get(i).setExtend("离线");
                            sourceDataList.get(i).setStatus("2");
                            if (fragmenttvList != null && fragmenttvList.size() > i /3) {
                                MoreTvBrowseFragment moreTvBrowseFragment = (MoreTvBrowseFragment)fragmenttvList.get(i / 3);
                                if (i % 3 == 0) {
                                    moreTvBrowseFragment.setTv1View(sourceDataList.get(i));
                                } else if (i % 3 == 1) {
                                    moreTvBrowseFragment.setTv2View(sourceDataList.get(i));
                                } else {
                                    moreTvBrowseFragment.setTv3View(sourceDataList.get(i));
                                }
                            }
                            getdevicestatu(sourceDataList.get(i).getUserId());
                        }
                    }
                    // Reschedules itself while there are devices, so any entry still in status "3"
                    // is swept again 10 s later.
                    updateHandler.sendEmptyMessageDelayed(1, 10000);
                }
            } else if (msg.what == 2) {
                // obj is a device user id. Its first matching entry drops to status "0" with the
                // standby label unless it already reached status "1". This message arrives 10 s
                // after a connect request, or at once when the session lookup failed, so a device
                // that never confirmed falls back to standby.
                if (sourceDataList != null && sourceDataList.size() > 0) {
                    for (int i = 0; i < sourceDataList.size(); i++) {
                        String otherId = (String) msg.obj;
                        if (sourceDataList.get(i).getUserId().equals(otherId) && !sourceDataList.get(i).getStatus().equals("1")) {
                            sourceDataList.get(i).setStatus("0");
                            sourceDataList.get(i).setExtend("待机");
                            if (fragmenttvList != null && fragmenttvList.size() > i/3) {
                                MoreTvBrowseFragment moreTvBrowseFragment = (MoreTvBrowseFragment)fragmenttvList.get(i / 3);
                                if (i % 3 == 0) {
                                    moreTvBrowseFragment.setTv1View(sourceDataList.get(i));
                                } else if (i % 3 == 1) {
                                    moreTvBrowseFragment.setTv2View(sourceDataList.get(i));
                                } else {
                                    moreTvBrowseFragment.setTv3View(sourceDataList.get(i));
                                }
                            }
                            break;
                        }
                    }
                }
            } else if (msg.what == 3) {
                // A scanned device already in the list is not added again: it is connected to
                // unless it is already the connected device, and handling stops there.
                ContactEntity contactEntity = (ContactEntity) msg.obj;
                if (contactEntity != null) {
                    if (sourceDataList.size() > 0) {
                        boolean isfind = false;
                        for (int i = 0; i < sourceDataList.size(); i++) {
                            if (contactEntity.getUserId().equals(sourceDataList.get(i).getUserId())) {
                                isfind = true;
                                break;
                            }
                        }
                        if (isfind) {
                            if(!StringUtil.isEmpty( connectDevice) && connectDevice.equals(contactEntity.getUserId())) return;
                            getdeviceconnect(contactEntity.getUserId());
                            return;
                        }
                    } else {
                        // The first device on an empty list makes the pager visible again in place
                        // of the empty view.
                        viewpagertv.setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_no_list).setVisibility(View.GONE);
                    }
                    SortModel sm = new SortModel();
                    sm.setId(contactEntity.getId());
                    sm.setUserId(contactEntity.getUserId());
                    sm.setName(contactEntity.getName());
                    sm.setPinyin(contactEntity.getName());
                    sm.setEmail(contactEntity.getEmail());
                    sm.setAvatarUrl(contactEntity.getAvatarUrl());
                    sm.setStatus("3");
                    sm.setExtend("扫描中");
                    sm.setRole(contactEntity.getRole());
                    sourceDataList.add(sm);
                    // A size with remainder 1 means the new entry starts a new page. For example,
                    // the 4th entry (size 4) opens page index 1 holding just this device. Sizes
                    // with remainder 2 or 0 put it in slot 2 or 3 of the last page.
                    if (sourceDataList.size() % 3 == 1) {
                        List<SortModel> tmpsourceDataList = new ArrayList<SortModel>();
                        tmpsourceDataList.add(sm);
                        MoreTvBrowseFragment tvPage = MoreTvBrowseFragment
                                .newInstance(ImportFileActivity.this, (AppContext) ImportFileActivity.this.getApplication(), tmpsourceDataList);
                        tvPage.setUpdateHandler(updateHandler);
                        fragmenttvList.add(tvPage);
                        // one dot per page: a first page drawn without a dot gets its own here
                        while (tv_page_num.getChildCount() < fragmenttvList.size()) {
                            ImageView imageView = new ImageView(ImportFileActivity.this);
                            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lparams.gravity=Gravity.CENTER_HORIZONTAL;
                            imageView.setLayoutParams(lparams);
                            imageView.setPadding(10, 10, 10, 10);
                            imageView.setImageResource(R.drawable.file_page_unchoce);
                            tv_page_num.addView(imageView);
                        }
                        // Only the very first entry creates the adapter, because an empty initial
                        // list never set one. Later pages only notify the existing adapter.
                        if(sourceDataList.size()==1) {
                            viewpagertv.setAdapter(new MessageFragementPagerAdapter(ImportFileActivity.this
                                    .getSupportFragmentManager(), (ArrayList<Fragment>) fragmenttvList));
                        }else{
                            viewpagertv.getAdapter().notifyDataSetChanged();
                        }
                        viewpagertv.setOffscreenPageLimit(fragmenttvList.size()-1);
                    } else {
                        // The entry is added to the last page's own list and drawn in its second
                        // or third slot, depending on how many entries that page already holds.
                        MoreTvBrowseFragment lastTvPage = (MoreTvBrowseFragment)fragmenttvList.get(fragmenttvList.size()-1);
                        List<SortModel> sortModels = lastTvPage.getTmpsourceDataList();
                        if (sortModels.size() ==1) {
                            sortModels.add(sm);
                            lastTvPage.setTv2View(sm);
                        } else if(sortModels.size() ==2){
                            sortModels.add(sm);
                            lastTvPage.setTv3View(sm);
                        }
                    }
                    // Scrolls to the last page, where the new device was just placed.
                    viewpagertv.setCurrentItem(fragmenttvList.size()-1);
                    // A connect request is sent unless this device is already the connected one.
                    if(StringUtil.isEmpty( connectDevice) || !connectDevice.equals(contactEntity.getUserId())){
                        getdeviceconnect(contactEntity.getUserId());
                    }

                }
            } else if(msg.what ==10){
                // Routes on the action field: isbusycallback is a status reply, connectcallback
                // answers a connect request, and disconnectcallback ends a connection. Each
                // updates only the entry whose user id matches from.
                Json deviceMsg = (Json)msg.obj;
                String action = deviceMsg.getStr("action");
                if (!StringUtil.isEmpty(action)) {
                    // State "0" is labelled standby. State "1" means the device has a connector.
                    // If that connector is the current user, the device becomes the connected one
                    // and the current file is sent to it; otherwise the label names the connector
                    // from contacts, or uses a generic other-user label. Any other state changes
                    // only the status, and the old label stays.
                    if(action.equals("isbusycallback")){
                        String from =deviceMsg.getStr("from");
                        String state =deviceMsg.getStr("state");
                        if (sourceDataList != null && sourceDataList.size() > 0) {
                            for (int i = 0; i < sourceDataList.size(); i++) {
                                if (sourceDataList.get(i).getUserId().equals(from)) {
                                    sourceDataList.get(i).setStatus(state);
                                    if(state.equals("0")){
                                        sourceDataList.get(i).setExtend("待机");
                                    }else  if(state.equals("1")){
                                        String userID = deviceMsg.getStr("connector");
                                        sourceDataList.get(i).setConnector(userID);
                                        if (currentUser.getEntity().getId().equals(userID)) {
                                            sourceDataList.get(i).setExtend("已连接中");
                                            AppData.getInstance().setDeviceId(from);
                                            connectDevice = from;
                                            gotoPlayTv();
                                        }else{
                                            ContactEntity entity = currentUser.getContacts().getContact(userID).getEntity();
                                            String statusText = "连接中";
                                            if(entity != null){
                                                statusText = entity.getName() + statusText;
                                            }else {
                                                statusText = "其他用户" + statusText;
                                            }
                                            sourceDataList.get(i).setExtend(statusText);

                                        }
                                    }
                                    if (fragmenttvList != null && fragmenttvList.size() > i / 3) {
                                        MoreTvBrowseFragment moreTvBrowseFragment = (MoreTvBrowseFragment)fragmenttvList.get(i / 3);
                                        if (i % 3 == 0) {
                                            moreTvBrowseFragment.setTv1View(sourceDataList.get(i));
                                        } else if (i % 3 == 1) {
                                            moreTvBrowseFragment.setTv2View(sourceDataList.get(i));
                                        } else {
                                            moreTvBrowseFragment.setTv3View(sourceDataList.get(i));
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }else if(action.equals("connectcallback")){
                        // State "0" means the connection succeeded. Every entry with this id is
                        // marked as connected by the current user, the device id is stored in both
                        // AppData and connectDevice, and the current file is sent. Then a success
                        // toast is shown.
                        String from = deviceMsg.getStr("from");
                        String state = deviceMsg.getStr("state");
                        if (state.equals("0")) {
                            MobclickAgent.onEvent(context, "connect_tv_success");
                            if (sourceDataList != null && sourceDataList.size() > 0) {
                                for (int i = 0; i < sourceDataList.size(); i++) {
                                    if (sourceDataList.get(i).getUserId().equals(from)) {
                                        sourceDataList.get(i).setStatus("1");
                                        sourceDataList.get(i).setConnector(Users.getInstance().getCurrentUser().getEntity().getId());
                                        sourceDataList.get(i).setExtend("已连接中");
                                        if (fragmenttvList != null && fragmenttvList.size() > i / 3) {
                                            MoreTvBrowseFragment moreTvBrowseFragment = (MoreTvBrowseFragment)fragmenttvList.get(i / 3);
                                            if (i % 3 == 0) {
                                                moreTvBrowseFragment.setTv1View(sourceDataList.get(i));
                                            } else if (i % 3 == 1) {
                                                moreTvBrowseFragment.setTv2View(sourceDataList.get(i));
                                            } else {
                                                moreTvBrowseFragment.setTv3View(sourceDataList.get(i));
                                            }
                                        }
                                    }
                                }
                            }
                            AppData.getInstance().setDeviceId(from);
                            connectDevice = from;
                            gotoPlayTv();
                            ToastUtil.ToastMessage(ImportFileActivity.this, "连接成功");
                            // When actionMessage holds text, it is sent to the device over its p2p
                            // session after connecting, and the send result is ignored.
                            if(!StringUtil.isEmpty(actionMessage)) {
                                Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(from, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
                                    @Override
                                    public void onSuccess(Session session) {
                                        Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, actionMessage, new IMClient.SendCallback() {
                                            @Override
                                            public void onReturnCode(int code, IMSession session, String msg) {
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                    }
                                });
                            }
                        }else if(state.equals("1")){
                            String userID = deviceMsg.getStr("connector");
                            if (!StringUtil.isEmpty(userID) && userID.equals(Users.getInstance().getCurrentUser().getEntity().getId())) {
                                if (sourceDataList != null && sourceDataList.size() > 0) {
                                    for (int i = 0; i < sourceDataList.size(); i++) {
                                        if (sourceDataList.get(i).getUserId().equals(from)) {
                                            sourceDataList.get(i).setStatus("1");
                                            sourceDataList.get(i).setConnector(userID);
                                            sourceDataList.get(i).setExtend("已连接中");
                                            if (fragmenttvList != null && fragmenttvList.size() > i / 3) {
                                                MoreTvBrowseFragment moreTvBrowseFragment = (MoreTvBrowseFragment)fragmenttvList.get(i / 3);
                                                if (i % 3 == 0) {
                                                    moreTvBrowseFragment.setTv1View(sourceDataList.get(i));
                                                } else if (i % 3 == 1) {
                                                    moreTvBrowseFragment.setTv2View(sourceDataList.get(i));
                                                } else {
                                                    moreTvBrowseFragment.setTv3View(sourceDataList.get(i));
                                                }
                                            }
                                        }
                                    }
                                }
                                AppData.getInstance().setDeviceId(from);
                                connectDevice = from;
                                gotoPlayTv();
                            }else{
                                ToastUtil.ToastMessage(ImportFileActivity.this, "其他用户连接中");
                                if (sourceDataList != null && sourceDataList.size() > 0) {
                                    for (int i = 0; i < sourceDataList.size(); i++) {
                                        if (sourceDataList.get(i).getUserId().equals(from)) {
                                            sourceDataList.get(i).setStatus("1");
                                            sourceDataList.get(i).setConnector(userID);
                                            ContactEntity entity = currentUser.getContacts().getContact(userID).getEntity();
                                            String statusText = "连接中";
                                            if(entity != null){
                                                statusText = entity.getName() + statusText;
                                            }else {
                                                statusText = "其他用户" + statusText;
                                            }
                                            sourceDataList.get(i).setStatus(state);
                                            sourceDataList.get(i).setExtend(statusText);
                                            if (fragmenttvList != null && fragmenttvList.size() > i / 3) {
                                                MoreTvBrowseFragment moreTvBrowseFragment = (MoreTvBrowseFragment)fragmenttvList.get(i / 3);
                                                if (i % 3 == 0) {
                                                    moreTvBrowseFragment.setTv1View(sourceDataList.get(i));
                                                } else if (i % 3 == 1) {
                                                    moreTvBrowseFragment.setTv2View(sourceDataList.get(i));
                                                } else {
                                                    moreTvBrowseFragment.setTv3View(sourceDataList.get(i));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }else if(action.equals("disconnectcallback")){
                        String from =deviceMsg.getStr("from");
                        String state =deviceMsg.getStr("state");
                        // connectDevice is cleared only when the device dropping off is the one
                        // this user is connected to. Its entry returns to status "0" with the
                        // standby label.
                        if(!StringUtil.isEmpty(connectDevice) && connectDevice.equals(from)){
                            connectDevice = "";
                        }
                        if (sourceDataList != null && sourceDataList.size() > 0) {
                            for (int i = 0; i < sourceDataList.size(); i++) {
                                if (sourceDataList.get(i).getUserId().equals(from)) {
                                    sourceDataList.get(i).setStatus("0");
                                    sourceDataList.get(i).setExtend("待机");
                                    if (fragmenttvList != null && fragmenttvList.size() > i / 3) {
                                        MoreTvBrowseFragment moreTvBrowseFragment = (MoreTvBrowseFragment)fragmenttvList.get(i / 3);
                                        if (i % 3 == 0) {
                                            moreTvBrowseFragment.setTv1View(sourceDataList.get(i));
                                        } else if (i % 3 == 1) {
                                            moreTvBrowseFragment.setTv2View(sourceDataList.get(i));
                                        } else {
                                            moreTvBrowseFragment.setTv3View(sourceDataList.get(i));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Handler given to the IM bridge in getExtras. what 3 cancels the pending offline sweep and
     * asks every listed device for its status again.
     */
    Handler mqttHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3) {
                if (sourceDataList != null && sourceDataList.size() > 0) {
                    updateHandler.removeMessages(1);
                    for (int i = 0; i < sourceDataList.size(); i++) {
                        SortModel model = sourceDataList.get(i);
                        getdevicestatu(model.getUserId());
                    }
                }
            }
        }
    };

    /**
     * Finds or creates the p2p session for the device and sends a channel status command stamped
     * with the session's message timestamp. Lookup and send failures are ignored, so the entry
     * keeps its current status until the next sweep.
     */
    private void getdevicestatu(String otherId) {
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(otherId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                String message = CmdBuilder.ChannelStatu(session.getMessages().getTimeStamp());
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int code, IMSession session, String msg) {

                    }
                });
            }

            @Override
            public void onError(int code, String error) {
            }
        });
    }

    /**
     * Runs once per screen, off the main thread. It maps the device contacts to entries in status
     * "3", labelled as scanning, and hands the list to updateHandler as what 0. It touches no
     * views itself.
     */
    class AcyContactdate extends Thread {
        @Override
        public void run() {
            super.run();
            List<SortModel> tmpSourceDataList = new ArrayList<SortModel>();
            List<Contact> contacts = Users.getInstance().getCurrentUser().getContacts().getDevices();

            if(contacts != null && contacts.size() > 1 ) {
                Collections.sort(contacts, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact lhs, Contact rhs) {
                        // Comparing rhs to lhs sorts by updatedAt in descending order, so the most
                        // recently updated device comes first and lands on the first page.
                        return rhs.getEntity().getUpdatedAt().compareTo(lhs.getEntity().getUpdatedAt());
                    }
                });
            }
            for (Contact data : contacts) {
                SortModel sm = new SortModel();
                sm.setId(data.getEntity().getId());
                sm.setUserId(data.getEntity().getUserId());
                sm.setName(data.getEntity().getName());
                sm.setPinyin(data.getEntity().getName());
                sm.setEmail(data.getEntity().getEmail());
                sm.setAvatarUrl(data.getEntity().getAvatarUrl());
                sm.setStatus("3");
                sm.setExtend("扫描中");
                sm.setRole(data.getEntity().getRole());
                tmpSourceDataList.add(sm);
            }
            // The list is posted before any status request is sent, so the list message is queued
            // first.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = tmpSourceDataList;
            updateHandler.sendMessage(msg);
            if (tmpSourceDataList != null && tmpSourceDataList.size() > 0) {
                for (int i = 0; i < tmpSourceDataList.size(); i++) {
                    SortModel model = tmpSourceDataList.get(i);
                    getdevicestatu(model.getUserId());
                }
            }
        }
    }

    /**
     * Wraps updateHandler; it is registered in AppData's update map in onCreate and removed in
     * finish.
     */
    private CallBackUpdate callBackUpdate;

    /**
     * 根据otherId进行连接设备
     *
     * @param otherId
     */
    public void getdeviceconnect(final String otherId) {
        LogFileUtil.writeTxtFile("开始连接", "scan.txt");
        MobclickAgent.onEvent(context, "connect_tv");
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(otherId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                Message msgdelay = new Message();
                msgdelay.what = 2;
                msgdelay.obj = otherId;
                updateHandler.sendMessageDelayed(msgdelay, 10000);
                String message = CmdBuilder.ChannelConnect("", session.getMessages().getTimeStamp());
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int code, IMSession session, String msg) {
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(context, "连接设备失败");
                Message msgdelay = new Message();
                msgdelay.what = 2;
                msgdelay.obj = otherId;
                updateHandler.sendMessage(msgdelay);
            }
        });
    }

    /**
     * Returns the connected device's user id, or an empty string when none is connected.
     */
    public String getConnectDevice() {
        return connectDevice;
    }

    /**
     * Returns the first entry whose user id equals connectDevice, or null when no device is
     * connected or it is not in the list.
     */
    public SortModel getCurrentSortModel() {
        SortModel sortModel = null;
        if (!StringUtil.isEmpty(connectDevice)) {
            if (sourceDataList != null && sourceDataList.size() > 0) {
                for (int i = 0; i < sourceDataList.size(); i++) {
                    if (sourceDataList.get(i).getUserId().equals(connectDevice)) {
                        sortModel = sourceDataList.get(i);
                        break;
                    }
                }
            }
        }
        return sortModel;
    }

    /**
     * Extra command text sent to a device right after a successful connect reply, only when it is
     * not empty.
     */
    private String actionMessage;

    //播放ｔｖ
    public void gotoPlayTv(){
        if (curent_userFileEntity == null || StringUtil.isEmpty(connectDevice)) {
            return;
        }
        String message = "";

        String ext = curent_userFileEntity.getExt();
        if (StringUtil.isEmpty(ext)) {
            ext = StringUtil.getFileExtensionName(curent_userFileEntity.getName());
        }
        if (StringUtil.isImageWithSuffixName(ext)) {
            message = CmdBuilder.playImage(curent_userFileEntity.getUrl());
        } else if (StringUtil.isVideoWithSuffixName(ext)) {
            String timestamp = "" + System.currentTimeMillis();
            message = CmdBuilder.playVideo(curent_userFileEntity.getUrl(), timestamp);
        } else if (StringUtil.isPdfFileWithSuffixName(ext) || StringUtil.isPPTFileWithSuffixName(ext) || StringUtil.isDocFileWithSuffixName(ext) || StringUtil.isXlsFileWithSuffixName(ext)) {
            String key = curent_userFileEntity.getKey();
            if (StringUtil.isEmpty(key)) {
                key = "tpF" + curent_userFileEntity.getId();
            }
            String url = "https://enterprise.galtavio.com/server.html#/whiteboard/index.html?key=" + key + "&md5=" + curent_userFileEntity.getMd5() + "&name=" + curent_userFileEntity.getName() + "&url=" + curent_userFileEntity.getUrl();
            message = CmdBuilder.WhiteboardOpen("", "", url);
        }
        if (!StringUtil.isEmpty(message) ) {
            final String finalMessage = message;
            // Sends to the device id held by AppData, which is set together with connectDevice in
            // every connect branch. Lookup and send errors are ignored.
            Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(AppData.getInstance().getDeviceId(), EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
                @Override
                public void onSuccess(Session session) {
                    Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, finalMessage, new IMClient.SendCallback() {
                        @Override
                        public void onReturnCode(int code, IMSession session, String msg) {
                        }
                    });
                }
                @Override
                public void onError(int code, String error) {
                }
            });
        }
    }
    /**
     * Holds a local file's details for its MoreFileBrowseFragment page: the File, the name after
     * the last slash, the extension, the original path, and the byte length, which is 0 for a
     * missing file.
     */
    public class ImportFile {
         private File file;
         private String name;
         private String ext;
         private String pathUrl;
         private long size;

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExt() {
            return ext;
        }

        public void setExt(String ext) {
            this.ext = ext;
        }

        public String getPathUrl() {
            return pathUrl;
        }

        public void setPathUrl(String pathUrl) {
            this.pathUrl = pathUrl;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

}
