/*
 * Opens a document file handed in by a view intent and shows its pages as images in a swipeable
 * pager, with an option to mirror the current page to a paired device. onCreate runs getExtras
 * (login check plus path resolution), labels the file type, then syncs the user's remote file list
 * before calling shareFiles. shareFiles hashes the file and either reuses a matching user file
 * record or uploads the file and registers a new one. Both paths post what=1 to UiHandler, which
 * fetches the page count by MD5 and posts what=2 to build the pager. Page changes and the TV
 * button build gallery commands with getSendMessage.
 */
package quarerio.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.common.ImageHandler;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;
import com.galtavio.utils.LogFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.FileUtil;
import quarerio.common.UserInfo;
import quarerio.entities.GalleryEntity;
import quarerio.entities.PdfFileEntity;
import quarerio.entities.Showgallery;
import quarerio.entities.UserFileEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.PdfFiles;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.messages.MessageFileReturn;
import quarerio.service.Back;
import quarerio.service.FileSrv;
import quarerio.ui.adapter.MessageFragementPagerAdapter;
import quarerio.ui.fragment.MoreImageBrowseFragment;
import quarerio.ui.widget.PhotoViewPager;

public class OpenDocFileActivity extends FragmentActivity
{
	private Context context;
	private Activity activity;
	private String filePath;
	private String fileName;
	/**
	 * Type tag sent to the device in each gallery entry: "excel", "ppt" or "word", and the empty
	 * string for PDF files; it stays null when the extension matches none of these.
	 */
	private String fileType;
	/**
	 * Set only inside UiHandler's what=1 branch from the user file record, so share and gallery
	 * commands can use it only after the record has been found or created.
	 */
	private String fileMd5;
	private ProgressBar progressBar;

	private PhotoViewPager vp_pager;
	private TextView tv_index;
	private ImageButton right_share;
	private ImageButton right_connect_tv;
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	/**
	 * Page image URLs, filled once when the PDF entity arrives; its size is the page total shown
	 * in the index label and used to clamp the TV position.
	 */
	private List<String> imgurls;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws when
		// the content is already set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_opendocfile);

		context = this;
		activity = this;

		// The document area stays hidden and the loading area shown until UiHandler receives the
		// PDF entity.
		this.findViewById(R.id.rela_context).setVisibility(View.GONE);
		this.findViewById(R.id.rl_av_base).setVisibility(View.VISIBLE);

		// getExtras returns false after it has already called finish, so none of the views below
		// are wired in that case.
		if (getExtras())
		{
			// The display name is the last path segment; for "/sdcard/a/report.xlsx" the name is
			// "report.xlsx" and the extension check selects the excel branch.
			String[] tmp = filePath.split("/");
			String fileFullName = tmp[tmp.length - 1];
			String extensionName = StringUtil.getFileExtensionName(fileFullName);
			TextView file_name = (TextView) this.findViewById(R.id.file_name);
			TextView file_type = (TextView) this.findViewById(R.id.file_type);
			file_name.setText(fileFullName);
			fileName = fileFullName;
			if (!StringUtil.isEmpty(extensionName))
			{
				if (StringUtil.isPdfFileWithSuffixName(extensionName))
				{
					file_type.setText("pdf");
					fileType = "";
				}
				else if (StringUtil.isXlsFileWithSuffixName(extensionName))
				{
					fileType = "excel";
					file_type.setText("X");
				}
				else if (StringUtil.isPPTFileWithSuffixName(extensionName))
				{
					fileType = "ppt";
					file_type.setText("P");
				}
				else if (StringUtil.isDocFileWithSuffixName(extensionName))
				{
					fileType = "word";
					file_type.setText("W");
				}
			}

			ImageButton left_close = (ImageButton) findViewById(R.id.left_close);
			left_close.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					// Marks the screen closed so a late upload response in shareFiles is ignored
					// instead of registering a file.
					isClose = true;
					finish();
				}
			});

			progressBar = (ProgressBar) findViewById(R.id.rogressbar);

			// shareFiles runs only after the remote file list has synced, so the MD5 lookup in it
			// sees files uploaded earlier; on a sync error no page is ever loaded.
			Users.getInstance().getCurrentUser().getUserFiles().getRemote().sync(new Back.Callback()
			{
				@Override
				public void onSuccess()
				{
					shareFiles();
				}

				@Override
				public void onError(int code, String error)
				{
					ToastUtil.ToastMessage(context, error);
				}

			});
			vp_pager = (PhotoViewPager) findViewById(R.id.vp_image_viewPager);
			tv_index = (TextView) findViewById(R.id.tv_image_index);

			try
			{
				vp_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
				{
					@Override
					public void onPageScrollStateChanged(int state)
					{

					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
					{

					}

					@Override
					public void onPageSelected(int index)
					{
						// The index label is 1-based: selecting page index 4 of 10 shows "5/10".
						tv_index.setText(index + 1 + "/" + imgurls.size());
						sendMessageTv(index);
					}

				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			right_share = (ImageButton) findViewById(R.id.right_share);
			right_share.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Builds the URL of the first page image (index 0) for the current MD5.
					String imgurl = "https://doc2pi.galtavio.com/v1/documents/" + fileMd5 + "/images/"
							+ 0;
					ImageHandler.getAvatarLarge(imgurl);
				}
			});

			right_connect_tv = (ImageButton) findViewById(R.id.right_connect_tv);

			// Both header buttons stay hidden until the pages are built, which also means imgurls
			// is set before the TV button can be pressed.
			right_share.setVisibility(View.GONE);
			right_connect_tv.setVisibility(View.GONE);

			right_connect_tv.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// A non-empty stored device ID means a device is connected, so the button
					// offers to disconnect; otherwise it opens device selection.
					if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId()))
					{
						// 弹窗，提示是否断开
						while (activity.getParent() != null)
						{
							activity = activity.getParent();
						}
						// The dialog is built on the top parent activity found by walking
						// getParent; any failure while showing it is written to a log file rather
						// than thrown.
						try
						{
							AlertDialog alertdialog = new AlertDialog.Builder(activity).setMessage("是否断开tv连接？")
									.setPositiveButton("断开", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											// 点击事件
											String deviceId = AppData.getInstance().getDeviceId();
											// Clearing the device ID first makes later page
											// changes stop sending commands, since sendMessageTv
											// checks the same value.
											AppData.getInstance().setDeviceId("");
											right_connect_tv.setImageResource(R.drawable.main_tv);
											Users.getInstance()
													.getCurrentUser()
													.getSessions()
													.getSessionByTargetId(deviceId,
															EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>()
															{

																@Override
																public void onSuccess(Session session)
																{

																	// The close command is sent over the peer-to-peer
																	// session with the device; the send result is not
																	// checked.
																	String message = CmdBuilder.ChannelClose("",
																			session.getMessages().getTimeStamp());
																	Users.getInstance().getCurrentUser().getImBridges()
																			.avCallMessage(session, message, new IMClient.SendCallback()
																			{

																				@Override
																				public void onReturnCode(int returncode,
																											IMSession session, String idOrMessage)
																				{

																				}

																			});
																}

																@Override
																public void onError(int errorCode, String error)
																{

																}
															});
										}
									})
									.setNegativeButton("取消", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{

										}
									}).create();
							alertdialog.show();
						}
						catch (Exception e)
						{
							LogFileUtil.writeTxtFile(e.getMessage(), "text.txt");
						}
					}
					else
					{
						MobclickAgent.onEvent(context, "btn_index_tv");
						// The pager position is clamped to the last page before the command is
						// built, so it never points past imgurls.
						int pos = vp_pager.getCurrentItem();
						if (imgurls.size() <= pos)
						{
							pos = imgurls.size() - 1;
						}
						String message = getSendMessage(pos);

						// The gallery command for the current page is passed to the device screen
						// as the "actionMessage" extra.
						Intent intentDevice = new Intent(context, MeetingDeviceActivity.class);
						intentDevice.putExtra("actionMessage", message);
						startActivity(intentDevice);
					}

				}
			});
		}
	}

	/**
	 * Read only by the upload response callback in shareFiles.
	 */
	private boolean isClose = false;
	private CurrentUser currentUser = Users.getInstance().getCurrentUser();
	/**
	 * Given to the IM bridge when getExtras reconnects a stored account; its what=3 branch does
	 * nothing.
	 */
	Handler mqttHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 3)
			{

			}
		}
	};

	/**
	 * Returns true only when a user is available and the intent is ACTION_VIEW with a non-null
	 * MIME type and data URI resolving to a path; every false return has already shown a toast and
	 * called finish.
	 */
	private boolean getExtras()
	{
		boolean hasFiles = false;
		// 判断是否登陆
		String account = Users.getInstance().getCurrentUser().getEntity().getAccount();
		// With no active account, saved credentials are used to rebuild the current user and
		// connect the IM bridge; without them the screen closes.
		if (StringUtil.isEmpty(account))
		{
			if (StringUtil.isEmpty(UserInfo.getAccount())
					|| StringUtil.isEmpty(UserInfo.getPassWord()))
			{
				ToastUtil.ToastMessage(context, "您的账号未登录,请先登录");
				finish();
				return hasFiles;
			}
			else
			{
				Users.getInstance().getCurrentUser().initCurrentUser();
				Users.getInstance().createCurrentUser(UserInfo.getCurrentInfo());
				// The cached currentUser field is refreshed because createCurrentUser replaces the
				// instance read at field initialisation.
				currentUser = Users.getInstance().getCurrentUser();
				currentUser.getImBridges().setKickGroup("f");
				currentUser.getImBridges().setHandler(mqttHandler);
				currentUser.getImBridges().connect();
			}
		}

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_VIEW.equals(action) && type != null)
		{
			Uri fileUri = intent.getData();
			if (fileUri == null)
			{
				ToastUtil.ToastMessage(context, "不支持该类型文件");
				finish();
				return hasFiles;
			}
			if (!handleSendFile(fileUri))
			{
				return hasFiles;
			}
		}
		else
		{
			ToastUtil.ToastMessage(context, "不支持该类型文件");
			finish();
			return hasFiles;
		}

		return true;
	}

	/**
	 * Sets filePath from the URI; returns false, after a toast and finish, when the path stays
	 * empty.
	 */
	private boolean handleSendFile(Uri fileUri)
	{
		boolean hasGot = true;
		if (fileUri != null)
		{
			try
			{
				// Any exception while resolving the URI is swallowed, leaving filePath null so the
				// empty check below rejects it.
				filePath = FileUtil.getPhotoPathFromContentUri(context, fileUri);
			}
			catch (Exception e)
			{
			}
		}

		if (StringUtil.isEmpty(filePath))
		{
			ToastUtil.ToastMessage(context, "打开文件为空");
			finish();
			hasGot = false;
		}

		return hasGot;
	}

	/**
	 * Network callbacks post here so the views are changed on the thread that created this
	 * handler; what=1 carries a user file record and what=2 carries the PDF entity.
	 */
	Handler UiHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 1)
			{
				UserFileEntity userFileEntity = (UserFileEntity) msg.obj;
				// The record's MD5 becomes the document key for page URLs and gallery commands.
				fileMd5 = userFileEntity.getMd5();
				PdfFiles.getInstance().getPdfFileBymd5(fileMd5, new Back.Result<PdfFileEntity>()
				{

					@Override
					public void onSuccess(PdfFileEntity data)
					{
						Message msg = new Message();
						msg.what = 2;
						msg.obj = data;
						UiHandler.sendMessage(msg);
					}

					@Override
					public void onError(int code, String error)
					{
						ToastUtil.ToastMessage(context, error);
					}
				});
			}
			else if (msg.what == 2)
			{
				PdfFileEntity entity = (PdfFileEntity) msg.obj;
				// A null entity leaves the loading area in place with no message.
				if (entity != null)
				{
					OpenDocFileActivity.this.findViewById(R.id.rela_context).setVisibility(
							View.VISIBLE);
					OpenDocFileActivity.this.findViewById(R.id.rl_av_base).setVisibility(View.GONE);
					OpenDocFileActivity.this.right_share.setVisibility(View.VISIBLE);
					OpenDocFileActivity.this.right_connect_tv.setVisibility(View.VISIBLE);
					// URLs are built only once; for a page count of 3 they end in "/images/0",
					// "/images/1" and "/images/2".
					if (imgurls == null || imgurls.size() == 0)
					{
						imgurls = new ArrayList<String>();
						for (int i = 0; i < entity.getPageCount(); i++)
						{
							imgurls.add("https://doc2pi.galtavio.com/v1/documents/" + fileMd5
									+ "/images/" + i);
						}
					}
					// One fragment per page URL, with rotation disabled, appended to fragmentList
					// in page order.
					for (String data : imgurls)
					{
						GalleryEntity galleryEntity = new GalleryEntity();
						galleryEntity.setUrl(data);
						MoreImageBrowseFragment fragment = (MoreImageBrowseFragment) MoreImageBrowseFragment
								.newInstance(OpenDocFileActivity.this, AppContext.getAppContext(),
										galleryEntity);
						fragment.setIsrotate(false);
						fragmentList.add(fragment);
					}

					vp_pager.setAdapter(new MessageFragementPagerAdapter(getSupportFragmentManager(), (ArrayList<Fragment>) fragmentList));
					vp_pager.setCurrentItem(0);
					tv_index.setText("1" + "/" + imgurls.size());
					// With more than three pages, up to three pages on each side of the current
					// one are kept alive; shorter documents keep the pager default.
					if (fragmentList.size() > 3)
					{
						vp_pager.setOffscreenPageLimit(3);
					}
				}
			}
		}
	};

	/**
	 * 分享文件
	 */
	private void shareFiles()
	{
		// An empty path does nothing, and the loading area stays visible.
		if (!StringUtil.isEmpty(filePath))
		{
			String[] tmp = filePath.split("/");
			final String fileFullName = tmp[tmp.length - 1];
			// 文件扩展名
			final String extensionName = StringUtil.getFileExtensionName(fileFullName);
			final File file = new File(filePath);
			if (!file.exists())
			{
				ToastUtil.ToastMessage(context, "文件不存在");
				finish();
			}
			else
			{
				// This local MD5 hides the field of the same name; the field is set later from the
				// record in UiHandler.
				final String fileMd5 = StringUtil.getFileMD5(file);
				if (!StringUtil.isEmpty(fileMd5))
				{
					UserFileEntity userFileEntity = Users.getInstance().getCurrentUser().getUserFiles()
							.getUserFileByMd5(fileMd5);
					// A record with this MD5 means the file was uploaded before, so the upload is
					// skipped and the progress bar jumps to 99.
					if (userFileEntity != null)
					{
						progressBar.setProgress(99);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = userFileEntity;
						UiHandler.sendMessage(msg);
					}
					else
					{

						// The size is captured now because the callbacks below run later and store
						// it in the new record.
						final long filesize = file.length();
						FileSrv.getInstance().uploadMessagesFile(context,
								Users.getInstance().getCurrentUser().getToken(),
								"https://attachment.galtavio.com/v1/attachments", filePath);
						// The post for this path is fetched from AppData and executed after the
						// upload request has been set up by FileSrv.
						AsyncMultiPartPost post = AppData.getInstance().getPost(filePath);
						post.execute();
						post.setCallBack(new AsyncMultiPartPost.CallBack()
						{
							@Override
							public void update(Integer integer)
							{
								// Progress values of 100 and above are not shown, so the bar stops
								// short of full until the pages appear.
								if (integer < 100)
								{
									progressBar.setProgress(integer);
								}
							}
						});

						post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg()
						{

							@Override
							public void msg(String message)
							{
								if (!isClose)
								{
									MessageFileReturn fileReturn = MessageFileReturn.parse(new Json(
											message));
									// A response without an ID counts as a failed upload and only
									// shows a retry toast.
									if (StringUtil.isEmpty(fileReturn.getId()))
									{
										ToastUtil.ToastMessage(context, "上传失败,请重试");
									}
									else
									{
										// The stored URL is the attachment base plus a path made
										// from the returned ID and MD5.
										String netPath = "https://attachment.galtavio.com/v1/"
												+ MessageFileReturn.getMD5FileUrl(
														fileReturn.getId(), fileReturn.getMd5());
										UserFileEntity userFileEntity = new UserFileEntity();
										userFileEntity.setType("file");
										userFileEntity.setName(fileFullName);
										userFileEntity.setUrl(netPath);
										userFileEntity.setParentId("");
										userFileEntity.setMd5(fileReturn.getMd5());
										userFileEntity.setKey("");
										userFileEntity.setWidth(0);
										userFileEntity.setHeight(0);
										userFileEntity.setSize(filesize);
										userFileEntity.setExtend("");
										userFileEntity.setExt(extensionName);
										Users.getInstance()
												.getCurrentUser()
												.getUserFiles()
												.getRemote()
												.addUserFile(
														userFileEntity,
														new Back.Result<UserFileEntity>()
														{

															@Override
															public void onSuccess(UserFileEntity data)
															{
																Message msg = new Message();
																msg.what = 1;
																msg.obj = data;
																// The new record is handed to UiHandler after a
																// two-second delay rather than at once.
																UiHandler.sendMessageDelayed(msg, 2000);
															}

															@Override
															public void onError(int code, String error)
															{
																ToastUtil.ToastMessage(context, error);
															}
														});
									}
								}
							}
						});
					}
				}
			}
		}
	}

	/*
	 * Action finish().
	 */
	@Override
	public void finish()
	{
		super.finish();
	}

	/**
	 * Sends the gallery command for the newly selected page over the device session, only while a
	 * device ID is stored; errors and send results are ignored.
	 */
	private void sendMessageTv(int postion)
	{
		if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId()))
		{
			final String message = getSendMessage(postion);
			Users.getInstance()
					.getCurrentUser()
					.getSessions()
					.getSessionByTargetId(AppData.getInstance().getDeviceId(),
							EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>()
							{

								@Override
								public void onSuccess(Session session)
								{
									Users.getInstance().getCurrentUser().getImBridges()
											.avCallMessage(session, message, new IMClient.SendCallback()
											{

												@Override
												public void onReturnCode(int returncode, IMSession session,
																			String idOrMessage)
												{

												}

											});
								}

								@Override
								public void onError(int errorCode, String error)
								{

								}
							});
		}
	}

	/**
	 * Builds a command naming the current page plus its neighbours: position 0 gives entries with
	 * indexes 0 and 1, position 3 gives 2, 3 and 4. The next index is added even on the last page,
	 * so a 5-page document at position 4 lists index 5.
	 */
	private String getSendMessage(int postion)
	{
		ArrayList<Showgallery> showgalleries = new ArrayList<Showgallery>();
		if (postion > 0)
		{
			Showgallery showgallery = new Showgallery();
			showgallery.setType(fileType);
			showgallery.setName(fileName);
			showgallery.setMd5(fileMd5);
			showgallery.setIndex("" + (postion - 1));
			showgalleries.add(showgallery);
		}
		Showgallery showgallery1 = new Showgallery();
		showgallery1.setType(fileType);
		showgallery1.setName(fileName);
		showgallery1.setMd5(fileMd5);
		showgallery1.setIndex("" + (postion));

		Showgallery showgallery2 = new Showgallery();
		showgallery2.setType(fileType);
		showgallery2.setName(fileName);
		showgallery2.setMd5(fileMd5);
		showgallery2.setIndex("" + (postion + 1));
		showgalleries.add(showgallery1);
		showgalleries.add(showgallery2);
		// The current position is passed separately from the entry list, so the receiver can tell
		// which entry is the page on view.
		String message = CmdBuilder.showgallery("" + postion, showgalleries);
		return message;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		// The TV icon is refreshed on every resume because the device may have been connected or
		// disconnected on another screen.
		if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId()))
		{
			right_connect_tv.setImageResource(R.drawable.device_icon_connect);
		}
		else
		{
			right_connect_tv.setImageResource(R.drawable.main_tv);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Analytics session tracking is paired with the onResume call above.
		MobclickAgent.onPause(this);
	}
}
