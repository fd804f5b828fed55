/*
 * Shows a demo screen of file entries grouped into expandable date sections in a RecyclerView,
 * built from hard-coded CellModel lists handed to SectionedExpandableLayoutHelper along with the
 * current user's token. While the list scrolls, the name of a section header at the top is posted
 * through handlerUi into text_section as a floating header. A custom action bar holds a close
 * button and a cancel label that, together with text_choice, switches the helper between choice
 * and normal mode. Item and section clicks arrive through the ItemClickListener callbacks and only
 * show toasts.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telmetro.sectiongridview.adapters.ItemClickListener;
import com.telmetro.sectiongridview.adapters.Section;
import com.telmetro.sectiongridview.adapters.SectionedExpandableLayoutHelper;
import com.telmetro.sectiongridview.models.CellModel;
import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import quarerio.manage.Users;

public class SectionGridActivity extends Activity implements ItemClickListener {
    RecyclerView mRecyclerView;
    SectionedExpandableLayoutHelper sectionedExpandableLayoutHelper;
    private TextView text_section;
    private TextView text_choice;
    TextView tv_right_oper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seciontgrid);

        // Runs first because tv_right_oper, which the choice click below makes visible, is looked
        // up inside initActionBar.
        initActionBar();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        text_section = (TextView) findViewById(R.id.text_section);
        text_choice = (TextView) findViewById(R.id.text_choice);

        text_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters choice mode and swaps the visible control: text_choice hides and the
                // cancel label appears; the cancel handler in initActionBar reverses both.
                sectionedExpandableLayoutHelper.setIsChoice(true, -1);
                text_choice.setVisibility(View.GONE);
                tv_right_oper.setVisibility(View.VISIBLE);
            }
        });

        // This activity is passed as the click listener, which is how onSelectItem,
        // onLongPressItem and itemClicked get called.
        sectionedExpandableLayoutHelper = new SectionedExpandableLayoutHelper(this, Users.getInstance().getCurrentUser().getToken(),mRecyclerView, this, 3);
        // Starts in normal mode, matching text_choice as the control that enters choice mode.
        sectionedExpandableLayoutHelper.setIsChoice(false, -1);

        ArrayList<CellModel> arrayList = new ArrayList<>();
        arrayList.add(new CellModel("叩.tv演示方案", "xls", "", "uploading", 0, ""));
        arrayList.add(new CellModel("策划方案", "doc", "", "uploadfail", 0, ""));
        arrayList.add(new CellModel("我的文档", "txt", "", "uploadfail", 0, ""));
        arrayList.add(new CellModel("首发报告", "zip", "", "success", 0,""));
        // The count in each title is fixed when the string is built, here 4.
        sectionedExpandableLayoutHelper.addSection("今天(" + arrayList.size() + ")", arrayList);

        ArrayList<CellModel> arrayList1 = new ArrayList<>();
        arrayList1.add(new CellModel("问题", "jpg", "", "success", 0, ""));
        arrayList1.add(new CellModel("这是什么", "xls", "", "success", 0, ""));
        sectionedExpandableLayoutHelper.addSection("05-11(" + arrayList1.size() + ")", arrayList1);

        ArrayList<CellModel> arrayList2 = new ArrayList<>();
        arrayList2.add(new CellModel("推送的内容", "ppt", "", "success", 0, ""));
        arrayList2.add(new CellModel("我的电脑", "pdf", "", "success", 0, ""));
        arrayList2.add(new CellModel("市场调研", "ppt", "", "success", 0, ""));
        arrayList2.add(new CellModel("深圳方案", "jpg", "", "success", 0, ""));
        arrayList2.add(new CellModel("叩.tv演示方案", "png", "", "success", 0, ""));
        arrayList2.add(new CellModel("周会讨论", "xls", "", "success", 0, ""));
        sectionedExpandableLayoutHelper.addSection("05-07(" + arrayList2.size() + ")", arrayList2);

        // arrayList2 is extended after its section was added and is then passed again, so this
        // title reads 10 (6 + 4) while the earlier title was built with 6.
        arrayList2.add(new CellModel("叩.tv演示方案", "xls", "", "uploading", 0, ""));
        arrayList2.add(new CellModel("策划方案", "doc", "", "uploadfail", 0, ""));
        arrayList2.add(new CellModel("我的文档", "txt", "", "uploadfail", 0, ""));
        arrayList2.add(new CellModel("首发报告", "zip", "", "success", 0,""));
        sectionedExpandableLayoutHelper.addSection("今天(" + arrayList2.size() + ")", arrayList2);

        ArrayList<CellModel> arrayList3 = new ArrayList<>();
        arrayList3.add(new CellModel("问题", "jpg", "", "success", 0, ""));
        arrayList3.add(new CellModel("这是什么", "xls", "", "success", 0, ""));
        sectionedExpandableLayoutHelper.addSection("05-11(" + arrayList3.size() + ")", arrayList3);

        ArrayList<CellModel> arrayList4 = new ArrayList<>();
        arrayList4.add(new CellModel("推送的内容", "ppt", "", "success", 0, ""));
        arrayList4.add(new CellModel("我的电脑", "pdf", "", "success", 0, ""));
        arrayList4.add(new CellModel("市场调研", "ppt", "", "success", 0, ""));
        arrayList4.add(new CellModel("深圳方案", "jpg", "", "success", 0, ""));
        arrayList4.add(new CellModel("叩.tv演示方案", "png", "", "success", 0, ""));
        arrayList4.add(new CellModel("周会讨论", "xls", "", "success", 0, ""));
        sectionedExpandableLayoutHelper.addSection("05-07(" + arrayList4.size() + ")", arrayList4);

        // Called once after all sections are added, so the list is refreshed a single time with
        // all of them.
        sectionedExpandableLayoutHelper.notifyDataSetChanged();

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Only LinearLayoutManager, and subclasses such as GridLayoutManager, report a
                // first visible position here; with any other manager the header text never
                // changes.
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;

                    // Indexes the helper's flat list, which mixes Section headers and cell items.
                    // The label changes only when a header is the first visible row, so scrolling
                    // through a section's items keeps the last header name.
                    int postion = linearManager.findFirstVisibleItemPosition();
                    ArrayList<Object> tmp=sectionedExpandableLayoutHelper.getDataArrayList();

                    if(tmp.get(postion) instanceof Section){
                        Section section = (Section) tmp.get(postion);
                        Message msg = new Message();
                        msg.what=1;
                        msg.obj = section.getName();
                        handlerUi.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * Sets text_section from msg.obj for what==1 and ignores every other message.
     */
    Handler handlerUi = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                String str = (String) msg.obj;
                text_section.setText(str);
            }
        }
    };

    /**
     * Hides the default title and home icon, installs the custom view, then wires its controls;
     * right_add is hidden on this screen.
     */
    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView text_title = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        text_title.setText("测试功能");

        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        ImageButton right_add = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        right_add.setVisibility(View.GONE);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_right_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        tv_right_oper.setText("取消");
        // Cancel leaves choice mode and brings text_choice back in its place.
        tv_right_oper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sectionedExpandableLayoutHelper.setIsChoice(false, -1);
                text_choice.setVisibility(View.VISIBLE);
                tv_right_oper.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics agent records this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onSelectItem(CellModel item, int postion) {
        // Item taps only show the item's name in a toast.
        Toast.makeText(this, "CellModel: " + item.getName() + " clicked", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLongPressItem(CellModel item, int postion) {
    }

    @Override
    public void itemClicked(Section section) {
        // Section header taps only show the section's name in a toast.
        Toast.makeText(this, "Section: " + section.getName() + " clicked", Toast.LENGTH_SHORT).show();
    }
}
