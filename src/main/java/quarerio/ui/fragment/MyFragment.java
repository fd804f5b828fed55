/*
 * Builds the personal "me" screen: onCreateView inflates the layout, caches the header views,
 * wires one shared click listener to the header and the menu rows, shows the app version and fills
 * the header from the current user. Clicks are routed by view id to other activities, to web pages
 * passed as intent extras, to a toast or to an update check, and most branches first record an
 * analytics event. The activity and context fields are only set in onCreateView, so the listener
 * and refreshMyinfo depend on the view having been created first. Outside callers can use
 * refreshMyinfo and setUnread to update the header and chat icon.
 */
package quarerio.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.HeadTextBgProvider;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import quarerio.common.HeadImageView;
import quarerio.common.UpdateManager;
import quarerio.manage.Users;
import quarerio.ui.activity.ContactActivity;
import quarerio.ui.activity.ConversationActivity;
import quarerio.ui.activity.SectionGridActivity;
import quarerio.ui.activity.SettingActivity;
import quarerio.ui.activity.StrongWebViewActivity;
import quarerio.ui.activity.WebViewActivity;

public class MyFragment extends Fragment {

    /**
     * Both this and context are assigned the host activity in onCreateView and stay null before
     * then.
     */
    private Activity activity = null;
    private Context context = null;

    /**
     * Its background is chosen from the current user's id in refreshMyinfo.
     */
    private TextView tv_contact_header;// 通讯录 没数据就显示的头像

    private HeadImageView head_image;//用户头像
    private TextView head_title_label;//用户名称
    private TextView head_detail_label;//用户账号
    /**
     * Opens the conversation list and doubles as the unread indicator, whose icon setUnread swaps.
     */
    private ImageButton right_chat;//聊天

    private String DEFAULT = "default";



    /**
     * The activity and context are the ones the fragment is shown in, set when its view is made.
     * The bundle carries no values.
     */
    public static MyFragment newInstance(Activity _activity , Context _context) {

        MyFragment newFragment = new MyFragment();

        Bundle bundle = new Bundle();

        newFragment.setArguments(bundle);

        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before settingsInit runs, because settingsInit uses context for the version lookup
        // and the listener uses both fields.
        activity = getActivity();
        context = getActivity();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.my_fragment, container, false);

        settingsInit(view);

        return view;
    }

    /**
     * Caches the header views that refreshMyinfo writes to, so it must run before that method is
     * first called.
     */
    private void settingsInit(View view){

        tv_contact_header = (TextView) view.findViewById(R.id.tv_contact_header);

        head_image = (HeadImageView) view.findViewById(R.id.head_image);
        head_title_label = (TextView) view.findViewById(R.id.head_title_label);
        head_detail_label = (TextView) view.findViewById(R.id.head_detail_label);
        right_chat = (ImageButton) view.findViewById(R.id.right_chat);

        // The header image and the name share one switch branch, so tapping either opens settings.
        view.findViewById(R.id.head_image).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.head_title_label).setOnClickListener(myOnClickListener);

        view.findViewById(R.id.right_chat).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela2).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela3).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela4).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela5).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela6).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela7).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela8).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela9).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela10).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela11).setOnClickListener(myOnClickListener);
        view.findViewById(R.id.rela12).setOnClickListener(myOnClickListener);

        // This row has a listener but is hidden, so its branch cannot be reached by a tap unless
        // the row is made visible.
        view.findViewById(R.id.rela12).setVisibility(View.GONE);

        // Any failure in the package lookup is printed and swallowed, and an empty version name is
        // skipped, so in both cases the layout's own text for the version stays.
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;  //软件版本号
            TextView version_code = (TextView) view.findViewById(R.id.version_code);
            if (!StringUtil.isEmpty(versionName)) {
                version_code.setText(versionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fills the header once when the view is made; callers can run refreshMyinfo again after
        // the user's data changes.
        refreshMyinfo();
    }

    /**
     * One listener serves every wired view and chooses a branch by getId(); each launch goes
     * through the cached activity rather than the fragment.
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()){
                case R.id.head_image:
                case R.id.head_title_label:
                    // 个人设置
                    MobclickAgent.onEvent(context, "btn_me_setting");
                    Intent intentSetting = new Intent(activity, SettingActivity.class);
                    // Started through the activity with request code 100, so the result reaches
                    // the host activity's onActivityResult, not this fragment's.
                    activity.startActivityForResult(intentSetting, 100);
                    break;
                case R.id.right_chat:
                    //聊天界面
                    Intent intentConversation = new Intent(context, ConversationActivity.class);
                    activity.startActivity(intentConversation);
                    break;

                case R.id.rela2:
                    MobclickAgent.onEvent(context, "btn_me_contact");
                    //通讯录
                    Intent intentContact = new Intent(activity, ContactActivity.class);
                    activity.startActivity(intentContact);

                    break;
                case R.id.rela3:
                    // 我的关注
                    MobclickAgent.onEvent(context, "btn_me_favorite");
                    // The web rows here pass the address under the extra key "webUrl", while the
                    // about and help rows below put theirs under "url" in a bundle; each key has
                    // to match what its target activity reads.
                    Intent intentCollection = new Intent(activity, StrongWebViewActivity.class);
                    String webUrlCollection = "https://portal.example/#/nodify/favorite.html";
                    intentCollection.putExtra("webUrl", webUrlCollection);
                    activity.startActivity(intentCollection);
                    break;

                case R.id.rela4:
                    MobclickAgent.onEvent(context, "btn_me_wallet");
                    //钱包
                    Intent intentWallet = new Intent(activity, StrongWebViewActivity.class);
                    String webUrlWallet = "https://portal.example/#/account/av/time.html";
                    intentWallet.putExtra("webUrl", webUrlWallet);
                    activity.startActivity(intentWallet);
                    break;


                case R.id.rela6:
                    MobclickAgent.onEvent(context, "btn_me_company");
                    //个人空间
                    Intent intentmapp = new Intent(activity, StrongWebViewActivity.class);
                    String webUrl = "https://portal.example";
                    intentmapp.putExtra("webUrl", webUrl);
                    activity.startActivity(intentmapp);
                    break;

                case R.id.rela7:
                    MobclickAgent.onEvent(context, "btn_me_search");
                    //企查查
                    Intent intentComQuery = new Intent(activity, StrongWebViewActivity.class);
                    String webUrlComQuery = "https://portal.example/#/search/index.html?name=company";
                    intentComQuery.putExtra("webUrl", webUrlComQuery);
                    activity.startActivity(intentComQuery);
                    break;

                // Only records the event and shows a toast; no screen is opened for this row.
                case R.id.rela5:
                    MobclickAgent.onEvent(context, "btn_me_service");
                    //服务设置
                    ToastUtil.ToastMessage(activity, "即将开通，敬请期待");
                    break;

                case R.id.rela8:
                    MobclickAgent.onEvent(context, "btn_me_aboutus");
                    //关于我们
                    Intent intentabout = new Intent();
                    Bundle bundleabout = new Bundle();
                    bundleabout.putString("url", "https://www.about.example/col.jsp?id=119");
                    intentabout.putExtras(bundleabout);
                    intentabout.setClass(context, WebViewActivity.class);

                    activity.startActivity(intentabout);
                    break;

                case R.id.rela9:
                    MobclickAgent.onEvent(context, "btn_me_help");
                    //用户帮助
                    Intent intenthelp = new Intent();
                    Bundle bundlehelp = new Bundle();
                    bundlehelp.putString("url", "https://www.help.example/");
                    intenthelp.putExtras(bundlehelp);
                    intenthelp.setClass(context, WebViewActivity.class);

                    activity.startActivity(intenthelp);
                    break;

                case R.id.rela11:
                    //检查更新
                    UpdateManager.getUpdateManager().checkAppUpdate(context, true);
                    break;

                case R.id.rela12:
                    //测试页面
                    Intent intenttext = new Intent();
                    intenttext.setClass(context, SectionGridActivity.class);
                    activity.startActivity(intenttext);
                    break;
            }
        }
    };

    /**
     * Reads the current user through the Users singleton, so it needs a logged-in user with an
     * entity and the views cached by settingsInit; otherwise a NullPointerException is thrown.
     */
    public void refreshMyinfo() {

        head_title_label.setText(Users.getInstance().getCurrentUser().getEntity().getName());
        head_detail_label.setText(Users.getInstance().getCurrentUser().getEntity().getAccount());
        // The default person icon is passed as the fallback image for the avatar load.
        head_image.loadBuddyAvatarbyurl(Users.getInstance().getCurrentUser().getEntity().getAvatarUrl(), R.drawable.default_person_icon);
        // The id is turned into a number by parseAscii, and getTextBg maps that number to a
        // background resource.
        tv_contact_header.setBackgroundResource(HeadTextBgProvider.getTextBg(StringUtil.parseAscii(Users.getInstance().getCurrentUser().getEntity().getId())));

    }

    /**
     * 是否有未读消息
     * @param unread 未读消息数
     */
    public void setUnread(int unread){
        // Calls made before onCreateView has cached the button are ignored and not stored, so the
        // icon keeps its layout default until the next call.
        if(right_chat != null){
            // For example, unread 3 shows the unread-chat icon, while 0 or any negative count
            // shows the plain one.
            if(unread > 0){
                right_chat.setImageResource(R.drawable.main_unchat);
            }else{
                right_chat.setImageResource(R.drawable.main_chat);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The same page name is started here and ended in onPause, so the analytics time covers
        // only the period the fragment is resumed.
        MobclickAgent.onPageStart("MyFragment"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyFragment");
    }

}
