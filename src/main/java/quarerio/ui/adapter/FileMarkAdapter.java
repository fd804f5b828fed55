/*
 * A list adapter that shows a session's comments as rows, each row with the sender's avatar, name
 * and time, plus either text or a playable voice clip, and optionally the page number the comment
 * belongs to. getView binds each row and starts an asynchronous sender lookup whose result a
 * Handler applies only if the row still shows that sender. Long-pressing your own comment offers
 * deletion: the message is rewritten as a system notice on the server. Voice rows share one
 * RecordUtil singleton and the ivPlaying field, so at most one row animates at a time.
 */
package quarerio.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.customcontrols.record.RecordUtil;
import com.y2w.uikit.utils.HeadTextBgProvider;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;

import java.util.List;

import quarerio.base.AppData;
import quarerio.common.CallBackUpdate;
import quarerio.common.HeadImageView;
import quarerio.db.ContactDb;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.User;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;
import quarerio.ui.activity.ContactInfoActivity;
import quarerio.ui.dialog.Y2wDialog;

/**
 * ①判断是文件资料 ②语音消息点击显示动画开始播放，播放完成自动停止动画，点击切换显示状态
 */
public class FileMarkAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	private List<MessageModel> messageModelList;
	private Session _session;
	/**
	 * When true, every row shows a page label built from the content's pageId; when false the
	 * label is hidden.
	 */
	private boolean isFile=false;

	public FileMarkAdapter(Activity activity, Context context,List<MessageModel> messageModelList,Session _session,boolean isFile){
		this.context = context;
		this.activity = activity;
		this.messageModelList = messageModelList;
		this._session = _session;
		this.isFile = isFile;
	}

	/**
	 * Any exception thrown while notifying observers is swallowed, so callers get no error signal.
	 */
	public void updateListView() {
		try {
			notifyDataSetChanged();
		}catch (Exception ex){
		}
	}
	@Override
	public int getCount() {
		// A null list is treated as empty, so the list shows no rows instead of failing.
		return messageModelList == null ? 0 : messageModelList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Process-wide player shared by all voice rows; its stopPlay is also called by finish.
	 */
	RecordUtil util = RecordUtil.getSigleton();

	/**
	 * Builds or reuses a row through the HoldView tag, then rebinds every listener and field for
	 * the current message, because a recycled view still carries the previous message's state.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(position <= messageModelList.size()-1) {
			MessageModel messageModel = messageModelList.get(position);
			HoldView holdView;
			if (view == null) {
				holdView = new HoldView();
				view = LayoutInflater.from(context).inflate(R.layout.filemark_list_item, null);
				holdView.mark_name = (TextView) view.findViewById(R.id.mark_name);
				holdView.tvOtherSideCircleName = (TextView) view.findViewById(R.id.tv_myside_image_name);
				holdView.ivOtherSideIcon = (HeadImageView) view.findViewById(R.id.iv_myside_icon);
				holdView.mark_time = (TextView) view.findViewById(R.id.mark_time);
				holdView.mark_context = (TextView) view.findViewById(R.id.mark_context);
				holdView.ll_message_voice = (LinearLayout) view.findViewById(R.id.ll_message_voice);
				holdView.iv_message_voice = (ImageView) view.findViewById(R.id.iv_message_voice);
				holdView.iv_message_voice_icon = (ImageView) view.findViewById(R.id.iv_message_voice_icon);
				holdView.tv_pageid=(TextView)view.findViewById(R.id.tv_pageid);
				view.setTag(holdView);
			} else {
				holdView = (HoldView) view.getTag();
			}
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Only the sender of the comment gets the delete dialog; for anyone else the
					// long press is still consumed but does nothing.
					if (messageModel.getEntity().getSender().equals(Users.getInstance().getCurrentUser().getEntity().getId())){
						//删除评论
						Y2wDialog dialog = new Y2wDialog(context);
						dialog.addOption("删除");
						dialog.show();
						dialog.setOnOptionClickListener(new Y2wDialog.onOptionClickListener() {
							@Override
							public void onOptionClick(String option, int position) {
								if (option.equals("删除")) {
									String name = Users.getInstance().getCurrentUser().getEntity().getName();
									final String content = messageModel.getEntity().getContent();
									final String kind = messageModel.getEntity().getType();
									// The local message is turned into a system notice before the
									// server update, so onError must put back the saved content
									// and type.
									messageModel.getEntity().setContent(name+"删除了一条消息");
									messageModel.getEntity().setType(MessageType.System);
									_session.getMessages().getRemote().updateMessage(messageModel, new Back.Result<MessageModel>() {
										@Override
										public void onSuccess(MessageModel model) {
											// After the server accepts the edit, the registered
											// file-comment callback drops the row, then an
											// empty-text send goes out through the same remote.
											sendSuccessRefresh(model);
											_session.getMessages().getRemote().sendMessage("",false,new IMClient.SendCallback() {
												@Override
												public void onReturnCode(int i, IMSession imSession, String s) {

												}
											});
										}

										@Override
										public void onError(int code, String error) {
											// not deleted on the server: the comment stays as it was
											messageModel.getEntity().setContent(content);
											messageModel.getEntity().setType(kind);
											ToastUtil.ToastMessage(context,error);
										}
									});
								}
							}
						});

					}
					return true;
				}
			});
			setHeaderandNameTime(messageModel, holdView);
			// The message content is itself JSON; its "type" field picks the layout, and only
			// "text" and "audio" are handled here.
			Json json = new Json(messageModel.getEntity().getContent());
			String type = json.getStr("type");
			if (type.equals("text")) {
				holdView.mark_context.setVisibility(View.VISIBLE);
				holdView.ll_message_voice.setVisibility(View.GONE);
				holdView.mark_context.setText(json.getStr("text"));

			} else if (type.equals("audio")) {
				// The click listener is rebuilt on each bind, so the clip URL and access token are
				// computed from the message bound right now.
				holdView.mark_context.setVisibility(View.GONE);
				holdView.ll_message_voice.setVisibility(View.VISIBLE);
				holdView.ll_message_voice.setOnClickListener(new PlayVoiceOnClick(messageModel.getEntity().getContent()));
				holdView.ll_message_voice.setTag(messageModel);
			}
			if (isFile){
				holdView.tv_pageid.setVisibility(View.VISIBLE);
				// pageId is zero-based: a pageId of 0 shows as page 1, a pageId of 4 as page 5.
				int pageId= json.getInt("pageId");
				holdView.tv_pageid.setText("第"+(pageId+1)+"页");
			}else{
				holdView.tv_pageid.setVisibility(View.GONE);
			}

		}
		return view;
	}

	private void sendSuccessRefresh(MessageModel model){
		// Looks up the callback stored under the filecomment key in the app-wide map; if none is
		// registered the deletion is not reflected in any list.
		CallBackUpdate callBackUpdate = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.filecomment.toString());
		if (callBackUpdate != null) {
			callBackUpdate.deleteMessage(model);
		}
	}

	/**
	 * Expects the voice layout's first child to have an AnimationDrawable background and its
	 * second child to be the play/stop ImageView; resets the animation to frame 0 and stops
	 * playback.
	 */
	private void setStopPlayRecord(View view) {
		AnimationDrawable anima = (AnimationDrawable) ((LinearLayout) view).getChildAt(0).getBackground();
		((ImageView) ((LinearLayout) view).getChildAt(1)).setImageResource(R.drawable.voice_icon_otherside_play);
		anima.selectDrawable(0);
		anima.stop();
		util.stopPlay();
	}

	/**
	 * Stops any playback on the shared player; nothing in this class calls it.
	 */
	public void finish(){
		if (util !=null)
			util.stopPlay();
	}

	class HoldView {
		public TextView mark_name, tvOtherSideCircleName, mark_time,tv_pageid;
		public HeadImageView ivOtherSideIcon;
		public TextView mark_context;// 文本内容
		public LinearLayout ll_message_voice;
		public ImageView iv_message_voice, iv_message_voice_icon;// 语音动画
	}

	/**
	 * Sets the time right away, while the avatar and name come later from an asynchronous user
	 * lookup.
	 */
	private void setHeaderandNameTime(MessageModel model, HoldView viewHolder) {
		viewHolder.mark_time.setText(model.getEntity().getFriendlyCreateTime());
		// Names the sender the row now shows, so a late lookup of another comment's sender is dropped.
		viewHolder.mark_name.setTag(model.getEntity().getSender());
		// Created on the thread running getView, so the lookup callbacks below, whatever thread
		// they come from, touch the views on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The holder may have been rebound to a different sender while the lookup ran;
				// results for a sender the row no longer shows are ignored.
				if (!model.getEntity().getSender().equals(viewHolder.mark_name.getTag())) {
					return;
				}
				if (msg.what == 1) {
					User user = (User) msg.obj;
					if (user.getEntity() != null && viewHolder.ivOtherSideIcon != null && viewHolder.mark_name != null && viewHolder.tvOtherSideCircleName != null) {
						viewHolder.ivOtherSideIcon.loadBuddyAvatarbyurl(user.getEntity().getAvatarUrl(), R.drawable.chat_default_icon);
						viewHolder.tvOtherSideCircleName.setBackgroundResource(HeadTextBgProvider.getTextBg(StringUtil.parseAscii(user.getEntity().getId())));
						// Names appear only in group sessions; in other sessions the name view is
						// cleared and hidden.
						if (EnumManage.SessionType.group.toString().equals(_session.getEntity().getType())) {
							ContactDb.queryByUserId(user.getEntity().getMyId(), user.getEntity().getId());
							viewHolder.mark_name.setText(user.getEntity().getName());
							viewHolder.mark_name.setVisibility(View.VISIBLE);
						} else {
							viewHolder.mark_name.setText("");
							viewHolder.mark_name.setVisibility(View.GONE);
						}
					}
				} else {
					// Any failed lookup (what is -1) falls back to the default avatar, background
					// index 0 and a hidden name.
					if (viewHolder.ivOtherSideIcon != null && viewHolder.mark_name != null && viewHolder.tvOtherSideCircleName != null) {
						viewHolder.ivOtherSideIcon.setImageResource(R.drawable.chat_default_icon);
						viewHolder.tvOtherSideCircleName.setBackgroundResource(HeadTextBgProvider.getTextBg(0));
						viewHolder.mark_name.setText("");
						viewHolder.mark_name.setVisibility(View.GONE);
					}
				}
			}
		};
		Users.getInstance().getUser(model.getEntity().getSender(), new Back.Result<User>() {
			@Override
			public void onSuccess(User user) {
				Message message = new Message();
				message.what = 1;
				message.obj = user;
				handler.sendMessage(message);
			}

			@Override
			public void onError(int code, String error) {
				Message message = new Message();
				message.what = -1;
				handler.sendMessage(message);
			}
		});
		// Opens the contact page for the sender's session member, passing user id, avatar URL,
		// name and flag 1 as extras; a failed member lookup only shows a toast.
		viewHolder.ivOtherSideIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_session.getMembers().getMember(model.getEntity().getSender(), new Back.Result<SessionMember>() {
					@Override
					public void onSuccess(SessionMember sessionMember) {
						Intent intent = new Intent(context, ContactInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("otheruserid", sessionMember.getEntity().getUserId());
						bundle.putString("avatarUrl", sessionMember.getEntity().getAvatarUrl());
						bundle.putString("username", sessionMember.getEntity().getName());
						bundle.putInt("flag", 1);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}

					@Override
					public void onError(int errorCode, String error) {
						ToastUtil.ToastMessage(context, "查看资料失败");
					}
				});
			}
		});
	}

	/**
	 * The voice container currently playing, shared by every PlayVoiceOnClick instance; null when
	 * nothing plays.
	 */
	private View ivPlaying = null;

	/**
	 * 播放语音
	 */
	private final class PlayVoiceOnClick implements View.OnClickListener {
		String musicUrl, ext, content;

		/**
		 * Resolves the playable URL once, when the listener is created, using the current user's
		 * token at that moment.
		 */
		public PlayVoiceOnClick(String content) {
			this.content = content;
			Json json = new Json(content);
			ext = json.getStr("ext");
			String url = json.getStr("url");
			String attachmentBase = "https://attachment.galtavio.com/v1/";
			// A missing or relative url is appended to the attachment base, so a value such as
			// "attachments/a/b" becomes an absolute address under that base.
			if (StringUtil.isEmpty(url) || !url.startsWith("http")) {
				url = attachmentBase + url;
			}
			musicUrl = url;
			// Non-silk audio plays directly; only URLs on the attachment host are switched to
			// https and given the access token, other hosts are used unchanged.
			if (StringUtil.isEmpty(ext) || !ext.equals("silk")) {
				if (isSameHost(url, attachmentBase)) {// 带令牌的地址只走https，旧的http地址一并改为https
					musicUrl = url.replaceFirst("^http://", "https://") + "?access_token=" + Users.getInstance().getCurrentUser().getToken();
				}
			} else {
				// Silk audio goes through a conversion service: for a path like
				// "attachments/x/y/z", splitting after "attachments/" gives ["x","y","z"], and "y"
				// becomes the document id for the mp3 request; if either split is too short the
				// plain URL stays.
				String[] attachments = musicUrl.split("attachments/");
				if (attachments.length > 1) {
					String[] contents = attachments[1].split("/");
					if (contents.length > 1) {
						String md5 = contents[1];
						musicUrl = "https://doc2pi.galtavio.com/v1/documents/" + md5 + "/mp3?access_token=" + Users.getInstance().getCurrentUser().getToken();
					}
				}
			}
		}

		/**
		 * Host comparison ignores case, and a URL without a parsable host never matches.
		 */
		private boolean isSameHost(String url, String base) {
			String host = Uri.parse(url).getHost();
			String baseHost = Uri.parse(base).getHost();
			return host != null && baseHost != null && host.equalsIgnoreCase(baseHost);
		}

		@Override
		public void onClick(final View v) {
			// A second click on the playing row stops it and returns, which toggles playback off;
			// a click on another row first stops the old one and then plays the new one.
			if (ivPlaying != null) {// 停止正在播放的动画
				setStopPlayRecord(ivPlaying);
				if (ivPlaying == v) {
					ivPlaying = null;
					return;
				}
			}
			ivPlaying = v; // 记录当前正在播放的视图
			final AnimationDrawable anima = (AnimationDrawable) ((LinearLayout) v).getChildAt(0).getBackground();
			// The player calls starPlay when playback begins and stopPlay when it ends, so
			// ivPlaying is cleared when a clip finishes on its own.
			RecordUtil.OnPlayListener listener = new RecordUtil.OnPlayListener() {
				@Override
				public void stopPlay() {
					((ImageView) ((LinearLayout) v).getChildAt(1)).setImageResource(R.drawable.voice_icon_otherside_play);
					anima.selectDrawable(0);
					anima.stop();
					ivPlaying = null;
				}

				@Override
				public void starPlay() {
					((ImageView) ((LinearLayout) v).getChildAt(1)).setImageResource(R.drawable.voice_icon_otherside_stop);
					anima.start();
				}
			};
			util.startPlay(musicUrl, listener);
		}

	}
}
