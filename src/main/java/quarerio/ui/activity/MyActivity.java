/*
 * Shows the current user's profile screen. onCreate fills the version label, wires the layout's
 * rows to one shared click listener, and sets up a custom action bar with a back button. On each
 * resume, refreshMyinfo reloads the name, account, avatar and header background from the user held
 * by Users. Tapping a row opens a settings, contact or web page, runs an update check, or shows a
 * toast, and most rows also log an analytics event.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.HeadTextBgProvider;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import quarerio.common.HeadImageView;
import quarerio.common.UpdateManager;
import quarerio.manage.Users;

public class MyActivity extends Activity {
	
    /**
     * Both fields hold this same instance. The click listener reads them on each tap, after
     * onCreate has set them.
     */
    private Activity activity;
	private Context context;
	private TextView head_title_label;
	private TextView tv_contact_header;
	private TextView head_detail_label;
	private HeadImageView head_image;
	private ImageButton right_chat;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because settingsInit looks up its views in it.
        setContentView(R.layout.my_fragment);
        context = this;
        activity = this;
        settingsInit();
        initActionBar();
    }

    
    private void settingsInit() {
    	tv_contact_header = (TextView) findViewById(R.id.tv_contact_header);
    	head_image = (HeadImageView) findViewById(R.id.head_image);
    	head_title_label = (TextView) findViewById(R.id.head_title_label);
    	head_detail_label = (TextView) findViewById(R.id.head_detail_label);
    	right_chat = (ImageButton) findViewById(R.id.right_chat);
    	right_chat.setVisibility(View.GONE);
		// myOnClickListener is an instance field initializer, so it is already assigned when
		// onCreate calls this. Every row shares it, and it tells them apart by view id.
		findViewById(R.id.rela1).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela2).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela3).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela4).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela5).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela6).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela7).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela8).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela9).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela10).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela11).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela12).setOnClickListener(myOnClickListener);
    	findViewById(R.id.rela12).setVisibility(View.GONE);
    	try {
			// If the package lookup or anything else here throws, the exception is caught below.
			// The label then keeps the layout's text, as it also does when StringUtil.isEmpty
			// reports versionName as empty.
			String versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			TextView version_code = (TextView) findViewById(R.id.version_code);

			if (!StringUtil.isEmpty(versionName)) {
				version_code.setText(versionName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**刷新个人信息*/
	public void refreshMyinfo(){
		// Each field reads the Users singleton's current user with no null check, so a current
		// user with an entity must exist before this runs. onResume calls this method, so the
		// profile is refreshed whenever the screen returns.
		head_title_label.setText(Users.getInstance()
				.getCurrentUser().getEntity().getName());
		head_detail_label.setText(Users.getInstance()
				.getCurrentUser().getEntity().getAccount());
		head_image.loadBuddyAvatarbyurl(Users.getInstance()
				.getCurrentUser().getEntity().getAvatarUrl(), R.drawable.default_person_icon);
		// The id's parseAscii result goes to getTextBg, and the resource it returns becomes the
		// header background.
		tv_contact_header.setBackgroundResource(HeadTextBgProvider.getTextBg(
						StringUtil.parseAscii(Users.getInstance()
								.getCurrentUser().getEntity().getId())));
	}
	/**联系页面消息更新*/
	public void setUnread(int unread){
		if(right_chat!=null){
			// Any positive count shows the unread icon, while zero or a negative count restores
			// the plain icon. The null check skips the update if this is called before
			// settingsInit binds the button.
			if(unread > 0){
				right_chat.setImageResource(R.drawable.main_unchat);
			}else {
				right_chat.setImageResource(R.drawable.main_chat);
			}
		}
	}
	

	/** 初始化titlebar */
	private void initActionBar() {
		// The custom view replaces the default title and home icon, so the title, colours and back
		// button all come from actionbar_chat.
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(R.layout.actionbar_chat);
		TextView texttitle = (TextView) actionbar.getCustomView().findViewById(
				R.id.text_title);
		texttitle.setText("我的");
		texttitle.setTextColor(Color.parseColor("#ffffff"));
		LinearLayout ll_title = (LinearLayout) actionbar.getCustomView()
				.findViewById(R.id.ll_title);
		ll_title.setBackgroundColor(Color.parseColor("#36457e"));
		actionbar.getCustomView().findViewById(R.id.viewline)
				.setVisibility(View.GONE);
		ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView()
				.findViewById(R.id.left_close);
		imageButtonclose.setImageResource(R.drawable.back_white);
		imageButtonclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.right_chat:
				Intent intentConversation = new Intent(context, ConversationActivity.class);
				activity.startActivity(intentConversation);
				break;
			case R.id.rela1:
				MobclickAgent.onEvent(context, "btn_me_setting");
				Intent intentSetting = new Intent(activity,
						SettingActivity.class);
				// This is the only row started for a result, with request code 100.
				activity.startActivityForResult(intentSetting, 100);
				break;
			case R.id.rela2:
				MobclickAgent.onEvent(context, "btn_me_contact");
				Intent intentContact = new Intent(activity, ContactActivity.class);
				activity.startActivity(intentContact);
				break;
			case R.id.rela3:
				MobclickAgent.onEvent(context, "btn_me_favorite");
				// Rows that open StrongWebViewActivity pass the page address under "webUrl". rela8
				// and rela9 instead open WebViewActivity with the address under "url" in a Bundle.
				Intent intentCollection = new Intent(activity, StrongWebViewActivity.class);
				intentCollection.putExtra("webUrl", "https://enterprise.portal.example/#/nodify/favorite.html");
				activity.startActivity(intentCollection);
				break;
			case R.id.rela5:
				MobclickAgent.onEvent(context, "btn_me_service");
				ToastUtil.ToastMessage(activity, "即将开通，敬请期待");
				break;
			case R.id.rela4:
				MobclickAgent.onEvent(context, "btn_me_wallet");
				Intent intentWallet = new Intent(activity, StrongWebViewActivity.class);
				intentWallet.putExtra("webUrl", "https://enterprise.portal.example/#/account/av/time.html");
				activity.startActivity(intentWallet);
				break;
			case R.id.rela6:
				MobclickAgent.onEvent(context, "btn_me_company");
				Intent intentmapp = new Intent(activity, StrongWebViewActivity.class);
				intentmapp.putExtra("webUrl", "https://enterprise.portal.example");
				activity.startActivity(intentmapp);
				break;
			case R.id.rela7:
				MobclickAgent.onEvent(context, "btn_me_search");
				Intent intentComQuery = new Intent(activity, StrongWebViewActivity.class);
				intentComQuery.putExtra("webUrl", "https://enterprise.portal.example/#/search/index.html?name=company");
				activity.startActivity(intentComQuery);
				break;
			case R.id.rela8:
				MobclickAgent.onEvent(context, "btn_me_aboutus");
				Intent intentabout = new Intent();
				Bundle bundleabout = new Bundle();
				bundleabout.putString("url", "https://www.about.example/col.jsp?id=119");
				intentabout.putExtras(bundleabout);
				intentabout.setClass(context, WebViewActivity.class);
				activity.startActivity(intentabout);
				break;
			case R.id.rela9:
				MobclickAgent.onEvent(context, "btn_me_help");
				Intent intenthelp = new Intent();
				Bundle bundlehelp = new Bundle();
				bundlehelp.putString("url", "https://www.help.example/");
				intenthelp.putExtras(bundlehelp);
				intenthelp.setClass(context, WebViewActivity.class);
				activity.startActivity(intenthelp);
				break;
			case R.id.rela11:
				// The update check runs through the UpdateManager singleton with true passed.
				// Neither this row nor rela12 logs an analytics event.
				UpdateManager.getUpdateManager().checkAppUpdate(context, true);
				break;
			case R.id.rela12:
				Intent intenttext = new Intent();
				intenttext.setClass(context, SectionGridActivity.class);
				activity.startActivity(intenttext);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume here and onPause below are paired, so the analytics library can
		// time each visit to this screen.
		MobclickAgent.onResume(this);
		refreshMyinfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
