/*
 * Shows the signed-in user's name, account, avatar and a coloured header, and offers rows for
 * changing the avatar, editing the profile and changing the password, plus a sign-out button. The
 * avatar and profile rows start their screens with request code 100, and onActivityResult then
 * rereads the current user through refreshMyinfo. Logout tears down the IM connection first, then
 * signs off analytics and the app context, then closes the screen. MobclickAgent gets click events
 * and resume/pause calls for session tracking.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.HeadTextBgProvider;
import com.y2w.uikit.utils.StringUtil;

import quarerio.base.AppContext;
import quarerio.common.HeadImageView;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.SettingTemplate;

public class SettingActivity extends Activity{
	/**
	 * Ids compared with SettingTemplate.getId() in onListItemClick to pick the action for a list
	 * item.
	 */
	private static final int TAG_CHANGE_PASS = 1;
	private static final int TAG_LOGINOUT = 2;
	private static final int TAG_URL1 = 3;
	private static final int TAG_URL2 = 4;
	private static final int TAG_URL3 = 5;
	/**
	 * Kept so the anonymous listeners below can build intents without writing
	 * SettingActivity.this.
	 */
	private Context context;
    private TextView tv_contact_header;
    private HeadImageView head_image;
    private TextView head_title_label;
    private TextView head_detail_label;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_setting_info);
		this.context = this;
		initActionBar();
		tv_contact_header = (TextView) findViewById(R.id.tv_contact_header);
		head_image = (HeadImageView) findViewById(R.id.head_image);
		head_title_label = (TextView) findViewById(R.id.head_title_label);
		head_detail_label = (TextView) findViewById(R.id.head_detail_label);
		
		// Runs after the four findViewById calls above, because refreshMyinfo writes into those
		// views.
		refreshMyinfo();
		RelativeLayout rela1=(RelativeLayout)findViewById(R.id.rela1);
		rela1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent headSculpture=new Intent(context,HeadSculptureActivity.class);
				Bundle bundle =new Bundle();
				// The session type is passed as a string under the key "type".
				bundle.putString("type",EnumManage.SessionType.p2p.toString());				
				headSculpture.putExtras(bundle);
				// Uses the same request code as rela2, so returning from either screen refreshes
				// the header.
				SettingActivity.this.startActivityForResult(headSculpture, 100);
			}
			
		});
		
		RelativeLayout rela2=(RelativeLayout)findViewById(R.id.rela2);
		rela2.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,PersonalInfoModifyActivity.class);
				Bundle bundle =new Bundle();				
				// The "flag" extra is 100 here, 101 for the password rows and 105 for the URL
				// items.
				bundle.putInt("flag", 100);
				intent.putExtras(bundle);
				startActivityForResult(intent, 100);
			}
			
		});
		
		RelativeLayout rela4=(RelativeLayout)findViewById(R.id.rela4);
		rela4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	MobclickAgent.onEvent(context, "btn_me_changePsw");
            	Intent intentPass = new Intent(SettingActivity.this,PersonalInfoModifyActivity.class);
				Bundle bundlePass = new Bundle();
				bundlePass.putInt("flag", 101);
				intentPass.putExtras(bundlePass);
				// Started without a result, so returning from the password screen does not refresh
				// the header.
				SettingActivity.this.startActivity(intentPass);
            }
            
        });
		
		Button bt_outlogin=(Button)findViewById(R.id.bt_outlogin);
		bt_outlogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	MobclickAgent.onEvent(context, "btn_me_loginout");
            	SettingActivity.this.logout();
            }
            
        });
	}

	/**
	 * Each line fetches the current user again through the Users singleton, so the views show its
	 * state at the time of the call.
	 */
	public void refreshMyinfo(){
		head_title_label.setText(Users.getInstance().getCurrentUser().getEntity().getName());
		head_detail_label.setText(Users.getInstance().getCurrentUser().getEntity().getAccount());
		
		head_image.loadBuddyAvatarbyurl(Users.getInstance().getCurrentUser().getEntity().getAvatarUrl(), R.drawable.default_person_icon);				

	    // The header background is derived from the user id, passed through parseAscii and then
	    // HeadTextBgProvider.getTextBg.
	    tv_contact_header.setBackgroundResource(HeadTextBgProvider.getTextBg(StringUtil.parseAscii(Users.getInstance().getCurrentUser().getEntity().getId())));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are ignored, so the refresh also runs when the launched screen was
		// cancelled.
		if (requestCode == 100){			
			refreshMyinfo();
		}
	}

	private void initItems()
	{		
	}
	
	private void onListItemClick(SettingTemplate item) {
        // A null item does nothing, and the default branch ignores any id outside 1 to 5.
        if (item != null)
        {
        	switch(item.getId()) {
		        case TAG_CHANGE_PASS: //修改密码
		        	MobclickAgent.onEvent(context, "btn_me_changePsw");
					Intent intentPass = new Intent(SettingActivity.this,PersonalInfoModifyActivity.class);
					Bundle bundlePass = new Bundle();
					bundlePass.putInt("flag", 101);
					intentPass.putExtras(bundlePass);
					SettingActivity.this.startActivity(intentPass);
		        	break;
		        case TAG_LOGINOUT: //登出
		        	MobclickAgent.onEvent(context, "btn_me_loginout");
		        	logout();
					break;
		        // The three URL items differ only in the "serviceurl" string passed with flag 105.
		        case TAG_URL1:
			    	Intent intent=new Intent(SettingActivity.this,PersonalInfoModifyActivity.class);
			    	Bundle bundle =new Bundle();				
					bundle.putInt("flag", 105);
					bundle.putString("serviceurl", "imurl");
					intent.putExtras(bundle);
			    	startActivity(intent);
					break;
		        case TAG_URL2:
			    	Intent intent2=new Intent(SettingActivity.this,PersonalInfoModifyActivity.class);
			    	Bundle bundle2 =new Bundle();				
			    	bundle2.putInt("flag", 105);
			    	bundle2.putString("serviceurl", "workurl");
			    	intent2.putExtras(bundle2);
			    	startActivity(intent2);
					break;
		        case TAG_URL3:
			    	Intent intent3=new Intent(SettingActivity.this,PersonalInfoModifyActivity.class);
			    	Bundle bundle3 =new Bundle();				
			    	bundle3.putInt("flag", 105);
			    	bundle3.putString("serviceurl", "agnourl");
			    	intent3.putExtras(bundle3);
			    	startActivity(intent3);
					break;				
		        default:
		        	break;
        	}
        }
    }
	
	private void initActionBar()
    {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        // The title view is looked up inside the custom view, so this must come after
        // setCustomView.
        TextView text_title = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        text_title.setText("个人信息");
        
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {           	
                SettingActivity.this.finish();
            }
        });
    }
	
	private void logout()
	{
		// Any exception from disconnecting is swallowed, so the analytics sign-off and app logout
		// below still run.
		try
        {
           Users.getInstance().getCurrentUser().getImBridges().disConnect();
        }
        catch (Exception e)
        {
        }	
		
		// Sign-off order is analytics, then app context logout, then finishing this screen.
		MobclickAgent.onProfileSignOff();
		AppContext.getAppContext().logout();
		finish();
	}

	@Override
    public void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call below so the analytics session covers only
        // the time this screen is visible.
        MobclickAgent.onResume(this); 
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this); 
    }
}
