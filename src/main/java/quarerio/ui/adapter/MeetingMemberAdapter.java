/*
 * Binds a list of SessionMember rows into a meeting member list and lets the user invite members
 * into an audio or video meeting. In modify mode, the first two rows are fixed entry rows with
 * icons. From the third row on, each member shows an avatar, an initiator suffix and a status
 * label; otherwise each row shows only a name and an avatar. Tapping an enabled label runs
 * callMember, which reads role and connection state from the static AVCallMeetingActivity
 * instance, may reopen the remote session, and then calls sendCall to send a p2p call command. The
 * ProgressDialog field pd is shared by every invite path.
 */
package quarerio.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.HeadTextBgProvider;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;

import java.util.List;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppData;
import quarerio.common.HeadImageView;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.service.Back;
import quarerio.ui.activity.AVCallMeetingActivity;

public class MeetingMemberAdapter extends BaseAdapter{

	/**
	 * Held by reference, not copied; getCount treats null as an empty list.
	 */
	private List<SessionMember> memberModels;
	private Context context;
	/**
	 * Meeting session id used for remote session lookups, the notice task and the call command.
	 */
	private String channelId;
	/**
	 * Either "audio" or "video" once setOpentype has run; null before that.
	 */
	private String opentype;
	private String channelName;
	private Handler handler;
	/**
	 * Each invite replaces this dialog, and every callback dismisses whichever dialog is current
	 * at that moment.
	 */
	ProgressDialog pd;
	/**
	 * Chooses setTitle (entry rows, status labels) or setPlainTitle (names and avatars only) in
	 * getView.
	 */
	private boolean ismodify;
	public MeetingMemberAdapter(Context context){
		this.context = context;
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}

	/**
	 * Any exception from notifyDataSetChanged is swallowed, so a failed refresh has no visible
	 * effect.
	 */
	public void updateListView(){
		try{
			this.notifyDataSetChanged();
		}catch(Exception e){
		}
	}
	public void setChannelId(String channelId){
		this.channelId = channelId;
	}
	public void setOpentype(String opentype){
		// The equals check is case-sensitive: "audio" stays "audio", while "Audio", an empty
		// string or null all become "video".
		this.opentype = (!StringUtil.isEmpty(opentype)&&opentype.equals("audio"))?"audio":"video";
	}
	
	public void setChannelName(String channelName){
		this.channelName = channelName;
	}
	public void setIsmodify(boolean ismodify){
		this.ismodify = ismodify;
	}
	public void setListViewdate(List<SessionMember> list){
		this.memberModels = list;
	}


	@Override
	public int getCount() {
		return (memberModels==null)?0:memberModels.size();
	}

	@Override
	public Object getItem(int position) {
		return memberModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A position past the end returns convertView unchanged, which may be null.
		if(position <= memberModels.size()-1){
			final SessionMember memberModel = memberModels.get(position);

			HoldView holdView;
			// A recycled row reuses its holder from the tag, so every field the binders touch must
			// be set on every bind.
			if(convertView == null){
				holdView = new HoldView();
				// Inflated with a null parent, so the parent's layout params are not applied to
				// the row.
				convertView = LayoutInflater.from(context).inflate(R.layout.contact_list_item, null);
				holdView.img_header = (HeadImageView) convertView.findViewById(R.id.img_contact_header);
				holdView.img_icon = (ImageView) convertView.findViewById(R.id.img_header);
				holdView.tv_name = (TextView) convertView.findViewById(R.id.tv_contact_name);
				holdView.tv_header = (TextView) convertView.findViewById(R.id.tv_contact_header);
				holdView.tv_chart = (TextView) convertView.findViewById(R.id.textchart);
				holdView.tv_sign = (TextView) convertView.findViewById(R.id.tv_meeting_sign);
				holdView.view_line=convertView.findViewById(R.id.viewline);
				convertView.setTag(holdView);
			}else{
				holdView = (HoldView)convertView.getTag();
			}

			if(ismodify) {
				setTitle(holdView,memberModel,position);
			}else{
				setPlainTitle(holdView,memberModel,position);
			}
		}
		return convertView;
	}

	class HoldView{
		public HeadImageView img_header;
		public ImageView img_icon;
		public TextView tv_name;
		public TextView tv_header;
		public TextView tv_chart;
		public TextView tv_sign;
		public View view_line;
	}

	private void setTitle(HoldView holdView,final SessionMember memberModel,int position) {

			// The section caption appears only on row 2, the first member row after the two entry
			// rows.
			if (position == 2) {
				holdView.tv_chart.setVisibility(View.VISIBLE);
				holdView.tv_chart.setText("当前与会成员");
			} else {
				holdView.tv_chart.setVisibility(View.GONE);
			}


			// Rows 0 and 1 show a fixed drawable instead of an avatar and have no status label.
			// Only row 0 keeps its divider.
			if (position < 2) {
				holdView.tv_name.setText(memberModel.getEntity().getName());
				holdView.tv_header.setBackgroundResource(0);
				holdView.img_icon.setVisibility(View.VISIBLE);
				holdView.tv_header.setVisibility(View.GONE);
				holdView.img_header.setVisibility(View.GONE);
				if(position==0){
					holdView.view_line.setVisibility(View.VISIBLE);
					holdView.img_icon.setImageResource(R.drawable.mt_weixin);
				}else{
					holdView.view_line.setVisibility(View.GONE);
					holdView.img_icon.setImageResource(R.drawable.mt_contact);
				}
				holdView.tv_sign.setVisibility(View.GONE);
			} else {
				holdView.img_icon.setVisibility(View.GONE);
				holdView.tv_header.setVisibility(View.VISIBLE);
				holdView.img_header.setVisibility(View.VISIBLE);
				// Members whose role contains the master value get the "(发起人)" suffix.
				if (memberModel.getEntity().getRole().contains(EnumManage.GroupRole.master.toString())) {
					holdView.tv_name.setText(memberModel.getEntity().getName() + "(发起人)");
				} else {
					holdView.tv_name.setText(memberModel.getEntity().getName());
				}
				holdView.img_header.loadBuddyAvatarbyurl(memberModel.getEntity().getAvatarUrl(), R.drawable.default_person_icon);

				// The header background is picked from the ASCII-derived value of the user id, so
				// the same id always gets the same background.
				holdView.tv_header.setBackgroundResource(HeadTextBgProvider.getTextBg(StringUtil.parseAscii(memberModel.getEntity().getUserId())));

				// Only the last row hides its divider. For example, with size 5, position 4 gives
				// 5 == 5, so the divider is hidden.
				if(memberModels.size() == position+1){
					holdView.view_line.setVisibility(View.GONE);
				}else{
					holdView.view_line.setVisibility(View.VISIBLE);
				}

				// The current user always sees "在线". Other members get one of three states.
				// Entered members get a plain, disabled "在线". Members with a running countdown get
				// a disabled "再次邀请" followed by the count. All others get an enabled "邀请上线" that
				// calls callMember.
				if(!memberModel.getEntity().getUserId().equals(Users.getInstance().getCurrentUser().getEntity().getId())){
					holdView.tv_sign.setVisibility(View.VISIBLE);
					if(memberModel.getEntity().getSessionMemberExtendEntity().isEnter()){
						holdView.tv_sign.setText("在线");
						holdView.tv_sign.setTextColor(Color.parseColor("#101010"));
						holdView.tv_sign.setBackgroundResource(0);
						// A disabled view does not perform clicks, so a listener left on a
						// recycled row cannot fire here.
						holdView.tv_sign.setEnabled(false);
					}else if(memberModel.getEntity().getSessionMemberExtendEntity().iscountTime()){
						holdView.tv_sign.setText("再次邀请"+memberModel.getEntity().getSessionMemberExtendEntity().getCountTime());
						holdView.tv_sign.setTextColor(Color.parseColor("#e0e0e0"));
						holdView.tv_sign.setBackgroundResource(R.drawable.bg_meeting_sign);
						holdView.tv_sign.setEnabled(false);
					}else{
						holdView.tv_sign.setText("邀请上线");
						holdView.tv_sign.setTextColor(Color.parseColor("#999999"));
						holdView.tv_sign.setBackgroundResource(R.drawable.bg_meeting_sign);
						holdView.tv_sign.setEnabled(true);
						holdView.tv_sign.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								callMember(memberModel);
							}
						});
					}
				}else{
					holdView.tv_sign.setVisibility(View.VISIBLE);
					holdView.tv_sign.setText("在线");
					holdView.tv_sign.setTextColor(Color.parseColor("#101010"));
					holdView.tv_sign.setBackgroundResource(0);
					holdView.tv_sign.setEnabled(false);
				}

			}
	}

	/**
	 * Logs an analytics event and shows the progress dialog before any branch runs. If the user is
	 * master and connected, it calls sendCall at once. If the user is master but not connected, it
	 * first reopens the remote session. If the user is not master, it fetches the session and
	 * decides from the target's role and the session's close flag.
	 */
	private void callMember(final SessionMember memberModel){
		MobclickAgent.onEvent(context, "btn_conference_member_call_online");
		pd = new ProgressDialog(context);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("正在邀请中...");
		pd.show();
		if(AVCallMeetingActivity.avCallMeetingActivity.isMaster()) {
			if (AVCallMeetingActivity.avCallMeetingActivity.getConnectAgora()) {
				sendCall(memberModel);
			} else {
				Users.getInstance().getCurrentUser().getSessions().getRemote().getSession(channelId, new Back.Result<Session>() {
					@Override
					public void onSuccess(final Session session) {
						// The close flag is cleared before sessionUpdate, so the update stores the
						// session as open.
						session.getEntity().getSessionExtendEntity().setClose(false);
						session.getSessions().getRemote().sessionUpdate(session, false, new Back.Result<Session>() {
							@Override
							public void onSuccess(Session session1) {
								// The activity's init-session handler gets empty message 4 before
								// the call is sent.
								AVCallMeetingActivity.avCallMeetingActivity.getInitSessionHandler().sendEmptyMessage(4);
								sendCall(memberModel);
							}

							@Override
							public void onError(int i, String s) {
								ToastUtil.ToastMessage(context, s);
								try {
									if (pd != null) {
										pd.dismiss();
									}
								} catch (Exception e) {

								}
							}
						});
					}

					@Override
					public void onError(int i, String s) {
						ToastUtil.ToastMessage(context, s);
						try {
							if (pd != null) {
								pd.dismiss();
							}
						} catch (Exception e) {

						}
					}
				});
			}
		}else{
			Users.getInstance().getCurrentUser().getSessions().getRemote().getSession(channelId, new Back.Result<Session>() {
				@Override
				public void onSuccess(Session session) {
					// The dialog is dismissed before the branch runs; sendCall dismisses pd again
					// after its own lookup.
					try {
						if (pd != null) {
							pd.dismiss();
						}
					} catch (Exception e) {

					}
					// An invite to the master is sent even when the session is closed. Message 3
					// with "connected" is posted only when the session is open and the activity is
					// not connected.
					if(memberModel.getEntity().getRole().contains(EnumManage.GroupRole.master.toString())){
						if(!session.getEntity().getSessionExtendEntity().isClose()&&!AVCallMeetingActivity.avCallMeetingActivity.getConnectAgora()){

							Message msg = new Message();
							msg.what = 3;
							msg.obj = "connected";
							AVCallMeetingActivity.avCallMeetingActivity.getReceiveMessageHandler().sendMessage(msg);
						}
						sendCall(memberModel);
					}else if(!session.getEntity().getSessionExtendEntity().isClose()){

						if(!AVCallMeetingActivity.avCallMeetingActivity.getConnectAgora()){
							Message msg = new Message();
							msg.what = 3;
							msg.obj = "connected";
							AVCallMeetingActivity.avCallMeetingActivity.getReceiveMessageHandler().sendMessage(msg);
						}
						sendCall(memberModel);
					}else{
						// A closed session with a non-master target sends no call. Instead,
						// message 2 goes to the handler set through setHandler.
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onError(int i, String s) {
					ToastUtil.ToastMessage(context, s);
					try {
						if (pd != null) {
							pd.dismiss();
						}
					} catch (Exception e) {

					}
				}
			});
		}
	}

	/**
	 * Invites the first member whose role is non-empty and contains the master value, then stops.
	 * With no such member, or a null list, nothing is shown or sent.
	 */
	public void sendmaster(){
		if(memberModels!=null){
			for(int i=0;i<memberModels.size();i++){
				final SessionMember memberModel = memberModels.get(i);
				if(!StringUtil.isEmpty(memberModel.getEntity().getRole())&&memberModel.getEntity().getRole().contains(EnumManage.GroupRole.master.toString())){
					pd = new ProgressDialog(context);
					pd.setCanceledOnTouchOutside(false);
					pd.setMessage("正在邀请中...");
					pd.show();
					sendCall(memberModel);
					break;
				}
			}
		}
	}

	private void sendCall(final SessionMember memberModel){

		// A 30-second countdown is set before the session lookup, so the next rebind shows the
		// disabled "再次邀请" label. A failed lookup clears them again and shows its message.
		memberModel.getEntity().getSessionMemberExtendEntity().setCountTime(30);
		memberModel.getEntity().getSessionMemberExtendEntity().setIscountTime(true);

		// Looks up the p2p session with the member's user id. On success, it queues a notice task
		// keyed by the other side's id, the channel and the member name. It then builds the call
		// command from channelId and opentype. The "邀请已发送" toast and the dialog dismissal happen
		// before avCallMessage runs, and that call's return code is ignored.
		Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(memberModel.getEntity().getUserId(), EnumManage.SessionType.p2p.toString(), new Back.Result<Session>() {
			@Override
			public void onSuccess(Session session) {
				AppData.getInstance().addNoticeWaitTask(session.getEntity().getOtherSideId(), channelId, memberModel.getEntity().getName());
				String message = CmdBuilder.AvCallMeeting(channelId, opentype, "call");
				ToastUtil.ToastMessage(context, "邀请已发送");
				try {
					if (pd != null) {
						pd.dismiss();
					}
				} catch (Exception e) {

				}
				Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
					@Override
					public void onReturnCode(int i, IMSession imSession, String s) {

					}
				});
			}

			@Override
			public void onError(int i, String s) {
				// Clearing the countdown lets the next rebind show the enabled "邀请上线" label again.
				memberModel.getEntity().getSessionMemberExtendEntity().setCountTime(0);
				memberModel.getEntity().getSessionMemberExtendEntity().setIscountTime(false);
				ToastUtil.ToastMessage(context, s);
				try {
					if (pd != null) {
						pd.dismiss();
					}
				} catch (Exception e) {

				}
			}
		});
	}
	/**
	 * Shows no entry rows, caption, initiator suffix or status label; it uses the same avatar,
	 * background and last-row divider rules as setTitle.
	 */
	private void setPlainTitle(HoldView holdView,SessionMember memberModel,int position) {
			holdView.tv_name.setText(memberModel.getEntity().getName());
		holdView.img_header.loadBuddyAvatarbyurl(memberModel.getEntity().getAvatarUrl(),R.drawable.default_person_icon);

		holdView.tv_header.setBackgroundResource(HeadTextBgProvider.getTextBg(StringUtil.parseAscii(memberModel.getEntity().getUserId())));

		if(memberModels.size() == position+1){
			holdView.view_line.setVisibility(View.GONE);
		}else{
			holdView.view_line.setVisibility(View.VISIBLE);
		}

		holdView.tv_sign.setVisibility(View.GONE);
	}
}
