/*
 * Shows a converted document as a swipeable set of PDF pages. The file comes either from extras
 * naming an uploaded file by MD5, or from a file another app hands over with ACTION_VIEW; that
 * file is uploaded first, or matched by MD5 to one the user already has. Control runs through the
 * single handler: message 3 stores the user-file fields and looks up the PDF entity, 4 swaps to
 * the viewer panel, 1 builds one fragment per page (retrying through 5 while the page count is 0),
 * and 2 attaches each downloaded chunk to its pages and asks download() for the next. The chunk
 * index, page list and current page are shared by the handler, the page listener and the TV
 * helpers. With a stored TV device id, page changes and crop frames go to that device over a p2p
 * IM session; the top menu forwards, downloads or deletes the file, and the share button sends it
 * to a WeChat mini program.
 */
package quarerio.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.common.ImageHandler;
import com.y2w.uikit.customcontrols.view.RoundProgressBar;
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
import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartGet;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.Config;
import quarerio.common.FileUtil;
import quarerio.common.SingleMediaScanner;
import quarerio.common.UserInfo;
import quarerio.common.WeichatUtil;
import quarerio.entities.MessageEntity;
import quarerio.entities.PdfFileEntity;
import quarerio.entities.ShareFileSessionEntity;
import quarerio.entities.Showgallery;
import quarerio.entities.UserFileEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.PdfFiles;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.messages.MessageCrypto;
import quarerio.model.messages.MessageFileReturn;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;
import quarerio.service.FileSrv;
import quarerio.ui.adapter.MessageFragementPagerAdapter;
import quarerio.ui.fragment.FileBrowseFragment;
import quarerio.ui.widget.ChatViewBottom;
import quarerio.ui.widget.PhotoViewPager;
import quarerio.ui.widget.RectTotvView;

/**
 * pdf文件查看
 */
public class PdfBrowseActivity extends FragmentActivity {
    /**
     * Activity reference used for toasts, dialogs and analytics events from inside the anonymous
     * callbacks.
     */
    private Context context;//内容
    /**
     * Overlay that lets the user frame part of the page; its reported rectangle goes to the TV,
     * and it is hidden unless sizing mode is on.
     */
    private RectTotvView rectTotvView;
    private PhotoViewPager vp_pager;
    private RoundProgressBar progressBar;
    private TextView tv_index;
    private ImageButton right_connect_tv;
    private ImageButton right_img_size;
    /**
     * Sizing mode flag toggled by right_img_size; while true the current page's fragment routes
     * touches to rectTotvView, and the page listener moves that routing when the page changes.
     */
    private boolean isGotoTvSize = false;
    /**
     * One FileBrowseFragment per PDF page, rebuilt in message 1; a list index equals the page
     * index used by the pager, by message 2 and by getCurentImageRectF.
     */
    private List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Replaced in islogin when the user is rebuilt from stored credentials; the other code reads
     * the user from Users each time.
     */
    private CurrentUser currentUser = Users.getInstance().getCurrentUser();//当前用户
    /**
     * Set only by the upload panel's close button, so that an upload finishing after the user left
     * does not go on to register the file.
     */
    private boolean isClose = false;
    /**
     * Kept in a field so the download dialog's cancel button can flag the running transfer.
     */
    AsyncMultiPartGet downFileget;
    AlertDialog DownLoadFilesDialog;
    ProgressDialog wxDialog;
    /**
     * The file fields come from the launching extras or from message 3 after an upload; sessionId,
     * originSessionId and fileId may later be replaced by the bottom bar callback.
     */
    private String fileMd5;
    private String fileName;
    private String fileType;
    private String fileId;
    private String sessionId;
    private String fileUrl;
    private String originSessionId;
    private String id;
    /**
     * Shared by setData and the handler; every dismiss checks for null because the upload path can
     * reach message 2 without setData having shown a dialog.
     */
    private ProgressDialog pd;
    /**
     * Assigned only in uploadFile, so shareFiles depends on uploadFile having run first.
     */
    private ProgressBar fileProgressBar;
    /**
     * Byte size put into forwarded file messages; parsed from the "fileSize" extra or read from
     * the local file before upload, and 0 when neither happened.
     */
    private long fileSize;
    /**
     * PDF description from the MD5 lookup: getPageCount sizes the pager, while getUnitSize and
     * getUnitCount give the pages per downloaded PDF chunk and the number of chunks.
     */
    private PdfFileEntity entity;
    /**
     * Page on screen; set to 0 when the pager is built and to each selected position afterwards.
     */
    private int currentPage = 0;
    /**
     * Index of the next chunk to fetch; download() puts it in the chunk URL and message 2 advances
     * it after attaching a chunk.
     */
    private int downloadCurrentFile = 0;
    /**
     * Bottom comment bar, created by bottomEvent, so it stays null until file data is known.
     */
    ChatViewBottom chatViewBottom;
    /**
     * Given to the IM bridge as its handler when islogin reconnects; it takes no action for any
     * message code, including 3.
     */
    Handler mqttHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3) {
            }
        }
    };

    /**
     * Counts lookups that returned a page count of 0; nothing in this class resets it, so the
     * three retries cover the whole life of the activity.
     */
    int requestPageCount=0;
    /**
     * Lookup and transfer callbacks post their results here rather than acting on them, so the
     * page list and chunk index change in one place, in the order the messages arrive.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {//获取到PDFentity处理
                entity = (PdfFileEntity) msg.obj;
                // A page count of 0 is never shown; the lookup is repeated through message 5 with
                // a growing delay.
                if(entity.getPageCount()==0){
                    requestPageCount++;
                    if(requestPageCount<=3){
                        // Delay is requestPageCount times 2000 ms: 2000, 4000 and 6000 ms for the
                        // first three empty results, while a fourth empty result takes the failure
                        // branch.
                        handler.sendEmptyMessageDelayed(5,requestPageCount*2000);
                    }else{
                        try {
                            if(pd!=null) {
                                pd.dismiss();
                            }
                        }catch (Exception e){}
                        ToastUtil.ToastMessage(context,"打开失败，请重试！");
                    }
                }else{
                    // Clearing first lets a second open, such as one from onNewIntent, rebuild the
                    // pager from scratch.
                    fragmentList.clear();
                    if (entity != null) {
                        for (int i = 0; i < entity.getPageCount(); i++) {
                            // Fragments start without page content; message 2 hands each one its
                            // PDF page once the chunk holding it is on disk.
                            fragmentList.add(FileBrowseFragment.newInstance(PdfBrowseActivity.this));
                        }
                        vp_pager.setAdapter(new MessageFragementPagerAdapter(getSupportFragmentManager(), (ArrayList<Fragment>) fragmentList));
                        vp_pager.setCurrentItem(0);
                        currentPage = 0;
                        // Tells a connected TV to show the first page; it does nothing without a
                        // stored device id.
                        sendMessageTv(0);
                        tv_index.setText("1/" + entity.getPageCount());
                        // Up to three pages on each side of the current one stay alive once there
                        // are more than three pages; smaller documents keep the pager default.
                        if (fragmentList.size() > 3) {
                            vp_pager.setOffscreenPageLimit(3);
                        }
                        vp_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                if (rectTotvView != null) {
                                    if (isGotoTvSize) {
                                        // The old page is read from currentPage before it is
                                        // overwritten below, so touch routing moves from the page
                                        // being left to the one selected; the bound checks skip an
                                        // index outside the list.
                                        if (currentPage < fragmentList.size()) {
                                            ((FileBrowseFragment) fragmentList.get(currentPage)).setOnTouch(null);
                                        }
                                        if (position < fragmentList.size()) {
                                            FileBrowseFragment fragment = (FileBrowseFragment) fragmentList.get(position);
                                            fragment.setOnTouch(rectTotvView);
                                        }
                                    }
                                }
                                currentPage = position;
                                // Example: selecting position 4 of 12 pages shows "5/12".
                                tv_index.setText((position + 1) + "/" + fragmentList.size());
                                sendMessageTv(position);
                                if (chatViewBottom != null) {
                                    // Keeps the bottom comment bar on the page being viewed.
                                    chatViewBottom.setPageId(position);
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });

                        // Chunks are fetched one after another from chunk 0; each completed chunk
                        // in message 2 starts the next download.
                        downloadCurrentFile = 0;
                        download();
                    }
                }

            } else if (msg.what == 2) {//下载文件实时获取文件的pdfcore
                // The object is the MD5 of the chunk URL, so the path is rebuilt here exactly as
                // download() named the cached file.
                String pdfUrlMd5 = (String) msg.obj;

                String fileName = pdfUrlMd5 + ".pdf";
                String filePath = Config.DEFAULT_PATH_FILE + fileName;
                try {
                    // The opening dialog closes on the first chunk; later chunks find it already
                    // dismissed.
                    if(pd!=null) {
                        pd.dismiss();
                    }
                }catch (Exception e){}
                if (entity != null) {
                    File file = new File(filePath);
                    // If the chunk file is missing, for example after a failed transfer, the index
                    // is not advanced and no further chunk is requested.
                    if (file.exists()) {
                        try {
                            // Each chunk gets its own PdfiumCore and document, shared by every
                            // fragment of that chunk.
                            PdfiumCore pdfiumCore = new PdfiumCore(AppContext.getAppContext());
                            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            PdfDocument pdfDocument = pdfiumCore.newDocument(pfd, null);

                            for (int i = 0; i < entity.getUnitSize(); i++) {
                                // Global page number from chunk index and position in the chunk:
                                // with a unit size of 10, chunk 2 fills pages 20 to 29 and passes
                                // 0 to 9 as the page inside the chunk document.
                                int pagenum = downloadCurrentFile * entity.getUnitSize() + i;
                                ((FileBrowseFragment) fragmentList.get(pagenum)).setPdfCore(pdfiumCore, pdfDocument, pdfUrlMd5, i, pagenum);
                            }
                        } catch (Exception e) {
                        }
                        // An exception while opening or attaching is swallowed above, and the
                        // index still advances, so later chunks are still fetched.
                        downloadCurrentFile++;
                        // Example: with a unit count of 3, chunks 0, 1 and 2 are fetched; the
                        // increment after chunk 2 makes the count no longer greater, ending the
                        // chain.
                        if (entity.getUnitCount() > downloadCurrentFile) {
                            download();
                        }
                    }
                }

            } else if (msg.what == 3) {//文件上传处理获取到list的id进行search
                // Posted by shareFiles, either at once for a file the user already has or 2000 ms
                // after a new upload was registered.
                UserFileEntity userFileEntity = (UserFileEntity) msg.obj;//获取到list
                // These replace the intent values, so later forwarding, sharing and the bottom bar
                // use the stored file's identity.
                fileMd5 = userFileEntity.getMd5();
                id = userFileEntity.getId();
                fileUrl = userFileEntity.getUrl();
                fileId = userFileEntity.getFileId();
                sessionId = userFileEntity.getSessionId();
                originSessionId = userFileEntity.getOriginSessionId();
                // Same lookup as setData but without the opening dialog; success goes through
                // message 4 so the viewer panel is shown before the pages are built.
                PdfFiles.getInstance().getPdfFileBymd5(fileMd5, new Back.Result<PdfFileEntity>() {
                    @Override
                    public void onSuccess(PdfFileEntity pdfFileEntity) {

                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = pdfFileEntity;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onError(int code, String error) {
                        // On lookup error only a toast is shown and the upload panel stays on
                        // screen.
                        ToastUtil.ToastMessage(context, error);
                    }
                });
            } else if (msg.what == 4) {//list处理显示出来
                PdfFileEntity pdfFileEntity = (PdfFileEntity) msg.obj;
                // The viewer panel replaces the upload panel, and the bottom bar is created here
                // with the ids just stored by message 3.
                findViewById(R.id.ll_uploadfile).setVisibility(View.GONE);
                findViewById(R.id.ll_openfile).setVisibility(View.VISIBLE);
                bottomEvent();

                Message pdfmsg = new Message();
                pdfmsg.what = 1;
                pdfmsg.obj = pdfFileEntity;
                handler.sendMessage(pdfmsg);
            }else  if(msg.what == 5) {//重新请求文件数据
                // Re-runs the full lookup, which also shows a fresh opening dialog.
                setData();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browse);
        context = this;
        getActionBar().hide();
        progressBar = (RoundProgressBar) findViewById(R.id.rb_image);
        vp_pager = (PhotoViewPager) findViewById(R.id.vp_image_viewPager);
        rectTotvView = (RectTotvView) findViewById(R.id.size_imgsurfaceview);
        // The overlay reports its frame as fractions and asks the activity for the current page's
        // image rectangle to relate the frame to the image.
        rectTotvView.setListenSizeBack(new RectTotvView.ListenSizeBack() {
            @Override
            public void onListenBack(float x, float y, float width, float height) {
                //电视机坐标百分比
                sendSizeMessageTv(x, y, width, height);
            }

            @Override
            public RectF getImageRectF() {
                //获取图片坐标百分比
                return getCurentImageRectF();
            }
        });
        right_img_size = (ImageButton) findViewById(R.id.right_img_size);
        right_img_size.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isGotoTvSize = !isGotoTvSize;
                if (isGotoTvSize) {
                    MobclickAgent.onEvent(context, "bt_img_file_size_tv");
                    rectTotvView.setVisibility(View.VISIBLE);
                    right_img_size.setImageResource(R.drawable.sizetv_chose);
                    // Before the pager is built the list is empty, so no fragment is touched.
                    if (currentPage < fragmentList.size()) {
                        FileBrowseFragment fragment = (FileBrowseFragment) fragmentList.get(currentPage);
                        fragment.setOnTouch(rectTotvView);
                    }
                } else {
                    // Leaving sizing mode sends the full frame, x 0, y 0, width 1, height 1, so
                    // the TV shows the whole page again; without a device id nothing is sent.
                    sendSizeMessageTv(0, 0, 1, 1);
                    rectTotvView.setVisibility(View.GONE);
                    right_img_size.setImageResource(R.drawable.sizetv_unchose);
                    if (currentPage < fragmentList.size()) {
                        ((FileBrowseFragment) fragmentList.get(currentPage)).setOnTouch(null);
                    }
                }
            }
        });
        tv_index = (TextView) findViewById(R.id.tv_image_index);
        tv_index.setVisibility(View.GONE);

        right_connect_tv = (ImageButton) findViewById(R.id.right_connect_tv);

        ImageButton left_close = (ImageButton) findViewById(R.id.left_close);
        left_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfBrowseActivity.this.finish();
            }
        });

        ImageButton right_share = (ImageButton) findViewById(R.id.right_share);
        right_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share thumbnail is the converted image of page 0 for this MD5, passed
                // through ImageHandler.getAvatarLarge.
                String firstImageUrl = ImageHandler.getAvatarLarge("https://docs.example/v1/documents/" + fileMd5 + "/images/0");
                // shareWx only shows a toast until originSessionId is known.
                shareWx(firstImageUrl,id,fileId,originSessionId);
            }
        });
        //连接tv
        right_connect_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty device id means no TV is connected: the device picker opens with the
                // gallery command for the current page as its "actionMessage" extra.
                if (StringUtil.isEmpty(AppData.getInstance().getDeviceId())) {
                    MobclickAgent.onEvent(context, "btn_index_tv");
                    int currentItem = vp_pager.getCurrentItem();
                    String message = getSendMessage(currentItem);
                    Intent intentDevice = new Intent(context, MeetingDeviceActivity.class);
                    intentDevice.putExtra("actionMessage", message);
                    startActivity(intentDevice);
                } else {
                    new AlertDialog.Builder(context)
                            .setMessage("是否断开tv连接？")
                            .setPositiveButton("断开", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String deviceId = AppData.getInstance().getDeviceId();
                                    // The device id is cleared and the icons reset before the
                                    // close command goes out, so the send uses the local copy
                                    // taken just above.
                                    AppData.getInstance().setDeviceId("");
                                    right_connect_tv.setImageResource(R.drawable.meeting_tv);
                                    right_img_size.setVisibility(View.GONE);
                                    Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(deviceId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
                                        @Override
                                        public void onSuccess(Session session) {
                                            // The close command carries the session's message
                                            // timestamp; a session lookup error and the send's
                                            // return code are both ignored.
                                            String message = CmdBuilder.ChannelClose("", session.getMessages().getTimeStamp());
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
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        // Only warns when offline; loading continues either way.
        netWorkNotice();

        moreFunction();

        Intent intent = getIntent();
        initPDFdate(intent);
    }

    /**
     * 初始化PDF查看界面的数据，本界面会普通跳转及Intent.ACTION.View跳转
     */
    private void initPDFdate(Intent intent) {

        String action = intent.getAction();
        String type = intent.getType();

        // Entry from another app needs both ACTION_VIEW and a MIME type, and starts with the
        // upload panel visible.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            findViewById(R.id.ll_uploadfile).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_openfile).setVisibility(View.GONE);
            ImageButton load_close = (ImageButton) findViewById(R.id.load_close);
            load_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the activity closed so a pending upload callback in shareFiles stops
                    // before registering the file.
                    isClose = true;
                    PdfBrowseActivity.this.finish();
                }
            });
            Uri fileUri = intent.getData();
            if (null != fileUri) {
                String filePath="";
                try {
                    // A URI that cannot be resolved leaves filePath empty, which ends the activity
                    // below.
                    filePath = FileUtil.getPhotoPathFromContentUri(context, fileUri);
                } catch (Exception e) {
                }
                if (StringUtil.isEmpty(filePath)) {
                    ToastUtil.ToastMessage(context, "打开文件为空");
                    finish();
                } else {
                    uploadFile(filePath);
                }
            } else {
                // An ACTION_VIEW intent without a data URI is rejected and the activity ends.
                ToastUtil.ToastMessage(context, "不支持该类型文件");
                finish();
            }
        } else {
            findViewById(R.id.ll_uploadfile).setVisibility(View.GONE);
            findViewById(R.id.ll_openfile).setVisibility(View.VISIBLE);

            // Entry from inside the app: all data comes from string extras, and an intent without
            // extras leaves the screen empty.
            Bundle bundle=intent.getExtras();
            if (bundle!=null) {
                fileMd5 = intent.getStringExtra("fileMd5");
                fileName = intent.getStringExtra("fileName");
                fileType = intent.getStringExtra("fileType");
                fileId = intent.getStringExtra("fileId");
                sessionId = intent.getStringExtra("sessionId");
                fileUrl = intent.getStringExtra("url");
                String size=intent.getStringExtra("fileSize");
                try {
                    // A missing or non-numeric size keeps the previous value, 0 on a first open.
                    fileSize = Long.parseLong(size);
                }catch (Exception e){}
                originSessionId = intent.getStringExtra("originSessionId");
                id = intent.getStringExtra("id");
                // fileMd5 is required because the PDF lookup and every document URL are built from
                // it.
                if(StringUtil.isEmpty(fileMd5)){
                    ToastUtil.ToastMessage(context,"打开参数错误");
                }else{
                    setData();
                    // On this path the bottom bar is created at once, while the upload path
                    // creates it in message 4.
                    bottomEvent();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reloads through the same entry logic; message 1 then clears and rebuilds
        // the page list.
        initPDFdate(intent);
    }

    /**
     * 更多功能
     */
    private void moreFunction() {
        final RelativeLayout rl_menu_top = (RelativeLayout) findViewById(R.id.rl_menu_top);
        //更多
        ImageButton right_more = (ImageButton) findViewById(R.id.right_more);
        right_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The more button toggles the top menu; each menu action hides it again before
                // running.
                if (rl_menu_top.getVisibility() == View.VISIBLE) {
                    rl_menu_top.setVisibility(View.GONE);
                } else {
                    rl_menu_top.setVisibility(View.VISIBLE);
                }
            }
        });
        //去聊天
        LinearLayout goto_contact = (LinearLayout) findViewById(R.id.goto_contact);
        //下载文件
        LinearLayout file_down = (LinearLayout) findViewById(R.id.file_down);
        //删除文件
        LinearLayout file_delete = (LinearLayout) findViewById(R.id.file_delete);
        goto_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_menu_top.setVisibility(View.GONE);
                gotoContact();
            }
        });
        file_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_menu_top.setVisibility(View.GONE);
                downFile();
            }
        });
        file_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_menu_top.setVisibility(View.GONE);
                deleteFile();
            }
        });
    }

    /**
     * 上传文件显示
     */
    private void uploadFile(String filePath) {
        if(islogin()) {
            // The last "/"-separated segment is the file name, e.g. "/sdcard/a/report.pdf" gives
            // "report.pdf", and its extension picks the label and colors.
            String[] tmp = filePath.split("/");
            fileName = tmp[tmp.length - 1];
            fileType = StringUtil.getFileExtensionName(fileName);
            TextView file_name = (TextView) findViewById(R.id.file_name);
            TextView file_type = (TextView) findViewById(R.id.file_type);
            file_name.setText(fileName);
            fileProgressBar = (ProgressBar) findViewById(R.id.rogressbar);
            LinearLayout ll_uploadfile = (LinearLayout) findViewById(R.id.ll_uploadfile);
            // When no check below matches the extension, the label and panel color keep their
            // layout values, but the bar still gets the two-layer drawable.
            if (!StringUtil.isEmpty(fileType)) {
                GradientDrawable p = new GradientDrawable();
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.parseColor("#33ffffff"));
                if (StringUtil.isPdfFileWithSuffixName(fileType)) {
                    file_type.setText("pdf");
                    ll_uploadfile.setBackgroundColor(Color.parseColor("#cf4959"));
                    p.setColor(Color.parseColor("#cb3748"));

                } else if (StringUtil.isXlsFileWithSuffixName(fileType)) {
                    file_type.setText("X");
                    ll_uploadfile.setBackgroundColor(Color.parseColor("#388559"));
                    p.setColor(Color.parseColor("#247948"));
                } else if (StringUtil.isPPTFileWithSuffixName(fileType)) {
                    file_type.setText("P");
                    ll_uploadfile.setBackgroundColor(Color.parseColor("#e16f4d"));
                    p.setColor(Color.parseColor("#df613b"));
                } else if (StringUtil.isDocFileWithSuffixName(fileType)) {
                    file_type.setText("W");
                    ll_uploadfile.setBackgroundColor(Color.parseColor("#598dd3"));
                    p.setColor(Color.parseColor("#3776cb"));
                }
                // The ClipDrawable shows p only for the progress fraction, over the translucent
                // background layer.
                ClipDrawable progress = new ClipDrawable(p, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                // This local pd shadows the opening-dialog field only inside this block.
                LayerDrawable pd = new LayerDrawable(new Drawable[]{background, progress});
                fileProgressBar.setProgressDrawable(pd);
            }

            // The user's file list is synced first so shareFiles can match the file by MD5 against
            // it; on sync error the upload never starts.
            Users.getInstance().getCurrentUser().getUserFiles().getRemote().sync(new Back.Callback() {
                @Override
                public void onSuccess() {
                    shareFiles(filePath);
                }

                @Override
                public void onError(int code, String error) {
                    ToastUtil.ToastMessage(context, error);
                }
            });
        }
    }

    /**
     * 登录图片打开
     */
    private boolean islogin() {
        String account = Users.getInstance().getCurrentUser().getEntity().getAccount();
        // An empty account means no user is loaded in memory; the stored credentials then decide
        // whether the user can be restored.
        if (StringUtil.isEmpty(account)) {
            if (StringUtil.isEmpty(UserInfo.getAccount()) || StringUtil.isEmpty(UserInfo.getPassWord())) {
                ToastUtil.ToastMessage(context, "您的账号未登录,请先登录");
                finish();
                return false;
            } else {
                // Rebuilds the current user from stored info, refreshes the field and reconnects
                // IM with mqttHandler as its handler.
                Users.getInstance().getCurrentUser().initCurrentUser();
                Users.getInstance().createCurrentUser(UserInfo.getCurrentInfo());
                currentUser = Users.getInstance().getCurrentUser();
                currentUser.getImBridges().setKickGroup("f");
                currentUser.getImBridges().setHandler(mqttHandler);
                currentUser.getImBridges().connect();
            }
        }
        // Also true when a user was already loaded, with nothing reconnected.
        return true;
    }
    /**
     * 去联系人选择
     */
    private void gotoContact() {
        MobclickAgent.onEvent(context, "btn_file_transmit");
        String timestamp = System.currentTimeMillis() + "";
        // The comment session comes from the extras or the bottom bar callback. Until one of them
        // sets it, forwarding is refused (a file from another app has no originSessionId).
        if (StringUtil.isEmpty(sessionId)) {
            ToastUtil.ToastMessage(context, "数据正在努力载入中,请稍后..");
        } else {
            MessageEntity messageEntity = new MessageEntity();
            // timestamp is used both inside the encrypted file content and as the message mid, so
            // both carry the same value.
            String content = MessageCrypto.getInstance().encryFileNew(fileUrl, null, "", 0, 0, fileName, fileSize, timestamp, fileId, sessionId, originSessionId);
            messageEntity.setContent(content);
            messageEntity.setType(MessageType.File);
            String currentTime = StringUtil.getNormTime(new Date());
            messageEntity.setMid(timestamp);
            messageEntity.setCreatedAt(currentTime);
            messageEntity.setUpdatedAt(currentTime);
            // The entity is handed to ChooseSessionActivity as "repeatMessage", with isGotoChat
            // false.
            messageEntity.setStatus(MessageEntity.MessageState.storing.toString());
            Intent intent = new Intent(this, ChooseSessionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("repeatMessage", messageEntity);
            bundle.putString("type", "conversation");
            bundle.putBoolean("isGotoChat",false);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * 下载文件处理
     */
    private void downFile() {
        // The positive button only closes the dialog and the transfer keeps running; the negative
        // one sets the transfer's cancel flag.
        DownLoadFilesDialog = new AlertDialog.Builder(context)
                .setMessage("正在下载文件中...")
                .setPositiveButton("后台下载", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (downFileget != null) {
                            downFileget.setIscancel(true);
                        }
                    }
                })
                .create();
        DownLoadFilesDialog.show();
        String token = Users.getInstance().getCurrentUser().getToken();
        // Saves to the cache folder under the display name, apart from the chunk files in
        // DEFAULT_PATH_FILE.
        downFileget = new AsyncMultiPartGet(token, fileUrl, Config.CACHE_PATH_FILE, fileName);
        downFileget.execute();
        downFileget.setCallBack(new AsyncMultiPartGet.CallBack() {
            @Override
            public void update(Integer i) {
                // Progress reads like "正在下载文件中...45/100".
                DownLoadFilesDialog.setMessage("正在下载文件中..." + i + "/100");
            }
        });

        downFileget.setCallBackMsg(new AsyncMultiPartGet.CallBackMsg() {
            @Override
            public void msg(String msg) {
                try{
                    // The finished file goes to SingleMediaScanner; an error there is ignored and
                    // the dialog still closes.
                    new SingleMediaScanner(context, new File(Config.CACHE_PATH_FILE + fileName));
                }catch (Exception e){}
                DownLoadFilesDialog.dismiss();
            }
        });
    }

    /**
     * 删除文件
     */
    private void deleteFile() {
        // A local dialog, separate from the opening-dialog field; id is the user-file id from the
        // extras or message 3.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(true);
        pd.setMessage("删除文件中...");
        pd.show();
        Users.getInstance().getCurrentUser().getUserFiles().getRemote().deleteUserFile(id, new Back.Callback() {
            @Override
            public void onSuccess() {
                pd.dismiss();
                ToastUtil.ToastMessage(context, "删除成功");
                // The activity closes only after a successful delete; on error it stays open.
                PdfBrowseActivity.this.finish();
            }

            @Override
            public void onError(int code, String error) {
                pd.dismiss();
                ToastUtil.ToastMessage(context, "删除失败");
            }
        });
    }
    /**
     * 初始化数据显示
     */
    private void setData() {
        // The dialog cannot be dismissed by touch. It closes on lookup error, after the retry
        // limit, or when the first chunk arrives in message 2. A retry's call closes the
        // previous one first.
        if (pd != null) {
            pd.dismiss();
        }
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("正在打开文件");
        pd.show();
        PdfFiles.getInstance().getPdfFileBymd5(fileMd5, new Back.Result<PdfFileEntity>() {
            @Override
            public void onSuccess(PdfFileEntity pdfFileEntity) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = pdfFileEntity;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(int code, String error) {
                // On error the dialog closes with no retry, leaving the viewer empty.
                ToastUtil.ToastMessage(context, error);
                try {
                    if(pd!=null) {
                        pd.dismiss();
                    }
                }catch (Exception e){}
            }
        });
    }
    /**
     * 网络有效性
     */
    private void netWorkNotice() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        try {
            // networkInfo is null when there is no active network.
            if ((networkInfo == null || !networkInfo.isConnected())) {
                ToastUtil.ToastMessage(context, "请检查网络链接");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 分享文件
     */
    private void shareFiles(String filePath) {
        // An empty path does nothing.
        if (!StringUtil.isEmpty(filePath)) {
            final File file = new File(filePath);
            if (!file.exists()) {
                ToastUtil.ToastMessage(context, "文件不存在");
                finish();
            } else {
                fileSize = file.length();
                // This local MD5 shadows the field; the field is set only when message 3 copies it
                // from the stored entity.
                String fileMd5 = StringUtil.getFileMD5(file);
                if (!StringUtil.isEmpty(fileMd5)) {
                    // A match in the synced list skips the upload and moves the bar to 99.
                    UserFileEntity userFileEntity = Users.getInstance().getCurrentUser().getUserFiles().getUserFileByMd5(fileMd5);
                    if (userFileEntity != null) {
                        fileProgressBar.setProgress(99);
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = userFileEntity;
                        handler.sendMessage(msg);
                    } else {
                        final long filesize = file.length();
                        // FileSrv is asked to upload this path, and the transfer for it is then
                        // fetched from AppData by path, started and given callbacks.
                        FileSrv.getInstance().uploadMessagesFile(context, Users.getInstance().getCurrentUser().getToken(), "https://attachment.example/v1/attachments", filePath);
                        AsyncMultiPartPost post = AppData.getInstance().getPost(filePath);
                        post.execute();
                        post.setCallBack(new AsyncMultiPartPost.CallBack() {
                            @Override
                            public void update(Integer i) {
                                // A value of 100 is not drawn, so the bar stays below full until
                                // the file is registered.
                                if (i < 100) {
                                    fileProgressBar.setProgress(i);
                                }
                            }
                        });

                        post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {
                            @Override
                            public void msg(String msg) {
                                // Nothing is done once the user has closed the upload panel.
                                if (!isClose) {
                                    MessageFileReturn fileReturn = MessageFileReturn.parse(new Json(msg));
                                    if (StringUtil.isEmpty(fileReturn.getId())) {
                                        ToastUtil.ToastMessage(context, "上传失败,请重试");
                                    } else {
                                        // The stored URL joins the attachment base with the path
                                        // getMD5FileUrl builds from the returned id and MD5.
                                        String netPath = "https://attachment.example/v1/" + MessageFileReturn.getMD5FileUrl(fileReturn.getId(), fileReturn.getMd5());
                                        UserFileEntity userFileEntity = new UserFileEntity();
                                        userFileEntity.setType("file");
                                        userFileEntity.setName(fileName);
                                        userFileEntity.setExt(fileType);
                                        userFileEntity.setUrl(netPath);
                                        userFileEntity.setParentId("");
                                        userFileEntity.setMd5(fileReturn.getMd5());
                                        userFileEntity.setKey("");
                                        userFileEntity.setWidth(0);
                                        userFileEntity.setHeight(0);
                                        userFileEntity.setSize(filesize);
                                        userFileEntity.setExtend("");
                                        // Registering the file returns the stored entity with its
                                        // id and session ids, which message 3 receives after 2000
                                        // ms.
                                        Users.getInstance().getCurrentUser().getUserFiles().getRemote().addUserFile(userFileEntity, new Back.Result<UserFileEntity>() {
                                            @Override
                                            public void onSuccess(UserFileEntity userFileEntity) {
                                                Message msg = new Message();
                                                msg.what = 3;
                                                msg.obj = userFileEntity;
                                                handler.sendMessageDelayed(msg, 2000);
                                            }

                                            @Override
                                            public void onError(int code, String error) {
                                                ToastUtil.ToastMessage(context, error);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Tv 发送 消息处理
     */
    private void sendMessageTv(int position) {
        // Sends only when a TV device id is stored; the session lookup error and send result are
        // ignored.
        if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId())) {
            final String message = getSendMessage(position);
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
        }
    }
    /**
     * Tv 发送 消息处理
     * x、y、宽(width)、高(height)
     */
    private void sendSizeMessageTv(float x, float y, float width, float higth) {
        // Requires a device and a positive width and height, so a zero-size frame is never sent.
        if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId()) && width > 0 && higth > 0) {
            final String message = CmdBuilder.sendFileSizeToTV(x, y, width, higth);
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
        }
    }


    /**
     * 生成发送给TV的页面浏览消息（前一页、当前页、后一页）
     */
    private String getSendMessage(int position) {
        ArrayList<Showgallery> showgalleries = new ArrayList<>();
        int showPostion;
        // Example: position 0 gives pages 0 and 1 with showPostion 0; position 4 gives pages 3, 4
        // and 5 with showPostion 1, the index of the current page inside the list.
        if (position > 0) {
            Showgallery showgallery = new Showgallery();
            showgallery.setType(getFileType(fileType));
            showgallery.setName(fileName);
            showgallery.setMd5(fileMd5);
            showgallery.setIndex((position - 1) + "");
            showgalleries.add(showgallery);
            showPostion = 1;
        } else {
            showPostion = 0;
        }
        Showgallery showgallery1 = new Showgallery();
        showgallery1.setType(getFileType(fileType));
        showgallery1.setName(fileName);
        showgallery1.setMd5(fileMd5);
        showgallery1.setIndex(position + "");
        Showgallery showgallery2 = new Showgallery();
        showgallery2.setType(getFileType(fileType));
        showgallery2.setName(fileName);
        showgallery2.setMd5(fileMd5);
        showgallery2.setIndex((position + 1) + "");
        showgalleries.add(showgallery1);
        showgalleries.add(showgallery2);
        return CmdBuilder.showgallery(showPostion + "", showgalleries);
    }

    /**
     * Checks run in order and the first match wins; an empty extension or one no check matches
     * gives "other", and a ZIP match gives "rar".
     */
    private String getFileType(String fileType) {
        if (!StringUtil.isEmpty(fileType)) {
            if (StringUtil.isDocFileWithSuffixName(fileType)) {
                fileType = "word";
            } else if (StringUtil.isXlsFileWithSuffixName(fileType)) {
                fileType = "excel";
            } else if (StringUtil.isPdfFileWithSuffixName(fileType)) {
                fileType = "pdf";
            } else if (StringUtil.isPPTFileWithSuffixName(fileType)) {
                fileType = "ppt";
            } else if (StringUtil.isImageWithSuffixName(fileType)) {
                fileType = "image";
            } else if (StringUtil.isAudioWithSuffixName(fileType)) {
                fileType = "audio";
            } else if (StringUtil.isVideoWithSuffixName(fileType)) {
                fileType = "video";
            } else if (StringUtil.isWbFileWithSuffixName(fileType)) {
                fileType = "wb";
            } else if (StringUtil.isZIPFileWithSuffixName(fileType)) {
                fileType = "rar";
            } else if (StringUtil.isTxtFileWithSuffixName(fileType)) {
                fileType = "txt";
            } else {
                fileType = "other";
            }
        } else {
            fileType = "other";
        }
        return fileType;
    }


    /**
     * 删除临时文件
     */
    private void deleteFile(File file) {
        // Files are deleted and directories walked recursively, but the directories themselves
        // stay; a missing file does nothing.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteFile(files[i]);
                }
            }
        }
    }
    public void download(){
        // Chunk URL for downloadCurrentFile; its 32-character MD5 plus ".pdf" is the local cache
        // name, so a chunk already on disk is not fetched again.
        final String fileUrl= "https://docs.example/v1/documents/"+fileMd5+"/pdfs/"+downloadCurrentFile;
        final String pdfUrlMd5 = StringUtil.get32MD5(fileUrl);
        String fileName = pdfUrlMd5+".pdf";
        String filePath = Config.DEFAULT_PATH_FILE + fileName;
        File file = new File(filePath);
        // A cached chunk posts message 2 at once, so a fully cached document loads without
        // transfers.
        if(file.exists()){
            Message msg = new Message();
            msg.what = 2;
            msg.obj = pdfUrlMd5;
            handler.sendMessage(msg);
        }else{
            String token = Users.getInstance().getCurrentUser().getToken();
            // A transfer already held by AppData for this URL is reused; otherwise a new one
            // writes to DEFAULT_PATH_FILE.
            AsyncMultiPartGet get = AppData.getInstance().getGet(fileUrl);
            if (get == null) {
                get = new AsyncMultiPartGet(token, fileUrl, Config.DEFAULT_PATH_FILE, fileName);
            }
            get.execute();
            get.setCallBack(new AsyncMultiPartGet.CallBack() {
                @Override
                public void update(Integer i) {
                    // The round bar shows the current chunk's progress; it is hidden when the
                    // first transfer completes and not shown again here.
                    progressBar.setProgress(i);
                }
            });

            get.setCallBackMsg(new AsyncMultiPartGet.CallBackMsg() {
                @Override
                public void msg(String s) {
                    // Message 2 checks the file on disk, so a transfer that leaves no file stops
                    // the chain there.
                    progressBar.setVisibility(View.GONE);
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = pdfUrlMd5;
                    handler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * 获取当前图片的坐标比例
     *
     * @return
     */
    public RectF getCurentImageRectF() {
        // Returns null when there is no page at currentPage, as before the pages are built.
        RectF imageRectF = null;
        if (currentPage < fragmentList.size()) {
            FileBrowseFragment fragment = (FileBrowseFragment) fragmentList.get(currentPage);
            imageRectF = fragment.getImageRectF();
        }
        return imageRectF;
    }
    //微信分享处理
    public void shareWx(String url,String id, String fileId, final String  originSessionId){
        // originSessionId is filled by the extras, message 3 or the bottom bar; until then sharing
        // only shows a toast.
        if(StringUtil.isEmpty(originSessionId)){
            ToastUtil.ToastMessage(context,"数据正在努力载入中..");
        }else {
            // The user-file id stands in for fileId when fileId is empty.
            final String finalFileId = StringUtil.isEmpty(fileId) ? id : fileId;
            MobclickAgent.onEvent(context, "btn_file_share");
            // The share is done in a handler made here on the main thread, where the click runs,
            // after the bitmap callback posts to it.
            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if(msg.what==1){
                        Bitmap bitmap = (Bitmap) msg.obj;
                        IWXAPI api = WXAPIFactory.createWXAPI(context, WeichatUtil.APP_ID, false);
                        WeichatUtil.registerApp(api);
                        // Mini program page path carrying the file id and origin session id as
                        // query parameters.
                        String path = "pages/file-viewer/index?fileId="+finalFileId+"&originSessionId="+originSessionId;
                        WeichatUtil.share2weixinMini(api, fileName, path, "", bitmap);
                    }
                }
            };
            wxDialog = new ProgressDialog(context);
            wxDialog.setCanceledOnTouchOutside(false);
            wxDialog.setMessage("正在打开微信..");
            wxDialog.show();
            WeichatUtil.getBitmap(url, new Back.Result<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    wxDialog.dismiss();
                    Message msg = new Message();
                    msg.obj = bitmap;
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
                @Override
                public void onError(int code, String error) {
                    // A failed thumbnail still shares, with a null bitmap.
                    wxDialog.dismiss();
                    Message msg = new Message();
                    msg.obj =null;
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Refreshes the TV icon and sizing button on each resume, so returning from the device
        // picker shows the new connection state.
        if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId())) {
            right_connect_tv.setImageResource(R.drawable.meeting_tvclose);
            right_img_size.setVisibility(View.VISIBLE);
        } else {
            right_connect_tv.setImageResource(R.drawable.meeting_tv);
            right_img_size.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    //文件底部显示
    private void bottomEvent(){
        chatViewBottom = new ChatViewBottom();
        // The callback replaces sessionId, originSessionId and fileId with the bar's values, which
        // gotoContact and shareWx then use.
        chatViewBottom.init(sessionId, originSessionId, fileId, true, id, fileName, this, this, new Back.Result<ShareFileSessionEntity>() {
            @Override
            public void onSuccess(ShareFileSessionEntity shareFileSessionEntity) {
                sessionId= shareFileSessionEntity.getSessionId();
                originSessionId= shareFileSessionEntity.getOriginSessionId();
                fileId= shareFileSessionEntity.getFileId();
            }

            @Override
            public void onError(int code, String error) {
            }
        });
    }

    @Override
    public void finish() {
        // Reached from the close buttons, the error exits and a successful delete; the bottom bar
        // is released after the activity's own finish.
        super.finish();
        // 底部栏只在文件数据就绪后才创建
        if (chatViewBottom != null) {
            chatViewBottom.finish();
        }
    }
}
