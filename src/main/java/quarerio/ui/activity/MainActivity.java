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
import quarerio.ui.adapter.FragmentAdapter;
import quarerio.ui.fragment.CloudStorageFragment;
import quarerio.ui.fragment.MeetingRoomFragment;
import quarerio.ui.fragment.MyFragment;
import quarerio.ui.fragment.WorkFragment;

/**
 * The main screen: meetings, cloud files, the work page and "me", one tab each.
 */
public class MainActivity extends FragmentActivity {
    // the work page when no "workurl" is set (PersonalInfoModifyActivity flag 105)
    private static final String WORK_URL = "http://portal.example";

    private ViewPager viewPager;
    private MyFragment myFragment;
    private TextView[] tabs;
    private TextView texttitle;
    private ImageButton imageButtonright;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppData.getInstance().setMainActivity(this);
        initActionBar();

        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(MeetingRoomFragment.newInstance(this, this));
        fragments.add(CloudStorageFragment.newInstance(this, this));
        WorkFragment workFragment = WorkFragment.newInstance(this, this, "work");
        String workUrl = UserInfo.getServerUrl("workurl");
        workFragment.setFirstUrl(StringUtil.isEmpty(workUrl) ? WORK_URL : workUrl);
        fragments.add(workFragment);
        myFragment = MyFragment.newInstance(this, this);
        fragments.add(myFragment);

        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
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
                    viewPager.setCurrentItem(position, false);
                }
            });
        }
        selectTab(0);

        startService(new Intent(this, PushService.class));
    }

    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        actionbar.getCustomView().findViewById(R.id.left_close).setVisibility(View.INVISIBLE);
        // the meetings' "+": book a meeting
        imageButtonright = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        imageButtonright.setImageResource(R.drawable.lyy_main_add);
        imageButtonright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MeetingStartActivity.class));
            }
        });
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
        texttitle.setText(tabs[position].getText());
        imageButtonright.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MyFragment opens the settings from this activity
        if (requestCode == 100) {
            myFragment.refreshMyinfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppData.getInstance().getMainActivity() == this) {
            AppData.getInstance().setMainActivity(null);
        }
    }
}
