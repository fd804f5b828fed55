/*
 * Shows the current user's device contacts in a grid, checks each device's state over peer-to-peer
 * IM sessions, and lets the user connect or cast to one. A background thread builds the list from
 * locally known devices and posts it to updateHandler. The handler then merges any new devices
 * from a remote contact sync. List changes and empty/non-empty view switching all happen in that
 * handler on the main thread. The handler is wrapped in a CallBackUpdate stored in the shared
 * AppData map under the devicelist key, so code outside this class can post device replies into
 * it; finish removes that entry. Status strings drive both labels and tap behaviour: "3" scanning,
 * "2" offline, "0" standby, "1" connected by some user.
 */
package quarerio.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.y2w.uikit.utils.pinyinutils.SortModel;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;
import com.galtavio.utils.LogFileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppData;
import quarerio.common.CallBackUpdate;
import quarerio.common.DeviceConnect;
import quarerio.entities.ContactEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Contact;
import quarerio.model.Session;
import quarerio.service.Back;
import quarerio.ui.adapter.MeetingDeviceAdapter;
import quarerio.ui.dialog.Y2wDialog;
import quarerio.ui.widget.MyGridView;

/**
 * 设备列表
 */
public class MeetingDeviceActivity extends Activity {

	private MyGridView lv_devices;
	private MeetingDeviceAdapter meetingDeviceAdapter;
	private ProgressDialog pd;
	private String sessionId;
	/**
	 * Backing list handed to the adapter through setListViewdate and indexed by grid position in
	 * the click listeners. It is changed only in updateHandler branches and onActivityResult, both
	 * on the main thread; the loader thread builds a separate list.
	 */
	private List<SortModel> sortModels = new ArrayList<SortModel>();
	/**
	 * Read from the intent in onCreate and used in initUi, so it must be set before initUi runs.
	 * When false, long-press delete/rename is not installed and the welcome and extra layout
	 * sections are hidden.
	 */
	private boolean ismain = false;
	private AlertDialog deviceConnectDialog;
	/**
	 * Optional IM payload from the intent. It is forwarded to the chosen device after a successful
	 * connect or a confirmed cast; when empty, nothing is forwarded.
	 */
	private String actionMessage;
	/**
	 * Current list-loading thread; a new one is started in onResume and after a scanned device is
	 * created.
	 */
	private AcyContactdate acyContactdate;
	/**
	 * Captured once when the activity object is built and used to tell whether this user is a
	 * device's connector.
	 */
	private CurrentUser currentUser = Users.getInstance().getCurrentUser();
	/**
	 * Wraps updateHandler; registered in onCreate and unregistered in finish.
	 */
	private CallBackUpdate callBackUpdate;
	private Context context;
	private ImageView welComeTv ;

	@SuppressLint("HandlerLeak")
	Handler updateHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Replaces rather than appends, so a rerun of AcyContactdate after resume or scan
				// does not duplicate entries.
				sortModels.clear();
				List<SortModel> tmpSourceDataList = (List<SortModel>) msg.obj;
				sortModels.addAll(tmpSourceDataList);
				meetingDeviceAdapter.setListViewdate(sortModels);
				meetingDeviceAdapter.updateListView();
				// Every loaded entry starts at status "3"; ten seconds later, branch 1 turns any
				// entry still at "3" to offline.
				updateHandler.sendEmptyMessageDelayed(1, 10000);
				if (sortModels != null && sortModels.size() > 0) {
					findViewById(R.id.ll_all_view).setVisibility(View.VISIBLE);
					findViewById(R.id.nolist).setVisibility(View.GONE);
				} else {
					findViewById(R.id.nolist).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_all_view).setVisibility(View.GONE);
				}
				// With the local list shown, pull contacts from the server and deliver them as
				// what=4, so the merge runs on the main thread against the populated list. Sync
				// errors are ignored and the local list stays as it is.
				Users.getInstance().getCurrentUser().getContacts().getRemote()
						.sync(new Back.Result<List<Contact>>() {
							@Override
							public void onSuccess(List<Contact> contacts) {
								Message msg = new Message();
								msg.obj = contacts;
								msg.what = 4;
								updateHandler.sendMessage(msg);
							}

							@Override
							public void onError(int Code, String error) {
							}
						});

			} else if (msg.what == 1) {
				if (sortModels != null && sortModels.size() > 0) {
					for (int i = 0; i < sortModels.size(); i++) {
						// Only entries still scanning are downgraded. For example, a device that
						// answered state "0" within the ten seconds keeps its standby label.
						if (sortModels.get(i).getStatus().equals("3")) {
							sortModels.get(i).setExtend("离线");
							sortModels.get(i).setStatus("2");
						}
					}
					meetingDeviceAdapter.updateListView();
				}

			} else if (msg.what == 2) {
				// Connect timeout scheduled by getdeviceconnect. If the progress dialog is still
				// up after ten seconds, no connectcallback has dismissed it; the warning toast is
				// shown only if that device is also marked offline.
				if (pd != null && pd.isShowing()) {
					if (sortModels != null && sortModels.size() > 0) {
						for (int i = 0; i < sortModels.size(); i++) {
							String otherId = (String) msg.obj;
							if (sortModels.get(i).getUserId().equals(otherId)) {
								if (sortModels.get(i).getStatus().equals("2")) {
									ToastUtil.ToastMessage(MeetingDeviceActivity.this,
											"未检测到设备,请确认设备是否连上");
								}
								break;
							}
						}
					}
				}
			} else if (msg.what == 3) {
				// Posted after a successful delete and sync; drops the first entry with that user
				// id and re-evaluates the empty view.
				String userid = (String) msg.obj;
				if (sortModels != null && sortModels.size() > 0) {
					for (int i = 0; i < sortModels.size(); i++) {
						if (sortModels.get(i).getUserId().equals(userid)) {
							sortModels.remove(sortModels.get(i));
							break;
						}
					}
					meetingDeviceAdapter.updateListView();
					if (sortModels != null && sortModels.size() > 0) {
						findViewById(R.id.ll_all_view).setVisibility(View.VISIBLE);
						findViewById(R.id.nolist).setVisibility(View.GONE);
					} else {
						findViewById(R.id.nolist).setVisibility(View.VISIBLE);
						findViewById(R.id.ll_all_view).setVisibility(View.GONE);
					}
				}

			} else if (msg.what == 4) {
				// Merges server contacts of type "device" that are not deleted and not already
				// listed.
				List<Contact> contacts = (List<Contact>) msg.obj;
				if (contacts != null && contacts.size() > 0) {
					List<Contact> tmpContacts = new ArrayList<>();
					for (int i = 0; i < contacts.size(); i++) {
						if (contacts.get(i).getEntity().getContactExtendEntity().getType()
								.equals("device")) {
							boolean find = false;
							for (int j = 0; j < sortModels.size(); j++) {
								// Matching here is by contact id, not user id.
								if (contacts.get(i).getEntity().getId()
										.equals(sortModels.get(j).getId())) {
									find = true;
									break;
								}
							}
							if (!find && !contacts.get(i).getEntity().isDelete()) {
								tmpContacts.add(contacts.get(i));
							}

						}
					}
					if (tmpContacts.size() > 0) {
						for (int i = 0; i < tmpContacts.size(); i++) {

							Contact data = tmpContacts.get(i);
							SortModel sm = new SortModel();
							sm.setId(data.getEntity().getId());
							sm.setUserId(data.getEntity().getUserId());
							sm.setName(data.getEntity().getName());
							sm.setPinyin(data.getEntity().getName());
							sm.setEmail(data.getEntity().getEmail());
							sm.setAvatarUrl(data.getEntity().getAvatarUrl());
							sm.setStatus("3");
							sm.setExtend("扫描中");
							sm.setRole(data.getEntity().getRole());
							// Inserted at index 0, so devices found remotely appear first. Each
							// one gets its own status query, and the ten-second offline timeout
							// below covers them.
							sortModels.add(0, sm);
							getdevicestatu(data.getEntity().getUserId());

						}
						meetingDeviceAdapter.setListViewdate(sortModels);
						meetingDeviceAdapter.updateListView();
						updateHandler.sendEmptyMessageDelayed(1, 10000);
						if (sortModels != null && sortModels.size() > 0) {
							findViewById(R.id.ll_all_view).setVisibility(View.VISIBLE);
							findViewById(R.id.nolist).setVisibility(View.GONE);
						} else {
							findViewById(R.id.nolist).setVisibility(View.VISIBLE);
							findViewById(R.id.ll_all_view).setVisibility(View.GONE);
						}
					}
				}
			} else if (msg.what == 5) {
				// Sent after the change-TV choice has issued a close command. It marks the device
				// standby locally without waiting for the device to answer.
				String deviceId = (String) msg.obj;
				if (!StringUtil.isEmpty(deviceId)) {
					if (sortModels != null && sortModels.size() > 0) {
						for (int i = 0; i < sortModels.size(); i++) {
							if (sortModels.get(i).getUserId().equals(deviceId)) {
								sortModels.get(i).setStatus("0");
								sortModels.get(i).setExtend("待机");
								meetingDeviceAdapter.updateListView();
								break;
							}

						}
					}
				}
			} else if (msg.what == 10) {
				// Device reply carried as JSON. The action field separates status answers
				// (isbusycallback) from connect results (connectcallback); any other action is
				// ignored.
				Json deviceMsg = (Json) msg.obj;
				String action = deviceMsg.getStr("action");
				if (!StringUtil.isEmpty(action)) {
					if (action.equals("isbusycallback")) {
						String from = deviceMsg.getStr("from");
						String state = deviceMsg.getStr("state");
						if (sortModels != null && sortModels.size() > 0) {
							for (int i = 0; i < sortModels.size(); i++) {
								if (sortModels.get(i).getUserId().equals(from)) {
									// The state string is stored as is. Only "0" and "1" update
									// the label, so any other value keeps the previous text, such
									// as the scanning label.
									sortModels.get(i).setStatus(state);
									if (state.equals("0")) {
										sortModels.get(i).setExtend("待机");
									} else if (state.equals("1")) {
										String userID = deviceMsg.getStr("connector");
										sortModels.get(i).setConnector(userID);
										// This user already holds the device, so the
										// cast-or-change prompt opens straight away.
										if (currentUser.getEntity().getId().equals(userID)) {
											sortModels.get(i).setExtend(
													currentUser.getEntity().getName() + "连接中");
											isReconnectDialog(sortModels.get(i)
													.getUserId(), sortModels.get(i)
													.getName());
										} else {
											ContactEntity entity = currentUser
													.getContacts().getContact(userID)
													.getEntity();
											// Label is the connector's contact name followed by
											// the connecting suffix; if the contact has no entity,
											// only the suffix is shown.
											String context = "连接中";
											if (entity != null) {
												context = entity.getName() + context;
											}
											sortModels.get(i).setExtend(context);
										}
									}
									meetingDeviceAdapter.updateListView();
									break;
								}
							}
						}

					} else if (action.equals("connectcallback")) {
						String from = deviceMsg.getStr("from");
						String state = deviceMsg.getStr("state");
						// Connect accepted: close the progress dialog, tell the meeting screen and
						// AppData which device is active, forward actionMessage if present, then
						// finish.
						if (state.equals("0")) {
							try {
								if (pd != null)
									pd.dismiss();
							} catch (Exception e) {
							}
							MobclickAgent.onEvent(context, "connect_tv_success");
							if (AVCallMeetingActivity.avCallMeetingActivity != null)
								AVCallMeetingActivity.avCallMeetingActivity.setDevice(
										from);

							AppData.getInstance().setDeviceId(from);
							ToastUtil.ToastMessage(MeetingDeviceActivity.this, "连接成功");
							if (!StringUtil.isEmpty(actionMessage)) {
								// The payload goes over the p2p session with the device; lookup
								// and send results are ignored.
								Users.getInstance().getCurrentUser().getSessions()
										.getSessionByTargetId(from,
												EnumManage.SessionType.p2p.toString(), "",
												new Back.Result<Session>() {

													@Override
													public void onSuccess(
															Session session) {
														Users.getInstance()
																.getCurrentUser()
																.getImBridges()
																.avCallMessage(
																		session,
																		actionMessage,
																		new IMClient.SendCallback() {
																			@Override
																			public void onReturnCode(
																					int returnCode,
																					IMSession imSession,
																					String messageId) {
																			}
																		});
													}

													@Override
													public void onError(int errorCode,
															String error) {
													}
												});
							}

							// Leaving here also unregisters the devicelist callback through the
							// overridden finish.
							finish();

						} else if (state.equals("1")) {
							try {
								if (pd != null)
									pd.dismiss();
							} catch (Exception e) {
							}
							String userID = deviceMsg.getStr("connector");
							// Device reports it is already connected to this user. The meeting
							// screen closes its previous device, if it had one, and switches to
							// this one without a prompt.
							if (!StringUtil.isEmpty(userID)
									&& userID.equals(Users.getInstance()
											.getCurrentUser().getEntity().getId())) {

								if (AVCallMeetingActivity.avCallMeetingActivity != null) {
									String olddevice = AVCallMeetingActivity.avCallMeetingActivity
											.getDevice();
									if (!StringUtil.isEmpty(olddevice))
										AVCallMeetingActivity.avCallMeetingActivity
												.getMeetingClose(olddevice);
									AVCallMeetingActivity.avCallMeetingActivity
											.setDevice(from);
								}
								finish();

							} else {
								// Held by someone else: update every matching entry with that
								// connector and the connecting label.
								ToastUtil.ToastMessage(MeetingDeviceActivity.this,
										"其他用户连接中");
								if (sortModels != null && sortModels.size() > 0) {
									for (int i = 0; i < sortModels.size(); i++) {
										if (sortModels.get(i).getUserId()
												.equals(from)) {
											sortModels.get(i).setConnector(userID);
											ContactEntity entity = currentUser
													.getContacts().getContact(userID)
													.getEntity();
											String context = "连接中";
											if (entity != null) {
												context = entity.getName() + context;
											}
											sortModels.get(i).setStatus(state);
											sortModels.get(i).setExtend(context);
											meetingDeviceAdapter.updateListView();
										}
									}
								}
							}

						}
					}
				}
			} else if (msg.what == 11) {
				// Posted after a rename so the adapter redraws the changed name.
				meetingDeviceAdapter.updateListView();
			} else if (msg.what == 12) {
				String userid = (String) msg.obj;
				// Posted after a QR scan created a device session; starts the normal connect flow
				// to that device's user id.
				getdeviceconnect(userid);
			}
		}
	};

	/**
	 * Binds the grid and its listeners, then creates the progress dialog. The listeners only use
	 * pd when a user acts, after initUi has finished.
	 */
	private void initUi() {
		lv_devices = (MyGridView) findViewById(com.y2w.uikit.R.id.gridview);
		meetingDeviceAdapter = new MeetingDeviceAdapter(this);
		lv_devices.setAdapter(meetingDeviceAdapter);
		welComeTv = (ImageView) findViewById(R.id.welcome_tv);
		if(ismain){
			// Long-press management is only available in main mode.
			lv_devices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Captured as final so the delete and rename callbacks use the tapped entry
					// even if the list changes later.
					final SortModel sortModel = sortModels.get(position);
					Y2wDialog dialog = new Y2wDialog(MeetingDeviceActivity.this);
					dialog.addOption("删除");
					dialog.addOption("修改备注");
					dialog.show();
					pd.setMessage("正在删除...");
					dialog.setOnOptionClickListener(new Y2wDialog.onOptionClickListener() {
						
						@Override
						public void onOptionClick(String option, int id) {
							if(option.equals("删除")){
								MobclickAgent.onEvent(context, "btn_device_delete");
								pd.show();
								// Delete on the server, then re-sync contacts. The entry is
								// removed from the grid, via what=3, only after the sync succeeds;
								// if the sync fails, the dialog closes and the entry stays.
								Users.getInstance().getCurrentUser().getContacts().getRemote().contactDelete(sortModel.getId(),sortModel.getUserId(), new Back.Callback() {
									
									@Override
									public void onSuccess() {
										Users.getInstance().getCurrentUser().getContacts().getRemote().sync(new Back.Result<List<Contact>>(){

											@Override
											public void onSuccess(List<Contact> result) {
												ToastUtil.ToastMessage(MeetingDeviceActivity.this, "删除成功");
												pd.dismiss();
												Message msg = new Message();
												msg.what = 3;
												msg.obj = sortModel.getUserId();
												updateHandler.sendMessage(msg);
											}

											@Override
											public void onError(int code, String error) {
												pd.dismiss();
											}
										});
									}
									
									@Override
									public void onError(int errorCode, String error) {
										pd.dismiss();
										ToastUtil.ToastMessage(MeetingDeviceActivity.this, "删除失败");
									}
								});
								
							}else if(option.equals("修改备注")){
								MobclickAgent.onEvent(context, "btn_device_rename");
								// Opens the rename editor with request code 102; the new name is
								// applied in onActivityResult.
								Intent intent = new Intent(MeetingDeviceActivity.this,PersonalInfoModifyActivity.class);
								Bundle bundle =new Bundle();
								bundle.putInt("flag", 103);
								bundle.putString("modifytext", sortModel.getName());
								bundle.putString("userid", sortModel.getUserId());
								intent.putExtras(bundle);
								startActivityForResult(intent, 102);
							}
							
						}
					});
					
					return true;
				}
				
			});
		}
		lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tap action by status: "0" connects, "1" prompts only if this user is the
				// connector, "2" reports offline, and anything else (scanning) asks the user to
				// wait.
				String status = sortModels.get(position).getStatus();
				if (status.equals("0")) {
					getdeviceconnect(sortModels.get(position).getUserId());
				} else if (status.equals("1")) {
					String connector = sortModels.get(position).getConnector();
					final String deviceID = sortModels.get(position).getUserId();
					if (currentUser.getEntity().getId().equals(connector)) {
						isReconnectDialog(deviceID, sortModels.get(position).getName());
					} else {
						ToastUtil.ToastMessage(MeetingDeviceActivity.this,
								"其他设备正在连接中..");
					}

				} else if (status.equals("2")) {
					ToastUtil.ToastMessage(MeetingDeviceActivity.this,
							"未检出到设备连接，请检查设备是否连接");
				} else {
					ToastUtil.ToastMessage(MeetingDeviceActivity.this,
							"正在获取设备连接状态..");
				}

			}
		});

		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(true);

	}

	/**
	 * Prompt for a device this user already holds: keep casting to it, or release it so another TV
	 * can be chosen.
	 */
	private void isReconnectDialog(final String deviceID, String deciveName) {
		deviceConnectDialog = new AlertDialog.Builder(this).setMessage("投屏到" + deciveName)
				.setNegativeButton("更换TV", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the active device first. It then sends a ChannelClose stamped
						// with the session's message timestamp, and posts what=5 to show standby;
						// that post happens only if the session lookup succeeds.
						AppData.getInstance().setDeviceId("");
						Users.getInstance()
								.getCurrentUser()
								.getSessions()
								.getSessionByTargetId(deviceID,
										EnumManage.SessionType.p2p.toString(), "",
										new Back.Result<Session>() {

											@Override
											public void onSuccess(Session session) {
												String message = CmdBuilder
														.ChannelClose("", session
																.getMessages()
																.getTimeStamp());
												Users.getInstance()
														.getCurrentUser()
														.getImBridges()
														.avCallMessage(
																session,
																message,
																new IMClient.SendCallback() {

																	@Override
																	public void onReturnCode(
																			int returnCode,
																			IMSession imSession,
																			String messageId) {
																	}
																});
												Message msg = new Message();
												msg.what = 5;
												msg.obj = deviceID;
												updateHandler.sendMessage(msg);

											}

											@Override
											public void onError(int errorCode,
													String error) {
											}
										});

						// 切换设备.
					}
				}).setPositiveButton("确认投屏", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 确认投屏
						if (AVCallMeetingActivity.avCallMeetingActivity != null) {
							AVCallMeetingActivity.avCallMeetingActivity
									.setDevice(deviceID);
						}

						AppData.getInstance().setDeviceId(deviceID);
						if (!StringUtil.isEmpty(actionMessage)) {
							Users.getInstance()
									.getCurrentUser()
									.getSessions()
									.getSessionByTargetId(deviceID,
											EnumManage.SessionType.p2p.toString(), "",
											new Back.Result<Session>() {

												@Override
												public void onSuccess(Session session) {
													Users.getInstance()
															.getCurrentUser()
															.getImBridges()
															.avCallMessage(
																	session,
																	actionMessage,
																	new IMClient.SendCallback() {
																		@Override
																		public void onReturnCode(
																				int returnCode,
																				IMSession imSession,
																				String messageId) {
																		}
																	});
												}

												@Override
												public void onError(int errorCode,
														String error) {
												}
											});
						}

						finish();

					}
				}).create();
		deviceConnectDialog.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		context = this;
		findViewById(R.id.ll_all_view).setVisibility(View.GONE);
		sessionId = getIntent().getStringExtra("sessionId");
		actionMessage = getIntent().getStringExtra("actionMessage");
		ismain = getIntent().getBooleanExtra("ismain", false);
		callBackUpdate = new CallBackUpdate(updateHandler);
		AppData.getInstance().getUpdateHashMap()
				.put(CallBackUpdate.updateType.devicelist.toString(), callBackUpdate);
		initUi();
		initActionBar();
		if (!ismain) {
			welComeTv.setVisibility(View.GONE);
			findViewById(R.id.lllout_1).setVisibility(View.GONE);
			findViewById(R.id.lllout_11).setVisibility(View.GONE);
			findViewById(R.id.lllout_2).setVisibility(View.GONE);
			findViewById(R.id.lllout_22).setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (acyContactdate != null && acyContactdate.isAlive()) {
			acyContactdate.interrupt();
			acyContactdate = null;
		}
		acyContactdate = new AcyContactdate();
		acyContactdate.start();
		MobclickAgent.onResume(this);
	}

	/**
	 * Fire-and-forget status query: find the p2p session with the device and send a ChannelStatu
	 * command stamped with that session's message timestamp. Failures are ignored, so the entry
	 * simply falls to offline through the what=1 timeout.
	 */
	private void getdevicestatu(String otherId) {
		Users.getInstance()
				.getCurrentUser()
				.getSessions()
				.getSessionByTargetId(otherId, EnumManage.SessionType.p2p.toString(), "",
						new Back.Result<Session>() {
							@Override
							public void onError(int errorCode, String error) {
							}

							@Override
							public void onSuccess(Session session) {
								String message = CmdBuilder.ChannelStatu(session
										.getMessages().getTimeStamp());
								Users.getInstance()
										.getCurrentUser()
										.getImBridges()
										.avCallMessage(session, message,
												new IMClient.SendCallback() {

													@Override
													public void onReturnCode(
															int returnCode,
															IMSession imSession,
															String messageId) {
													}
												});
							}
						});
	}

	/**
	 * Starts a connect: log, show progress, record an analytics event, then send ChannelConnect
	 * with this activity's sessionId over the device's p2p session. The ten-second what=2 timeout
	 * is scheduled only once the session is found; a lookup error closes the dialog and shows a
	 * failure toast.
	 */
	private void getdeviceconnect(final String otherId) {
		LogFileUtil.writeTxtFile("开始连接", "scan.txt");
		pd.setMessage(getString(R.string.connectting));
		pd.show();
		MobclickAgent.onEvent(context, "connect_tv");
		Users.getInstance()
				.getCurrentUser()
				.getSessions()
				.getSessionByTargetId(otherId, EnumManage.SessionType.p2p.toString(), "",
						new Back.Result<Session>() {

							@Override
							public void onSuccess(final Session session) {

								Message msgdelay = new Message();
								msgdelay.what = 2;
								msgdelay.obj = otherId;
								updateHandler.sendMessageDelayed(msgdelay, 10000);
								String message = CmdBuilder.ChannelConnect(sessionId,
										session.getMessages().getTimeStamp());
								Users.getInstance()
										.getCurrentUser()
										.getImBridges()
										.avCallMessage(session, message,
												new IMClient.SendCallback() {

													@Override
													public void onReturnCode(
															int returnCode,
															IMSession imSession,
															String messageId) {

													}
												});

							}

							@Override
							public void onError(int errorCode, String error) {
								MeetingDeviceActivity.this.pd.dismiss();
								ToastUtil.ToastMessage(MeetingDeviceActivity.this,
										"连接设备失败");
							}
						});
	}

	/**
	 * Worker that turns the locally cached device contacts into scanning-state entries, newest
	 * first. It posts them as what=0, then queries each device's status.
	 */
	class AcyContactdate extends Thread {
		@Override
		public void run() {
			super.run();
			List<SortModel> tmpSourceDataList = new ArrayList<SortModel>();
			List<Contact> contacts = Users.getInstance().getCurrentUser().getContacts()
					.getDevices();

			// Lists of zero or one need no sorting.
			if (contacts != null && contacts.size() > 1) {
				Collections.sort(contacts, new Comparator<Contact>() {
					@Override
					public int compare(Contact lhs, Contact rhs) {
						// Descending by updatedAt: if lhs is newer, rhs.compareTo(lhs) is
						// negative, so lhs sorts first.
						return rhs.getEntity().getUpdatedAt()
								.compareTo(lhs.getEntity().getUpdatedAt());
					}
				});
			}
			for (Contact data : contacts) {
				SortModel sm = new SortModel();
				sm.setId(data.getEntity().getId());
				sm.setUserId(data.getEntity().getUserId());
				sm.setName(data.getEntity().getName());
				sm.setPinyin(data.getEntity().getName());
				sm.setEmail(data.getEntity().getEmail());
				sm.setAvatarUrl(data.getEntity().getAvatarUrl());
				sm.setStatus("3");
				sm.setExtend("扫描中");
				sm.setRole(data.getEntity().getRole());
				tmpSourceDataList.add(sm);
			}

			Message msg = new Message();
			msg.what = 0;
			msg.obj = tmpSourceDataList;
			// Posted before the status queries go out, so message 0 is queued ahead of anything a
			// reply posts later and the entries exist when replies are matched.
			updateHandler.sendMessage(msg);
			if (tmpSourceDataList != null && tmpSourceDataList.size() > 0) {
				for (int i = 0; i < tmpSourceDataList.size(); i++) {
					SortModel model = tmpSourceDataList.get(i);
					getdevicestatu(model.getUserId());

				}
			}
		}

	}

	/**
	 * init左侧返回键.
	 */
	private void initActionBar() {
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(R.layout.actionbar_chat);
		TextView texttitle = (TextView) actionbar.getCustomView().findViewById(
				R.id.text_title);
		texttitle.setText(getResources().getString(R.string.meeting_device));
		ImageButton right_add = (ImageButton) actionbar.getCustomView().findViewById(
				R.id.right_add);
		right_add.setImageResource(R.drawable.device_scan);
		right_add.setVisibility(View.VISIBLE);
		right_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "btn_device_qrcode");
				if (AVCallMeetingActivity.avCallMeetingActivity != null)
					AVCallMeetingActivity.avCallMeetingActivity.controlvideo(false);
				Intent intent = new Intent(MeetingDeviceActivity.this,
						CaptureActivity.class);
				startActivityForResult(intent, 101);
			}
		});
		ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView()
				.findViewById(R.id.left_close);
		imageButtonclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Unregisters the devicelist callback on every exit path that calls finish, so later device
	 * replies are no longer sent to this handler.
	 */
	public void finish() {
		super.finish();
		AppData.getInstance().getUpdateHashMap().remove(CallBackUpdate.updateType.devicelist.toString());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also goes through the overridden finish, so the callback is unregistered.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 101) {
			if (AVCallMeetingActivity.avCallMeetingActivity != null)
				AVCallMeetingActivity.avCallMeetingActivity.controlvideo(true);
		}
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			String result = data.getStringExtra("msg");
			MobclickAgent.onEvent(context, "result_scan_tv");
			if (!StringUtil.isEmpty(result)) {
				// An empty scan result skips device creation and only shows a toast.
				DeviceConnect.DeviceCreate(this, result, new Back.Result<Session>() {
					@Override
					public void onSuccess(Session s) {
						if (acyContactdate != null && acyContactdate.isAlive()) {
							acyContactdate.interrupt();
							acyContactdate = null;
						}
						acyContactdate = new AcyContactdate();
						acyContactdate.start();
						Message msg = new Message();
						msg.what = 12;
						msg.obj = s.getEntity().getOtherSideId();
						updateHandler.sendMessage(msg);
					}

					@Override
					public void onError(int code, String error) {
						ToastUtil.ToastMessage(MeetingDeviceActivity.this, "设备创建失败");
					}
				});
			} else {
				ToastUtil.ToastMessage(MeetingDeviceActivity.this, "扫描失败");
			}
		}else if(requestCode == 102 && resultCode == Activity.RESULT_OK && data!=null){
			// Rename result from request 102: change the name locally on the first entry with a
			// matching user id, then refresh through what=11 rather than reloading.
			String devicename = data.getExtras().getString("contactname");
			String userId = data.getExtras().getString("userId");
			if(sortModels != null && sortModels.size()> 0){
				for(int i=0;i< sortModels.size();i++){
					if(sortModels.get(i).getUserId().equals(userId)){
						sortModels.get(i).setName(devicename);
						break;
					}
				}
			}
			updateHandler.sendEmptyMessage(11);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the analytics resume call in onResume.
		MobclickAgent.onPause(this);
	}
}
