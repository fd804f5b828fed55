/*
 * Backs a list of file messages: each row shows a thumbnail or type badge for an image, file or
 * whiteboard message, and a tap on the row opens it. Data arrives through setFileMessages, which
 * stores the list and asks for a redraw. getView then parses each message's JSON content to pick
 * the title, extension and icon, and sets a click listener bound to that message. Taps go by
 * message type to an image browser, a whiteboard call screen, a document viewer reached after an
 * attachment info lookup, or a video or audio player; when a device id is stored, media is sent as
 * a command to that device instead. Relative attachment sources are made absolute against one base
 * URL, and only URLs on that base get the user's access token appended.
 */
package quarerio.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.common.ImageHandler;
import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.customcontrols.view.RoundProgressBar;
import com.y2w.uikit.utils.ImageUtil;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ThreadPool;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;

import java.util.ArrayList;
import java.util.List;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppData;
import quarerio.base.ClientFactory;
import quarerio.entities.GalleryEntity;
import quarerio.entities.MessageEntity;
import quarerio.entities.Showgallery;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.messages.MessageFileReturn;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;
import quarerio.ui.activity.AVCallMeetingActivity;
import quarerio.ui.activity.AudioActivity;
import quarerio.ui.activity.MoreImageBrowseActivity;
import quarerio.ui.activity.PdfBrowseActivity;
import quarerio.ui.activity.PlayerActivity;

public class MeetingFileAdapter extends BaseAdapter {

	/**
	 * User token read once in the constructor. Thumbnail loads and the background video thumbnail
	 * request use it, while the click handlers read the token afresh from the current user.
	 */
	private String fileToken;
	/**
	 * Row content height in pixels: screen width minus 20, divided by 3 with integer division. For
	 * example, 1080 px gives 1060/3 = 353. A result of zero leaves the height from the layout
	 * file.
	 */
	int viewHight;

	/**
	 * The context is kept for inflating rows, starting activities, dialogs and toasts, so it must
	 * be able to start activities.
	 */
	public MeetingFileAdapter(Context context){
		this.context = context;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int sw = dm.widthPixels;
		viewHight = (sw-10*2)/3;

		fileToken = Users.getInstance().getCurrentUser().getToken();
	}
	List<MessageEntity> fileMessages;
	/**
	 * Keeps the given list itself, not a copy, so later edits by the caller show on the next
	 * updateListView. A null list gives zero rows through getCount.
	 */
	public void setFileMessages(List<MessageEntity> fileEntities) {
		fileMessages = fileEntities;

		updateListView();
	}

	public void updateListView(){
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return fileMessages == null ? 0:fileMessages.size();
	}

	@Override
	public Object getItem(int position) {
		// Indexes fileMessages directly. The adapter view only asks for positions below getCount,
		// so a null list is not reached here.
		return fileMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	Context context;
	/**
	 * Per-row cache of child views, stored on the row with setTag so a recycled row skips
	 * findViewById.
	 */
	final static class ViewHolder {
		TextView itemTitleTextView;
		TextView  itemSignTextView;
		ImageView itemSignImageView;
		ImageView   itemChoiceImageView;
		ImageView item_BgImageView;
		RelativeLayout rl_loadinfo;
		RoundProgressBar rb_image;
		TextView text_error;
		RelativeLayout rela_context;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		ViewHolder viewHolder;
		final MessageEntity messageEntity = fileMessages.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.layout_item, null);

			viewHolder.itemTitleTextView = (TextView) view
					.findViewById(R.id.text_title);
			viewHolder.itemSignTextView = (TextView) view
					.findViewById(R.id.text_sign);
			viewHolder.itemSignImageView = (ImageView)view.findViewById(R.id.img_sign);
			viewHolder.itemChoiceImageView = (ImageView)view.findViewById(R.id.img_choice);
			viewHolder.item_BgImageView = (ImageView)view.findViewById(R.id.item_bg);
			viewHolder.rl_loadinfo = (RelativeLayout) view.findViewById(R.id.rl_loadinfo);
			viewHolder.rb_image = (RoundProgressBar) view.findViewById(R.id.rb_image);
			viewHolder.text_error = (TextView) view.findViewById(R.id.text_error);
			viewHolder.rela_context = (RelativeLayout) view.findViewById(R.id.rela_context);
			// The cast requires rela_context to sit inside a LinearLayout in layout_item. The
			// height is set only at inflation because recycled rows keep it.
			if(viewHight!=0) {
				LinearLayout.LayoutParams paramsRela_context = (LinearLayout.LayoutParams) viewHolder.rela_context.getLayoutParams();
				paramsRela_context.height = viewHight;
				viewHolder.rela_context.setLayoutParams(paramsRela_context);
			}

			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// A new listener is set on every bind, so a recycled row acts on the message it now shows,
		// captured as messageEntity.
		viewHolder.rela_context.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String messageType = messageEntity.getType();
				// Messages without a type do nothing on tap.
				if (StringUtil.isEmpty(messageType)) {
					return;
				}
				if (messageType.equals(MessageType.Image)) {

					GalleryEntity Current_GalleryEntity = new GalleryEntity();

					if (!StringUtil.isEmpty(messageType)) {
						Json json = new Json(messageEntity.getContent());

						Current_GalleryEntity.setId(messageEntity.getMid());
						String url = json.getStr("src");
						// A missing or relative src is prefixed with the attachment base. For
						// example, src x/y becomes the base followed by x/y, and an empty src
						// yields the bare base.
						if (StringUtil.isEmpty(url) || !url.startsWith("http")) {
							url = "https://attachment.galtavio.com/v1/" + url;
						}
						Current_GalleryEntity.setUrl(url);
						Current_GalleryEntity.setName(json.getStr("name"));


						if (messageType.equals(MessageType.Image)) {
							Current_GalleryEntity.setType(messageType);
						} else {
							Current_GalleryEntity.setType(StringUtil.getFileExtensionName(json.getStr("name")));
						}

						Current_GalleryEntity.setFileId(json.getStr("fileId"));
						Current_GalleryEntity.setSessionId(json.getStr("sessionId"));

						long fileLongSize = 0 ;


						// A size that is missing or not a number leaves fileLongSize at 0, because
						// the parse exception is swallowed.
						try {
							fileLongSize = Long.parseLong(json.getStr("size"));
						} catch (Exception e) {
						}

						Current_GalleryEntity.setSize(fileLongSize);

						Current_GalleryEntity.setOriginSessionId(json.getStr("originSessionId"));
					}

					// The browser receives the message id, the message's session and the single
					// entity built above.
					Intent intent = new Intent(context, MoreImageBrowseActivity.class);
					intent.putExtra("currentFileId", messageEntity.getMid());
					intent.putExtra("sessionId", messageEntity.getSessionId());
					intent.putExtra("galeryentity", Current_GalleryEntity);
					intent.putExtra("from", "chatmessage");
					context.startActivity(intent);
				}

				if (messageType.equals(MessageType.Whiteboard)) {
					Json jsonContext = new Json(messageEntity.getContent());

					String channelId = jsonContext.getStr("channelId");
					String whiteboardId = jsonContext.getStr("whiteboardId");
					String whiteboardUrl = jsonContext.getStr("whiteboardUrl");
					String whiteboardName = jsonContext.getStr("whiteboardName");
					// An empty whiteboard name falls back to a fixed default title.
					if (StringUtil.isEmpty(whiteboardName)) {
						whiteboardName = "新建的白板";
					}

					Intent intent = new Intent(context, AVCallMeetingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("channelName", whiteboardName);

					// A whiteboard with a URL is opened by that URL with an empty channelId.
					// Without a URL it is located by channelId and whiteboardId.
					if (StringUtil.isEmpty(whiteboardUrl)) {
						bundle.putString("channelId", channelId);
						bundle.putString("whiteboardId", whiteboardId);
					} else {
						bundle.putString("channelId", "");
						bundle.putString("whiteboardUrl", whiteboardUrl);
					}

					intent.putExtras(bundle);

					context.startActivity(intent);
				} else if (messageType.equals(MessageType.File)) {
					Json json = new Json(messageEntity.getContent());
					final String fileName = json.getStr("name");
					final String extensionName = StringUtil.getFileExtensionName(fileName);
					// Only PDF, PPT, DOC and XLS extensions go to the document viewer. That viewer
					// needs the stored file's md5, so an attachment info lookup comes first.
					if (!StringUtil.isEmpty(extensionName) && (StringUtil.isPdfFileWithSuffixName(extensionName)
							|| StringUtil.isPPTFileWithSuffixName(extensionName)
							|| StringUtil.isDocFileWithSuffixName(extensionName)
							|| StringUtil.isXlsFileWithSuffixName(extensionName))) {

						// Touching outside dismisses the dialog, and both lookup callbacks dismiss
						// it as well.
						final ProgressDialog pd = new ProgressDialog(context);
						pd.setCanceledOnTouchOutside(true);
						pd.setMessage(context.getString(R.string.loading));
						pd.show();

						Json jsonContent = new Json(messageEntity.getContent());

						// 文件数据
						final String imgurl = jsonContent.getStr("src");
						final String fileSize = jsonContent.getStr("fileSize");
						final String fileId = jsonContent.getStr("fileId");
						final String sessionId = jsonContent.getStr("sessionId");
						final String originSessionId = jsonContent.getStr("originSessionId");

						String imgId = null;

						if (!StringUtil.isEmpty(imgurl)) {
							// The attachment id is the first path segment after attachments/. For
							// example, a/attachments/abc/f.pdf splits into a/ and abc/f.pdf, and
							// the second part split on / gives abc. A src without that marker
							// leaves imgId null.
							String[] attachments = imgurl.split("attachments/");

							if (attachments.length > 1) {

								String[] contents = attachments[1].split("/");

								if (contents.length > 0) {
									imgId = contents[0];
								}
							}
						}

						// Without an id the lookup is skipped and a failure toast is shown.
						if (StringUtil.isEmpty(imgId)) {
							pd.dismiss();
							ToastUtil.ToastMessage(context, "打开失败");
							return;
						}

						ClientFactory.getInstance().getAttachmentInfo(Users.getInstance().getCurrentUser().getToken(), imgId, new Back.Result<MessageFileReturn>() {

							@Override
							public void onSuccess(MessageFileReturn messageFileReturn) {

								pd.dismiss();

								// The viewer URL is built from the returned id and md5, not from
								// the message src.
								String imgsrc = "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(messageFileReturn.getId(), messageFileReturn.getMd5());

								Intent intent = new Intent(context, PdfBrowseActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("fileMd5", messageFileReturn.getMd5());
								bundle.putString("fileName", messageFileReturn.getFileName());
								bundle.putString("fileType", extensionName);
								bundle.putString("fileSize", fileSize);
								bundle.putString("fileId", fileId);
								bundle.putString("sessionId", sessionId);
								bundle.putString("originSessionId", originSessionId);
								bundle.putString("url", imgsrc);
								// id is the message's own id, separate from the fileId read from
								// the content.
								bundle.putString("id", messageEntity.getId());
								intent.putExtras(bundle);

								context.startActivity(intent);
							}

							@Override
							public void onError(int code, String error) {
								pd.dismiss();
								ToastUtil.ToastMessage(context, error);
							}
						});

					} else if (!StringUtil.isEmpty(extensionName) && (StringUtil.isVideoWithSuffixName(extensionName))) {//视频文件
						String downuri = new Json(messageEntity.getContent()).getStr("src");
						if (StringUtil.isEmpty(downuri) || !downuri.startsWith("http")) {
							downuri = "https://attachment.galtavio.com/v1/" + downuri;
						}
						if (downuri.indexOf("file://") == -1 && isAttachmentUrl(downuri)) {
							if (downuri.indexOf("?") >= 0) {
								downuri += "&";
							} else {
								downuri += "?";
							}
							downuri += "access_token=" + Users.getInstance().getCurrentUser().getToken();
						}

						// A one-item showgallery command at index 0, carrying the video URL and
						// name, for the remote device.
						ArrayList<Showgallery> showgalleries = new ArrayList<Showgallery>();
						Showgallery showgallery = new Showgallery();
						showgallery.setType("video");
						showgallery.setName(fileName);
						showgallery.setIndex("0");
						showgallery.setUrl(downuri);
						showgalleries.add(showgallery);
						final String message = CmdBuilder.showgallery("0", showgalleries);

						// With a stored device id, the p2p session with that device is looked up
						// and the command is sent over it; otherwise the video plays locally in
						// PlayerActivity.
						if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId())) {
							Users.getInstance().getCurrentUser().getSessions()
									.getSessionByTargetId(AppData.getInstance().getDeviceId(), EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
										@Override
										public void onSuccess(Session session) {

											Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
												@Override
												public void onReturnCode(int i, IMSession iSession, String s) {

												}
											});

										}

										@Override
										public void onError(int errorCode, String errorMsg) {

										}
									});
							// The toast is shown as soon as the lookup starts and does not wait
							// for it; the lookup error and send callbacks have empty bodies.
							ToastUtil.ToastMessage(context, "已发送到tv");
						} else {
							Intent intent = new Intent(context, PlayerActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("videopath", downuri);
							bundle.putString("videoTitle", fileName);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					} else if (!StringUtil.isEmpty(extensionName) && (StringUtil.isAudioWithSuffixName(extensionName))) {//音频文件
						// Same URL and token handling as the video branch.
						String downuri = new Json(messageEntity.getContent()).getStr("src");
						if (StringUtil.isEmpty(downuri) || !downuri.startsWith("http")) {
							downuri = "https://attachment.galtavio.com/v1/" + downuri;
						}
						if (downuri.indexOf("file://") == -1 && isAttachmentUrl(downuri)) {
							if (downuri.indexOf("?") >= 0) {
								downuri += "&";
							} else {
								downuri += "?";
							}
							downuri += "access_token=" + Users.getInstance().getCurrentUser().getToken();
						}

						// Unlike the video branch, the audio command is built only when a device
						// id is set. Local playback goes to AudioActivity.
						if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId())) {
							ArrayList<Showgallery> showgalleries = new ArrayList<Showgallery>();
							Showgallery showgallery = new Showgallery();
							showgallery.setType("audio");
							showgallery.setName(fileName);
							showgallery.setIndex("0");
							showgallery.setUrl(downuri);
							showgalleries.add(showgallery);
							final String message = CmdBuilder.showgallery("0", showgalleries);

							Users.getInstance().getCurrentUser().getSessions()
									.getSessionByTargetId(AppData.getInstance().getDeviceId(), EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
										@Override
										public void onSuccess(Session session) {

											Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
												@Override
												public void onReturnCode(int i, IMSession iSession, String s) {

												}
											});

										}

										@Override
										public void onError(int errorCode, String errorMsg) {

										}
									});
							ToastUtil.ToastMessage(context, "已发送到tv");
						} else {
							Intent intent = new Intent(context, AudioActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("audiopath", downuri);
							bundle.putString("audioTitle", fileName);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					} else {
						// Any other extension, including none, only shows an unsupported-type
						// toast.
						ToastUtil.ToastMessage(context,  "暂不支持该类型文件打开");
					}
				}
			}
		});

		Json json = new Json(messageEntity.getContent());
		// Names the message the row now shows, so a late video thumbnail of another is dropped.
		viewHolder.item_BgImageView.setTag(messageEntity.getId());

		// These start empty, so a type with no branch below still renders through the
		// empty-extension path.
		String url = "";
		String fileName = "";
		String ext = "";
		String messageType = messageEntity.getType();
		if (!StringUtil.isEmpty(messageType)) {
			// Images get ext png so they take the image-thumbnail path. They set no fileName, so
			// their title is blank.
			if (messageType.equals(MessageType.Image)) {
				ext = "png";
				url = json.getStr("src");
				if (!url.startsWith("http")) {
					url = "https://attachment.galtavio.com/v1/" + url;
				}

			} else if (messageType.equals(MessageType.File)) {
				url = json.getStr("src");
				fileName = json.getStr("name");
				ext = StringUtil.getFileExtensionName(fileName);
				if (!url.startsWith("http")) {
					url = "https://attachment.galtavio.com/v1/" + url;
				}
			} else if (messageType.equals(MessageType.Whiteboard)) {
				// Whiteboards get ext wb and no url, and their title comes from whiteboardName.
				ext = "wb";
				fileName = json.getStr("whiteboardName");
			}
		}

		// Falls back to the text after the last dot, lowercased. For example, Notes.TXT gives txt,
		// and a name without a dot keeps ext empty.
		if ((ext == null || ext.equals("")) && fileName != null) {
			if (fileName.lastIndexOf(".") >= 0) {
				ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
			}
		}

		viewHolder.itemTitleTextView.setText(fileName);

		if (ext == null || ext.equals("")) {

			viewHolder.itemSignTextView.setVisibility(View.GONE);
			viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
			// The generic placeholder is loaded under the message id as the image key.
			ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_other);

		} else {
			// Every extension branch hides the sign image; only the video branch shows it again.
			viewHolder.itemSignImageView.setVisibility(View.GONE);
			if (StringUtil.isImageWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.GONE);
				viewHolder.itemTitleTextView.setVisibility(View.GONE);
				if (url.startsWith("http")) {
					ImagePool.getInstance(context).load(ImageHandler.getAvatarLarge(url), fileToken, viewHolder.item_BgImageView, R.drawable.img_default);
				} else {
					ImagePool.getInstance(context).load("file://" + url, fileToken, viewHolder.item_BgImageView, R.drawable.img_default);
				}
			} else if (StringUtil.isPdfFileWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignTextView.setText("PDF");
				// A resource id of 0 removes any background from the badge text.
				viewHolder.itemSignTextView.setBackgroundResource(0);
				// Document-like types show a short badge over a type-specific placeholder loaded
				// under the message id.
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_pdf);
			} else if (StringUtil.isPPTFileWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignTextView.setText("P");
				viewHolder.itemSignTextView.setBackgroundResource(0);
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_ppt);
			} else if (StringUtil.isDocFileWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignTextView.setText("W");
				viewHolder.itemSignTextView.setBackgroundResource(0);
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_doc);
			} else if (StringUtil.isXlsFileWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignTextView.setText("X");
				viewHolder.itemSignTextView.setBackgroundResource(0);
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_xls);
			} else if (StringUtil.isZIPFileWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				// ZIP, audio, APK, whiteboard and unknown types show the upper-cased extension as
				// the badge, for example ZIP or WB.
				viewHolder.itemSignTextView.setText(ext.toUpperCase());
				viewHolder.itemSignTextView.setBackgroundResource(0);
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_other);
			} else if (StringUtil.isTxtFileWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignTextView.setText("T");
				viewHolder.itemSignTextView.setBackgroundResource(0);
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_txt);
			} else if (StringUtil.isAudioWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignTextView.setText(ext.toUpperCase());
				viewHolder.itemSignTextView.setBackgroundResource(0);
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_audio);
			} else if (StringUtil.isVideoWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.GONE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignImageView.setVisibility(View.VISIBLE);
				viewHolder.itemSignImageView.setImageResource(R.drawable.sign_video);
				// The no-argument Handler binds to the calling thread's looper, which is the UI
				// thread during getView, so handleMessage may update the ImageView.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// what 1 is the only message sent to this handler, and its obj is the
						// local thumbnail path.
						if (msg.what == 1 && messageEntity.getId().equals(viewHolder.item_BgImageView.getTag())) {
							String urlPath = (String)msg.obj;
							urlPath = "file://" + urlPath;
							ImagePool.getInstance(context).load(urlPath, fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_video);
						}
					}
				};
				// The runnable needs a final copy, since url is reassigned above.
				final String finalUrl = url;
				ThreadPool.getThreadPool().executNet(new Runnable() {
					@Override
					public void run() {
						String thumUrl = finalUrl;
						// Same token rule as the tap handlers, but it uses the fileToken stored in
						// the constructor.
						if (thumUrl.indexOf("file://") == -1 && isAttachmentUrl(thumUrl)) {
							if (thumUrl.indexOf("?") >= 0) {
								thumUrl += "&";
							} else {
								thumUrl += "?";
							}
							thumUrl += "access_token=" + fileToken;
						}
						// Runs on a pool thread because it fetches over the network. The thumbnail
						// is stored under the app's external files directory in files/, keyed by
						// message id, and its path goes back to the UI thread.
						String filePathTemp = ImageUtil.getNetVideoThumbnail(thumUrl, messageEntity.getId()
								, context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/files/");
						Message msg = new Message();
						msg.what = 1;
						msg.obj = filePathTemp;
						handler.sendMessage(msg);
					}
				});
				// The placeholder shows at once; the handler replaces it with the thumbnail when
				// the path arrives, but only if the row still shows this message.
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_video);
			} else if (StringUtil.isApkFileWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignTextView.setText(ext.toUpperCase());
				viewHolder.itemSignTextView.setBackgroundResource(0);
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_other);
			} else if (StringUtil.isWbFileWithSuffixName(ext)) {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignTextView.setText(ext.toUpperCase());
				viewHolder.itemSignTextView.setBackgroundResource(0);
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_wb);
			} else {
				viewHolder.itemSignTextView.setVisibility(View.VISIBLE);
				viewHolder.itemTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.itemSignTextView.setText(ext.toUpperCase());
				viewHolder.itemSignTextView.setBackgroundResource(0);
				ImagePool.getInstance(context).load(messageEntity.getId(), fileToken, viewHolder.item_BgImageView, R.drawable.sign_img_other);
			}
		}

		// The selection mark and load overlay are hidden on every bind, which clears any state a
		// recycled row carried.
		viewHolder.itemChoiceImageView.setVisibility(View.GONE);
		viewHolder.rl_loadinfo.setVisibility(View.GONE);
		return view;
	}



	private static boolean isAttachmentUrl(String url) {
		return url != null && url.startsWith("https://attachment.galtavio.com/v1/");
	}

	// 播放视频
	private void playVideo(String pathUrl) {
		if (!StringUtil.isEmpty(pathUrl) && pathUrl.startsWith("http")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(pathUrl), "video/mp4");
			context.startActivity(intent);
		} else if (StringUtil.isEmpty(pathUrl)) {
			ToastUtil.ToastMessage(context, "参数错误");
		} else {
			String fileId = null;

			if (!StringUtil.isEmpty(pathUrl)) {
				// Same id parsing as the document branch: the segment right after attachments/, up
				// to the next slash.
				String[] attachments = pathUrl.split("attachments/");

				if (attachments.length > 1) {

					String[] contents = attachments[1].split("/");

					if (contents.length > 0) {
						fileId = contents[0];
					}
				}
			}

			if (StringUtil.isEmpty(fileId)) {
				ToastUtil.ToastMessage(context, "参数错误");
				return;
			}

			// Shown while the lookup runs; both callbacks dismiss it.
			final ProgressDialog pd = new ProgressDialog(context);
			pd.setCanceledOnTouchOutside(true);
			pd.setMessage(context.getString(R.string.loading));
			pd.show();

			ClientFactory.getInstance().getAttachmentInfo(Users.getInstance().getCurrentUser().getToken(), fileId, new Back.Result<MessageFileReturn>() {

				@Override
				public void onSuccess(MessageFileReturn messageFileReturn) {

					pd.dismiss();

					// The playback URL comes from the returned id and md5, as in the document
					// viewer branch.
					String filesrc = "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(messageFileReturn.getId(), messageFileReturn.getMd5());

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(filesrc), "video/mp4");
					context.startActivity(intent);
				}

				@Override
				public void onError(int code, String error) {
					pd.dismiss();
					ToastUtil.ToastMessage(context, error);
				}
			});
		}
	}
}
