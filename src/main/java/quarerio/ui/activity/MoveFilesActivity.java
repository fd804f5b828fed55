/*
 * Lets the user choose a destination folder for one stored file, identified by the "filesId"
 * extra, and then moves it there. Folder listings come from the current user's local file store
 * through getChildFolders. A message to updateHandler refreshes the list. Each folder entered adds
 * a tappable crumb to layout_file_folder, and tapping an earlier crumb cuts the path back to it.
 * current_item always holds the folder being shown. Confirming writes that folder's id as the
 * file's parent, sends the update to the server, runs a sync, and closes the activity.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import quarerio.entities.UserFileEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.Users;
import quarerio.model.UserFileModel;
import quarerio.service.Back;
import quarerio.ui.adapter.CloudFileAdapter;

public class MoveFilesActivity extends Activity {
    private Context context;
    private LinearLayout layout_file_folder;
    private ListView lv_files;
    private CloudFileAdapter cloudFileAdapter;
    TextView tv_right_oper;
    //移动的文件
    private UserFileEntity moveUerFiles;
    private CurrentUser currentUser = Users.getInstance().getCurrentUser();
    /**
     * Same object the adapter displays, so row positions in onItemClick index it directly;
     * replaced on every refresh.
     */
    private ArrayList<UserFileModel> currenFileDataList = new ArrayList<UserFileModel>();
    /**
     * Destination folder; its entity id becomes the moved file's parent id on confirm.
     */
    private UserFileModel current_item; //当前选中的目录
    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main looper and list updates run on the UI thread.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (msg.what == 1) {
                        // 更新列表数据
                        currenFileDataList = (ArrayList<UserFileModel>) msg.obj;
                        //去除要移动的文件
                        if (currenFileDataList != null && currenFileDataList.size() > 0 && moveUerFiles != null) {
                            // Drops the moved file's own entry from the listing so it can't be
                            // opened or chosen as its own destination; break is needed because
                            // removal shifts the remaining indexes.
                            for (int i = 0; i < currenFileDataList.size(); i++) {
                                if (currenFileDataList.get(i).getEntity().getId().equals(moveUerFiles.getId())) {
                                    currenFileDataList.remove(i);
                                    break;
                                }
                            }
                        }
                        cloudFileAdapter.setUserFileModelList(currenFileDataList);
                        cloudFileAdapter.updateListView();
                    }
                    break;
            }
        }
    };
    /**
     * Crumb views in path order, kept in step with the children of layout_file_folder; each is
     * tagged with its UserFileModel.
     */
    private List<View> viewList = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cloudfile_list);
        context = this;
        getExtras(getIntent().getExtras());
        initUi();
        //初始化顶部bar
        initActionBar();

        //默认的第一层
        UserFileEntity entity = new UserFileEntity();
        entity.setId("");
        entity.setName("默认目录");
        UserFileModel defaultTitle = new UserFileModel(null, entity);
        setCurrentData(defaultTitle);
    }

    /**
     * 设置当前dir
     *
     * @param userFileModel
     */
    private void setCurrentData(UserFileModel userFileModel) {
        changeTitleView(userFileModel);
        //读取本地数据，显示
        ArrayList<UserFileModel> userFileModels = (ArrayList<UserFileModel>) Users.getInstance().getCurrentUser().getUserFiles().getChildFolders(userFileModel.getEntity().getId());
        Message msg = new Message();
        msg.what = 1;
        msg.obj = userFileModels;
        // Posted, not applied in place: the list changes on a later main-loop pass, after this
        // method returns.
        updateHandler.sendMessage(msg);
    }

    /**
     * 切换目录
     *
     * @param item
     */
    private void changeTitleView(UserFileModel item) {
        //是否包涵
        if (current_item == null || !current_item.equals(item)) {
            TextView title = (TextView) LayoutInflater.from(context).inflate(R.layout.item_souce_title, null);
            title.setText(item.getEntity().getName());
            title.setTag(item);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //字view+目录 拼接
                    if (viewList.lastIndexOf(v) != viewList.size() - 1) {
                        List<View> tmpViewList = new ArrayList<View>();
                        // Example: crumbs [root, A, B], tap A gives index 1, so root and A are
                        // kept and B is dropped.
                        int index = viewList.indexOf(v);
                        for (int i = 0; i <= index; i++) {
                            tmpViewList.add(viewList.get(i));
                        }
                        // The strip is rebuilt from the kept crumbs so the views match viewList
                        // again.
                        layout_file_folder.removeAllViews();
                        for (View tmpView : tmpViewList) {
                            layout_file_folder.addView(tmpView);
                        }
                        //组合数据
                        viewList = tmpViewList;
                        // The last kept crumb's tag is the folder to show, so the list is reloaded
                        // from its id.
                        UserFileModel usermodel = (UserFileModel) viewList.get(viewList.size() - 1).getTag();
                        ArrayList<UserFileModel> userFileModels = (ArrayList<UserFileModel>) Users.getInstance().getCurrentUser().getUserFiles().getChildFolders(usermodel.getEntity().getId());
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = userFileModels;
                        updateHandler.sendMessage(msg);
                        // Set directly because this path skips changeTitleView, which would add a
                        // crumb.
                        current_item = usermodel;
                    }
                }
            });
            viewList.add(title);
            layout_file_folder.addView(title);
        }
        // Runs even when no crumb was added, so current_item always matches the folder being
        // listed.
        current_item = item;
    }

    /**
     * Requires a non-empty "filesId" that resolves in the local store. finish() only asks the
     * activity to close; onCreate still runs to the end.
     */
    private void getExtras(Bundle bundle) {
        if (bundle != null) {
            String fileId = bundle.getString("filesId");
            if (!StringUtil.isEmpty(fileId)) {
                //获取要移动的文件
                moveUerFiles = Users.getInstance().getCurrentUser().getUserFiles().getUserFileById(fileId);
                if (moveUerFiles == null) {
                    ToastUtil.ToastMessage(context, "移动失败");
                    finish();
                }
            } else {
                ToastUtil.ToastMessage(context, "移动失败");
                finish();
            }
        }
    }

    /**
     * Wires list taps: only entries whose type is "folder" navigate. Files, entries with an empty
     * type, and stale positions past the list end are ignored.
     */
    private void initUi() {
        lv_files = (ListView) findViewById(R.id.lv_files);
        layout_file_folder = (LinearLayout) findViewById(R.id.layout_file_folder);
        cloudFileAdapter = new CloudFileAdapter(this, context);
        lv_files.setAdapter(cloudFileAdapter);
        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currenFileDataList != null && currenFileDataList.size() > position) {
                    UserFileModel userFileModel = currenFileDataList.get(position);
                    if (!StringUtil.isEmpty(userFileModel.getEntity().getType())) {
                        //目录
                        if (userFileModel.getEntity().getType().equals("folder")) {
                            //变换左上角
                            setCurrentData(userFileModel);
                        }
                    }
                }
            }
        });
    }

    /**
     * Swaps in the custom actionbar_chat bar, hides right_add, and repurposes tv_right_oper as the
     * confirm button.
     */
    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true); //使自定义的普通View能在title栏显示，即actionBar.setCustomView能起作用
        actionbar.setCustomView(R.layout.actionbar_chat); //自定义View

        TextView textView = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        textView.setText("移动");
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        final ImageButton add = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        add.setVisibility(View.GONE);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_right_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        tv_right_oper.setVisibility(View.VISIBLE);
        tv_right_oper.setText("确定");
        tv_right_oper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //移动文件，通讯服务器
                final ProgressDialog pd = new ProgressDialog(context);
                // With this set, the user can tap outside to dismiss the dialog while the request
                // is still running.
                pd.setCanceledOnTouchOutside(true);
                pd.setMessage(context.getString(R.string.operationing));
                pd.show();
                // The new parent id is set on the local entity before the server call is made.
                moveUerFiles.setParentId(current_item.getEntity().getId());
                Users.getInstance().getCurrentUser().getUserFiles().getRemote().updateUserFile(moveUerFiles, new Back.Result<UserFileEntity>() {
                    @Override
                    public void onSuccess(UserFileEntity userFileEntity) {
                        // After the server accepts the update, a sync refreshes local file data.
                        // The activity closes whether or not the sync succeeds; only the success
                        // path shows a toast.
                        Users.getInstance().getCurrentUser().getUserFiles().getRemote().sync(new Back.Callback() {
                            @Override
                            public void onSuccess() {
                                pd.dismiss();
                                ToastUtil.ToastMessage(context, "移动成功");
                                finish();
                            }

                            @Override
                            public void onError(int code, String message) {
                                pd.dismiss();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        pd.dismiss();
                        ToastUtil.ToastMessage(context, "移动失败");
                    }
                });
            }
        });
    }


    /**
     * Only delegates to the superclass; every close path here passes through it.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the activity here, and the default handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics session timing; it must stay paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
