/*
 * Builds four tab fragments in pager order (meetings, files, work, me) and reuses restored ones
 * after a recreation. All four stay in one ViewPager, and a row of four tab labels mirrors it. Tab
 * clicks move the pager, and the pager's page callback calls selectTab, which sets the title and
 * shows or hides the two title-bar buttons for that page. The "+" button and the files menu route
 * actions to the files fragment, or start activities whose results come back in onActivityResult
 * by request code. The instance registers itself in AppData on create and unregisters on destroy.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppData;
import quarerio.base.PushService;
import quarerio.common.UserInfo;
import quarerio.entities.LocalFileEntity;
import quarerio.entities.TempFileEntity;
import quarerio.ui.adapter.FragmentAdapter;
import quarerio.ui.dialog.Y2wDialog;
import quarerio.ui.fragment.CloudStorageFragment;
import quarerio.ui.fragment.MeetingRoomFragment;
import quarerio.ui.fragment.MyFragment;
import quarerio.ui.fragment.WorkFragment;

/**
 * The main screen: meetings, cloud files, the work page and "me", one tab each.
 */
public class MainActivity extends FragmentActivity {
    // the work page when no "workurl" is set (PersonalInfoModifyActivity flag 105)
    private static final String WORK_URL = "https://portal.example";
    /**
     * Request code for the local file picker started from the files menu.
     */
    private static final int UPLOAD_FILE = 200;
    /**
     * Request code for importing briefcase files into the cloud storage list.
     */
    private static final int IMPORT_TEMP_FILES = 201;

    private ViewPager viewPager;
    private MyFragment myFragment;
    private CloudStorageFragment cloudStorageFragment;
    private WorkFragment workFragment;
    /**
     * Indexed by pager position, so the label at index i must belong to the fragment at index i.
     */
    private TextView[] tabs;
    private TextView texttitle;
    private ImageButton imageButtonright;
    private TextView tvdevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registering here lets other parts of the app reach this screen, for example to call
        // setUnread.
        AppData.getInstance().setMainActivity(this);
        // Must run before selectTab, which uses the title view and both buttons created here.
        initActionBar();

        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(shown(0, MeetingRoomFragment.newInstance(this, this)));
        cloudStorageFragment = shown(1, CloudStorageFragment.newInstance(this, this));
        fragments.add(cloudStorageFragment);
        workFragment = shown(2, WorkFragment.newInstance(this, this, "work"));
        String workUrl = UserInfo.getServerUrl("workurl");
        // A configured "workurl" takes priority; otherwise the built-in work address is loaded.
        workFragment.setFirstUrl(StringUtil.isEmpty(workUrl) ? WORK_URL : workUrl);
        fragments.add(workFragment);
        myFragment = shown(3, MyFragment.newInstance(this, this));
        fragments.add(myFragment);

        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        // With four pages this limit is 3, so every fragment stays alive whichever tab is shown.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        tabs = new TextView[]{(TextView) findViewById(R.id.tab_meeting), (TextView) findViewById(R.id.tab_files),
                (TextView) findViewById(R.id.tab_work), (TextView) findViewById(R.id.tab_my)};
        for (int i = 0; i < tabs.length; i++) {
            final int position = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps without animation; the pager's page callback then calls selectTab.
                    viewPager.setCurrentItem(position, false);
                }
            });
        }
        // The page callback does not fire for the initial page, so the first tab is selected by
        // hand.
        selectTab(0);

        // The push service is started each time this activity is created.
        startService(new Intent(this, PushService.class));
    }

    /**
     * The tab's fragment that the pager shows: after a recreation, the one the FragmentManager
     * restored under FragmentPagerAdapter's tag; else the new one.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(int position, T created) {
        // The tag format "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter
        // uses, so it must match the pager's view id and the tab order.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + position);
        return restored != null ? (T) restored : created;
    }

    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        actionbar.getCustomView().findViewById(R.id.left_close).setVisibility(View.INVISIBLE);
        // the meetings' "+": book a meeting; the files' "+": the files menu
        imageButtonright = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        // the meetings' "设备": the user's TV devices
        tvdevices = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        tvdevices.setText(R.string.main_devices);
        tvdevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MeetingDeviceActivity.class).putExtra("ismain", true));
            }
        });
        imageButtonright.setImageResource(R.drawable.lyy_main_add);
        imageButtonright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is shown only on pages 0 and 1, so the else branch is reached from
                // the meetings page.
                if (viewPager.getCurrentItem() == 1) {
                    filesMenu();
                } else {
                    startActivity(new Intent(MainActivity.this, MeetingStartActivity.class));
                }
            }
        });
    }

    /** The files tab's menu: what CloudStorageFragment offers to its host. */
    private void filesMenu() {
        Y2wDialog dialog = new Y2wDialog(this);
        dialog.addOption("新建文件夹");
        dialog.addOption("新建白板");
        dialog.addOption("上传文件");
        dialog.addOption("从公文包导入");
        dialog.addOption(getString(R.string.briefcase));
        dialog.show();
        dialog.setOnOptionClickListener(new Y2wDialog.onOptionClickListener() {
            @Override
            public void onOptionClick(String option, int position) {
                // Positions follow the order of the addOption calls above; position 4 is the
                // briefcase entry.
                if (position == 0) {
                    cloudStorageFragment.createNew("folder");
                } else if (position == 1) {
                    cloudStorageFragment.createNew("whiteboard");
                } else if (position == 2) {
                    startActivityForResult(new Intent(MainActivity.this, StoreageFileSelectActivity.class), UPLOAD_FILE);
                } else if (position == 3) {
                    Intent intent = new Intent(MainActivity.this, TempFilesActivity.class);
                    intent.putExtra("selecteFile", true);
                    // The briefcase picker is opened for multiple selection, and its choice
                    // returns under IMPORT_TEMP_FILES.
                    intent.putExtra("singleSelect", false);
                    startActivityForResult(intent, IMPORT_TEMP_FILES);
                } else {
                    // The briefcase is opened just to browse, with no result expected.
                    startActivity(new Intent(MainActivity.this, TempFilesActivity.class));
                }
            }
        });
    }

    /** The "me" tab's chat icon: whether any conversation has unread messages. */
    public void setUnread(int unread) {
        // Forwarded to the "me" fragment, whose icon shows it.
        myFragment.setUnread(unread);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
        texttitle.setText(tabs[position].getText());
        // Example: on page 0 both the "+" and the devices button show; page 1 shows only "+";
        // pages 2 and 3 show neither.
        imageButtonright.setVisibility(position <= 1 ? View.VISIBLE : View.GONE);
        tvdevices.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MyFragment opens the settings from this activity
        if (requestCode == 100) {
            myFragment.refreshMyinfo();
        } else if (requestCode == UPLOAD_FILE && resultCode == RESULT_OK && data != null) {
            ArrayList<LocalFileEntity> files = (ArrayList<LocalFileEntity>) data.getSerializableExtra("localFileEntity");
            if (files != null && files.size() > 0) {
                // Only the first selected file's path is loaded; any further files in the list are
                // not uploaded here.
                cloudStorageFragment.loadFiles(files.get(0).getFilePath());
            }
        } else if (requestCode == IMPORT_TEMP_FILES && resultCode == RESULT_OK && data != null) {
            cloudStorageFragment.loadTempFiles((ArrayList<TempFileEntity>) data.getSerializableExtra("choiceFile"));
        } else if (requestCode > 700 && requestCode < 800) {
            // the work page's MakeWebmethods starts its pickers from this activity
            workFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is cleared only while it still points here, so an instance created later
        // stays registered when an older one is destroyed.
        if (AppData.getInstance().getMainActivity() == this) {
            AppData.getInstance().setMainActivity(null);
        }
    }
}
