package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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
import com.galtavio.utils.Json;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.ClientFactory;
import quarerio.db.ShareFileSessionDb;
import quarerio.entities.GalleryEntity;
import quarerio.entities.MessageEntity;
import quarerio.entities.ShareFileSessionEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.SyncMessagesModel;
import quarerio.model.UserConversation;
import quarerio.model.messages.MessageFileReturn;
import quarerio.service.Back;
import quarerio.service.MessageSrv;
import quarerio.ui.adapter.FileMessageListAdapter;

public class FileMessageListActivity extends Activity {
	private Context context;
	private CurrentUser currentUser = Users.getInstance().getCurrentUser();
	private ListView lv_filemessage;
	private LinearLayout nofilemessage;
	private FileMessageListAdapter fileMessageListAdapter;
	private List<UserConversation> fileMessageList = new ArrayList<UserConversation>();
	private int signNum = 0;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filemessage_list);
		this.context = this;
		initUi();
		initActionBar();
	}

	private void initUi() {
		lv_filemessage = (ListView) this.findViewById(R.id.lv_filemessage);
		nofilemessage = (LinearLayout) findViewById(R.id.ll_nofilemessage);
		fileMessageListAdapter = new FileMessageListAdapter(FileMessageListActivity.this,
				FileMessageListActivity.this);
		lv_filemessage.setAdapter(fileMessageListAdapter);
		lv_filemessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final UserConversation userConversation = fileMessageList.get(position);
				final String name = userConversation.getEntity().getName();
				final String ext = StringUtil.getFileExtensionName(name);
				if (!StringUtil.isEmpty(ext)) {
					pd = new ProgressDialog(context);
					pd.setCanceledOnTouchOutside(true);
					pd.setMessage("正在打开文件");
					pd.show();
					Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(
							userConversation.getEntity().getTargetId(), EnumManage.SessionType.group.toString(), new Back.Result<Session>() {
								@Override
								public void onSuccess(Session session) {
									String extend = session.getEntity().getExtend();
									Json json = new Json(extend);
									String fileId = json.getStr("fileId");
									if (!StringUtil.isEmpty(fileId)) {
										ShareFileSessionEntity shareFileSessionEntity = ShareFileSessionDb
												.queryByFileId(fileId);
										if (shareFileSessionEntity != null
												&& !StringUtil.isEmpty(shareFileSessionEntity.getUrl())) {
											if (StringUtil.isWorkFile(ext)) {
												Intent intent = new Intent(FileMessageListActivity.this,
														PdfBrowseActivity.class);
												Bundle mBundle = new Bundle();

												mBundle.putString("fileMd5", shareFileSessionEntity.getFileMd5());
												mBundle.putString("fileName", name);
												mBundle.putString("fileType", ext);
												mBundle.putString("fileSize", shareFileSessionEntity.getFileSize());
												mBundle.putString("fileId", shareFileSessionEntity.getFileId());
												mBundle.putString("sessionId", shareFileSessionEntity.getSessionId());
												mBundle.putString("id", shareFileSessionEntity.getFileId());
												mBundle.putString("url", shareFileSessionEntity.getUrl());
												mBundle.putString("originSessionId",
														shareFileSessionEntity.getOriginSessionId());

												intent.putExtras(mBundle);
												startActivity(intent);

											} else {
												ArrayList<GalleryEntity> galleryEntities = new ArrayList<GalleryEntity>();
												GalleryEntity galleryEntity = new GalleryEntity();
												galleryEntity.setId(shareFileSessionEntity.getFileId());
												galleryEntity.setUrl(shareFileSessionEntity.getUrl());
												galleryEntity.setName(name);
												galleryEntity.setType(ext);
												galleryEntity.setFileId(shareFileSessionEntity.getFileId());
												galleryEntity.setSessionId(shareFileSessionEntity.getSessionId());
												galleryEntity
														.setOriginSessionId(shareFileSessionEntity.getOriginSessionId());
												long fileLongSize = 0;
												try {
													fileLongSize = Long.parseLong(shareFileSessionEntity.getFileSize());
												} catch (Exception e) {

												}
												galleryEntity.setSize(fileLongSize);
												galleryEntities.add(galleryEntity);
												Intent intent = new Intent(context, MoreImageBrowseActivity.class);
												intent.putExtra("gallerylist", galleryEntities);
												intent.putExtra("from", "showGallery");
												intent.putExtra("position", 0);
												startActivity(intent);
											}
											try {
												if (pd.isShowing())
													pd.dismiss();
											} catch (Exception e) {
											}
										} else {
											Users.getInstance().getCurrentUser().getSessions().getRemote()
													.getMarkSession(fileId, name,
															new Back.Result<ShareFileSessionEntity>() {
																@Override
																public void onSuccess(
																		final ShareFileSessionEntity shareFileSessionEntity) {
																	// a file of no session (from another app) has no message: the mark session names it
																	if (StringUtil.isEmpty(shareFileSessionEntity.getOriginSessionId())
																			&& !StringUtil.isEmpty(shareFileSessionEntity.getUrl())) {
																		ShareFileSessionDb.addShareFIleSessionEntity(shareFileSessionEntity);
																		pd.dismiss();
																		onItemClick(parent, view, position, id);
																		return;
																	}
																	MessageSrv.getInstance().messageQuery(
																			Users.getInstance().getCurrentUser()
																					.getToken(),
																			shareFileSessionEntity
																					.getOriginSessionId(),
																			shareFileSessionEntity.getFileId(),
																			new Back.Result<MessageEntity>() {
																				@Override
																				public void onSuccess(
																						MessageEntity messageEntity) {
																					Json json = new Json(messageEntity.getContent());
																					String imgurl1 = json.getStr("src");
																					final String fileSize = json.getStr("size");
																					// a plain file message has no ids: the mark session just returned holds them
																					final String fileId = StringUtil.isEmpty(json.getStr("fileId")) ? shareFileSessionEntity.getFileId() : json.getStr("fileId");
																					final String sessionId = StringUtil.isEmpty(json.getStr("sessionId")) ? shareFileSessionEntity.getSessionId() : json.getStr("sessionId");
																					final String originSessionId = StringUtil.isEmpty(json.getStr("originSessionId")) ? shareFileSessionEntity.getOriginSessionId() : json.getStr("originSessionId");
																					// fall back to "url" when the message has no "src"
																					if (StringUtil.isEmpty(imgurl1)) {
																						imgurl1 = json.getStr("url");
																					}
																					final String imgurl = imgurl1;
																					String[] strs;
																					String id = null;
																					if (!StringUtil.isEmpty(imgurl)) {
																						strs = imgurl.split("attachments/");
																						if (strs.length > 1) {
																							String[] strs2 = strs[1]
																									.split("/");
																							if (strs2.length > 0)
																								id = strs2[0];
																						}
																					}

																					if (StringUtil.isEmpty(id)) {

																						pd.dismiss();
																						ToastUtil.ToastMessage(context,
																								"文件地址不正确");
																					} else {
																						ClientFactory.getInstance()
																								.getAttachmentInfo(
																										Users.getInstance()
																												.getCurrentUser()
																												.getToken(),
																										id,
																										new Back.Result<MessageFileReturn>() {
																											@Override
																											public void onSuccess(
																													MessageFileReturn messageFileReturn) {
																												String newUrl = "";
																												if (!StringUtil
																														.isEmpty(imgurl)
																														&& imgurl.startsWith(
																																"http")) {
																													newUrl = imgurl;
																												} else {
																													newUrl = "https://attachment.galtavio.com/v1/"
																															+ imgurl;
																												}
																												ShareFileSessionEntity shareFileSessionEntity = new ShareFileSessionEntity();
																												shareFileSessionEntity
																														.setSessionId(sessionId);
																												shareFileSessionEntity
																														.setOriginSessionId(
																																originSessionId);
																												shareFileSessionEntity
																														.setFileId(fileId);
																												shareFileSessionEntity
																														.setFileMd5(
																																messageFileReturn
																																		.getMd5());
																												shareFileSessionEntity
																														.setUrl(newUrl);
																												shareFileSessionEntity
																														.setFileSize(
																																fileSize);
																												shareFileSessionEntity
																														.setName(name);
																												shareFileSessionEntity
																														.setExt(ext);

																												ShareFileSessionDb
																														.addShareFIleSessionEntity(
																																shareFileSessionEntity);

																												if (StringUtil
																														.isWorkFile(ext)) {
																													Intent intent = new Intent(
																															FileMessageListActivity.this,
																															PdfBrowseActivity.class);
																													Bundle mBundle = new Bundle();

																													mBundle.putString(
																															"fileMd5",
																															shareFileSessionEntity
																																	.getFileMd5());
																													mBundle.putString(
																															"fileName",
																															name);
																													mBundle.putString(
																															"fileType",
																															ext);
																													mBundle.putString(
																															"fileSize",
																															shareFileSessionEntity
																																	.getFileSize());
																													mBundle.putString(
																															"fileId",
																															shareFileSessionEntity
																																	.getFileId());
																													mBundle.putString(
																															"sessionId",
																															shareFileSessionEntity
																																	.getSessionId());
																													mBundle.putString(
																															"id",
																															shareFileSessionEntity
																																	.getFileId());
																													mBundle.putString(
																															"url",
																															shareFileSessionEntity
																																	.getUrl());
																													mBundle.putString(
																															"originSessionId",
																															shareFileSessionEntity
																																	.getOriginSessionId());

																													intent.putExtras(
																															mBundle);
																													startActivity(
																															intent);

																												} else {
																													ArrayList<GalleryEntity> galleryEntities = new ArrayList<GalleryEntity>();
																													GalleryEntity galleryEntity = new GalleryEntity();
																													galleryEntity.setId(
																															shareFileSessionEntity
																																	.getFileId());
																													galleryEntity.setUrl(
																															shareFileSessionEntity
																																	.getUrl());
																													galleryEntity.setName(
																															name);
																													galleryEntity.setType(
																															ext);
																													galleryEntity.setFileId(
																															shareFileSessionEntity
																																	.getFileId());
																													galleryEntity.setSessionId(
																															shareFileSessionEntity
																																	.getSessionId());
																													galleryEntity.setOriginSessionId(
																															shareFileSessionEntity
																																	.getOriginSessionId());
																													long fileLongSize = 0;
																													try {
																														fileLongSize = Long
																																.parseLong(
																																		shareFileSessionEntity
																																				.getFileSize());
																													} catch (Exception e) {

																													}
																													galleryEntity
																															.setSize(
																																	fileLongSize);
																													galleryEntities.add(
																															galleryEntity);
																													Intent intent = new Intent(
																															context,
																															MoreImageBrowseActivity.class);
																													intent.putExtra(
																															"gallerylist",
																															galleryEntities);
																													intent.putExtra(
																															"from",
																															"showGallery");
																													intent.putExtra(
																															"position",
																															0);
																													startActivity(
																															intent);
																												}
																												try {
																													if (pd.isShowing())
																														pd.dismiss();
																												} catch (Exception e) {
																												}
																											}

																											@Override
																											public void onError(
																													int code,
																													String error) {
																												ToastUtil.ToastMessage(
																														context,
																														error);
																												try {
																													if (pd.isShowing())
																														pd.dismiss();
																												} catch (Exception e) {
																												}
																											}
																										});
																					}
																				}

																				@Override
																				public void onError(int code,
																						String error) {
																					ToastUtil.ToastMessage(context,
																							error);
																					try {
																						if (pd.isShowing())
																							pd.dismiss();
																					} catch (Exception e) {
																					}
																				}
																			});

																}

																@Override
																public void onError(int code, String error) {
																	ToastUtil.ToastMessage(context, error);
																	try {
																		if (pd.isShowing())
																			pd.dismiss();
																	} catch (Exception e) {
																	}
																}
															});
										}
									} else {
										ToastUtil.ToastMessage(context, "文件Id为空");
										try {
											if (pd.isShowing())
												pd.dismiss();
										} catch (Exception e) {
										}
									}
									if (userConversation != null && userConversation.getEntity() != null){
										userConversation.getEntity().setUnread(0);
										session.getSessions().getUser().getUserConversations()
												.addUserConversation(userConversation);
									}
									session.getMessages().getRemote().sync(false, null,
											session.getMessages().getMessageUpdateAt(), 1,
											new Back.Result<SyncMessagesModel>() {
												@Override
												public void onSuccess(SyncMessagesModel syncMessagesModels) {
												}
												@Override
												public void onError(int errorCode, String error) {
												}
											});

								}

								@Override
								public void onError(int code, String error) {
									ToastUtil.ToastMessage(context, error);
									try {
										if (pd.isShowing())
											pd.dismiss();
									} catch (Exception e) {
									}
								}
							});
				} else {
					ToastUtil.ToastMessage(context, "暂不支持该类型");
				}
			}
		});
	}

	private void initActionBar() {
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(R.layout.actionbar_chat);
		TextView textTitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
		textTitle.setText("文件消息");

		final ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);

		ImageButton imageButtonadd = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
		imageButtonadd.setVisibility(View.GONE);

		imageButtonclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		updateUiHandler.sendEmptyMessage(1);
	}

	Handler updateUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				fileMessageList = (List<UserConversation>) msg.obj;
				fileMessageListAdapter.setMarkUserCOnversations(fileMessageList);
				fileMessageListAdapter.updateListView();
				if (fileMessageList.size() > 0) {
					lv_filemessage.setVisibility(View.VISIBLE);
					nofilemessage.setVisibility(View.GONE);
				} else {
					lv_filemessage.setVisibility(View.GONE);
					nofilemessage.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 1) {
				// collect "mark" conversations that still have unread messages
				List<UserConversation> tempconversations = Users.getInstance().getCurrentUser().getUserConversations()
						.getUserConversations();
				List<UserConversation> markconversations = new ArrayList<UserConversation>();
				if (tempconversations != null && tempconversations.size() > 0) {
					for (UserConversation userConversation : tempconversations) {
						String extend_type = userConversation.getEntity().getUserConversationExtendEntity().getType();
						if (!StringUtil.isEmpty(extend_type) && extend_type.equals("mark")
								&& userConversation.getEntity().getUnread() > 0) {
							markconversations.add(userConversation);
						}
					}
				}
				Message message = new Message();
				message.obj = markconversations;
				message.what = 0;
				updateUiHandler.sendMessage(message);
			}
		}
	};

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
