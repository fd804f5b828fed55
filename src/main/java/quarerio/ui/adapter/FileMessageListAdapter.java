/*
 * Binds a list of conversations about shared files to list rows, one per UserConversation, reusing
 * row views through a cached HoldView. Each row shows the file name, friendly time, unread badge
 * and last content, plus a marker chosen by file extension: a coloured text label for most types,
 * or a thumbnail for images. For images, a background task resolves the file's URL, first from the
 * local ShareFileSessionDb cache and otherwise through a chain of remote calls that ends by
 * storing a cache entry. The resolved URL is passed to a Handler on the view-building thread,
 * which reloads the thumbnail only if the row still shows the same conversation.
 */
package quarerio.ui.adapter;

import android.app.Activity;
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
import com.y2w.uikit.common.ImageHandler;
import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ThreadPool;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.utils.Json;

import java.util.List;

import quarerio.base.ClientFactory;
import quarerio.db.ShareFileSessionDb;
import quarerio.entities.MessageEntity;
import quarerio.entities.ShareFileSessionEntity;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.UserConversation;
import quarerio.model.messages.MessageFileReturn;
import quarerio.service.Back;
import quarerio.service.MessageSrv;

/**
 * Rows come from the list given to setMarkUserCOnversations, and the adapter reports no rows until
 * a list has been set.
 */
public class FileMessageListAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, to get the ImagePool instance and to show toasts.
     */
    private Context context;

    /**
     * Held as given by the setter, so changes the caller makes to the same list show up after the
     * next refresh.
     */
    private List<UserConversation> markUserCOnversations;

    private Activity activity;

    public FileMessageListAdapter(Activity activity, Context context) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Any exception from notifyDataSetChanged is caught and dropped, so a refresh never throws to
     * the caller.
     */
    public void updateListView() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Only stores the reference and does not refresh; callers call updateListView to redraw.
     */
    public void setMarkUserCOnversations(List<UserConversation> markUserCOnversations) {
        this.markUserCOnversations = markUserCOnversations;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows before a list is set.
        return markUserCOnversations == null ? 0 : markUserCOnversations.size();
    }

    @Override
    public Object getItem(int position) {
        return markUserCOnversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids follow list order rather than conversation
        // identity.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A position past the last index skips all binding and returns convertView as passed in;
        // with 3 items, position 3 fails the check 3 <= 2.
        if (position <= markUserCOnversations.size() - 1) {
            final UserConversation userConversation = markUserCOnversations.get(position);
            HoldView holdView = null;

            // Row views are inflated once and their children are looked up once, then kept in the
            // row's tag for reuse.
            if (convertView == null) {
                holdView = new HoldView();
                convertView = LayoutInflater.from(context).inflate(R.layout.filemessage_list_item, null);
                holdView.tv_time = (TextView) convertView.findViewById(R.id.tv_filemessage_time);
                holdView.tv_name = (TextView) convertView.findViewById(R.id.tv_filemessage_name);
                holdView.tv_type = (TextView) convertView.findViewById(R.id.tv_filemessage_type);
                holdView.tv_unread = (TextView) convertView.findViewById(R.id.tv_filemessage_unread);
                holdView.img_context = (ImageView) convertView.findViewById(R.id.img_context);
                holdView.tv_content = (TextView) convertView.findViewById(R.id.message_content);
                holdView.type_icon = (ImageView) convertView.findViewById(R.id.type_icon);

                convertView.setTag(holdView);
            } else {
                // A recycled row still carries the last row's state, so each branch below sets
                // text and visibility again rather than relying on layout defaults.
                holdView = (HoldView) convertView.getTag();
            }
            
            
            String name = userConversation.getEntity().getName();
            // The extension decides which marker branch runs below, and it is also reused for the
            // label text in several branches.
            String ext = StringUtil.getFileExtensionName(name);
            holdView.tv_name.setText(name);
            holdView.tv_time.setText(userConversation.getEntity().getFriendlyTime());

            // The badge is shown only for a positive count, with the count as text; 3 unread shows
            // "3", and 0 hides the badge.
            if (userConversation.getEntity().getUnread() > 0) {
                holdView.tv_unread.setVisibility(View.VISIBLE);
                holdView.tv_unread.setText("" + userConversation.getEntity().getUnread());
            } else {
                holdView.tv_unread.setVisibility(View.GONE);
            }
            holdView.tv_content.setText(userConversation.getEntity().getLastContext());

            // Hidden for every row first; only the video branch shows it again, so a recycled row
            // never keeps a stale icon.
            holdView.type_icon.setVisibility(View.GONE);
            // Names the conversation the row now shows, so a late thumbnail of another is dropped.
            holdView.img_context.setTag(userConversation.getEntity().getId());
            // Any non-empty extension goes through the type checks in order, and the first match
            // wins; a null or empty extension goes to the generic grey label at the end.
            if (ext != null && !ext.equals("")) {
                if (StringUtil.isImageWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.GONE);
                    holdView.img_context.setVisibility(View.VISIBLE);

                    // Shows a first image right away, keyed by the conversation id, with the
                    // default drawable until it loads; the background lookup below may replace it.
                    ImagePool.getInstance(context).load(userConversation.getEntity().getId(),
                            Users.getInstance().getCurrentUser().getToken(),// token
                            holdView.img_context,// ImageView
                            R.drawable.filemessage_default);// 默认图片

                    // A final copy lets the Handler read the same row's views after getView
                    // returns.
                    final HoldView holder = holdView;
                    // Reloads the thumbnail once the shared file's URL has been resolved
                    final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // The tag check compares the id this row was bound to with the id now
                            // on the ImageView; if the row has since been reused for another
                            // conversation, the message is ignored.
                            if (msg.what == 1 && userConversation.getEntity().getId().equals(holder.img_context.getTag())) {
                                String urlPath = (String) msg.obj;
                                ImagePool.getInstance(context).load(
                                        ImageHandler.getAvatarLarge(urlPath),
                                        Users.getInstance().getCurrentUser().getToken(), holder.img_context,
                                        R.drawable.filemessage_default);
                            }
                        }
                    };

                    // The session lookup and remote calls run on a network thread pool, away from
                    // the thread that builds rows.
                    ThreadPool.getThreadPool().executNet(new Runnable() {
                        @Override
                        public void run() {
                            // Name and extension are recomputed here so the cache entry written
                            // below gets the same values as the row.
                            final String name = userConversation.getEntity().getName();
                            final String ext = StringUtil.getFileExtensionName(name);
                            // The conversation's target id is looked up as a group session; the
                            // session's extend JSON holds the shared file's id.
                            Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(
                                    userConversation.getEntity().getTargetId(), EnumManage.SessionType.group.toString(),
                                    new Back.Result<Session>() {
                                        @Override
                                        public void onSuccess(Session session) {
                                            Json json = new Json(session.getEntity().getExtend());
                                            final String fileId = json.getStr("fileId");
                                            // With no fileId in the extend JSON nothing more
                                            // happens, and the row keeps the first image.
                                            if (!StringUtil.isEmpty(fileId)) {
                                                // The local cache is checked first; an entry with a
                                                // URL goes straight to the Handler with no network
                                                // calls.
                                                final ShareFileSessionEntity shareFileSessionEntity = ShareFileSessionDb.queryByFileId(fileId);
                                                if (shareFileSessionEntity != null
                                                        && !StringUtil.isEmpty(shareFileSessionEntity.getUrl())) {
                                                    Message msg = new Message();
                                                    msg.what = 1;
                                                    msg.obj = shareFileSessionEntity.getUrl();
                                                    handler.sendMessage(msg);
                                                } else {
                                                    // On a cache miss, the shared-file session is
                                                    // fetched by fileId and name, and then the message
                                                    // it points to is fetched by origin session id and
                                                    // file id.
                                                    Users.getInstance().getCurrentUser().getSessions().getRemote()
                                                            .getMarkSession(fileId, name, new Back.Result<ShareFileSessionEntity>(){
                                                                @Override
                                                                public void onSuccess(ShareFileSessionEntity shareFileSessionEntity) {
                                                                    MessageSrv.getInstance().messageQuery(Users.getInstance().getCurrentUser().getToken(), shareFileSessionEntity.getOriginSessionId(),
                                                                            shareFileSessionEntity.getFileId(), new Back.Result<MessageEntity>(){
                                                                                @Override
                                                                                public void onSuccess(MessageEntity entity) {
                                                                                    // The message content JSON supplies the image src,
                                                                                    // size, file id, session id and origin session id
                                                                                    // used to build the cache entry.
                                                                                    Json content = new Json(entity.getContent());
                                                                                    final String imgurl = content.getStr("src");
                                                                                    final String size = content.getStr("size");
                                                                                    final String fileId = content.getStr("fileId");
                                                                                    final String sessionId = content.getStr("sessionId");
                                                                                    final String originSessionId = content.getStr("originSessionId");
                                                                                    // Attachment id is the path segment after "attachments/"
                                                                                    String attachmentId = null;
                                                                                    if( !StringUtil.isEmpty(imgurl)){
                                                                                        // For src "a/attachments/abc/f.png" the split gives
                                                                                        // "a/" and "abc/f.png", then "abc" becomes the id; a
                                                                                        // src without "attachments/" splits into one part,
                                                                                        // so the id stays null.
                                                                                        String [] urls= imgurl.split("attachments/");
                                                                                        if(urls.length > 1){
                                                                                            String [] segments= urls[1].split("/");
                                                                                            if(segments.length > 0 )
                                                                                                attachmentId = segments[0];
                                                                                        }
                                                                                    }
                                                                                    // A final copy is needed because the anonymous
                                                                                    // callback below cannot capture attachmentId, which
                                                                                    // is reassigned above.
                                                                                    final String  resolvedAttachmentId = attachmentId;
                                                                                    // With no attachment id, a toast is shown and no URL
                                                                                    // is sent, so the thumbnail stays as first loaded.
                                                                                    if (StringUtil.isEmpty(attachmentId))
                                                                                        ToastUtil.ToastMessage(context, "打开失败");
                                                                                    else {
                                                                                        // Attachment info is fetched only for its MD5, which
                                                                                        // goes into the cache entry.
                                                                                        ClientFactory.getInstance().getAttachmentInfo(Users.getInstance().getCurrentUser().getToken() , resolvedAttachmentId, new Back.Result<MessageFileReturn>() {
                                                                                            @Override
                                                                                            public void onSuccess(MessageFileReturn messageFileReturn) {
                                                                                                String newUrl;
                                                                                                // A src that starts with "http" is used as is; any
                                                                                                // other src is appended to a fixed attachment
                                                                                                // service base.
                                                                                                if (!StringUtil.isEmpty(imgurl) && imgurl.startsWith("http")) {
                                                                                                    newUrl = imgurl;
                                                                                                } else {
                                                                                                    newUrl = "https://attachment.galtavio.com/v1/" + imgurl;
                                                                                                }
                                                                                                // The entry combines fields from the message
                                                                                                // content, the MD5 from attachment info, and the
                                                                                                // name and extension from the row's file name.
                                                                                                ShareFileSessionEntity shareFileSessionEntity = new ShareFileSessionEntity();
                                                                                                shareFileSessionEntity.setSessionId(sessionId);
                                                                                                shareFileSessionEntity.setOriginSessionId(originSessionId);
                                                                                                shareFileSessionEntity.setFileId(fileId);
                                                                                                shareFileSessionEntity.setFileMd5(messageFileReturn.getMd5());
                                                                                                shareFileSessionEntity.setUrl(newUrl);
                                                                                                shareFileSessionEntity.setFileSize(size);
                                                                                                shareFileSessionEntity.setName(name);
                                                                                                shareFileSessionEntity.setExt(ext);
                                                                                                // Storing the entry lets a later bind of any row
                                                                                                // with this fileId take the cache-hit path above.
                                                                                                ShareFileSessionDb.addShareFIleSessionEntity(shareFileSessionEntity);
                                                                                                // Sends the same what == 1 message as the cache-hit
                                                                                                // path, so the Handler treats both paths alike.
                                                                                                Message msg = new Message();
                                                                                                msg.what = 1;
                                                                                                msg.obj = shareFileSessionEntity.getUrl();
                                                                                                handler.sendMessage(msg);
                                                                                            }
                                                                                            
                                                                                            // Errors at every step of this chain are ignored:
                                                                                            // nothing is sent to the Handler, and the row keeps
                                                                                            // the image from the first load.
                                                                                            @Override
                                                                                            public void onError(int code, String message) {
                                                                                            
                                                                                            }
                                                                                        });

                                                                                    }
                                                                                }
                                                                                @Override
                                                                                public void onError(int code, String message) {
                                                                                }
                                                                            });
                                                                }

                                                                @Override
                                                                public void onError(int code, String message) {
                                                                }
                                                            });
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                        }
                                    });
                        }
                    });
                } else if (StringUtil.isPdfFileWithSuffixName(ext)) {
                    // Non-image types hide the thumbnail and show a text label on a fixed
                    // background colour, with a short letter or the extension as text.
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    holdView.tv_type.setText("PDF");
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#cb3748"));
                } else if (StringUtil.isPPTFileWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    holdView.tv_type.setText("P");
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#df613b"));
                } else if (StringUtil.isDocFileWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    holdView.tv_type.setText("W");
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#3776cb"));
                } else if (StringUtil.isXlsFileWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    holdView.tv_type.setText("X");
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#999999"));
                } else if (StringUtil.isZIPFileWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    // The label is the extension in upper case, so "zip" shows "ZIP".
                    holdView.tv_type.setText(ext.toUpperCase());
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#247948"));
                } else if (StringUtil.isTxtFileWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    holdView.tv_type.setText("T");
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#999999"));
                } else if (StringUtil.isAudioWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    holdView.tv_type.setText(ext.toUpperCase());
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#c12e7a"));
                } else if (StringUtil.isVideoWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    // Video is the only branch that shows type_icon, over an empty label with its
                    // own background colour.
                    holdView.tv_type.setText("");
                    holdView.type_icon.setVisibility(View.VISIBLE);
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#6b337c"));
                } else if (StringUtil.isApkFileWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    holdView.tv_type.setText(ext.toUpperCase());
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#999999"));
                } else if (StringUtil.isWbFileWithSuffixName(ext)) {
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    holdView.tv_type.setText(ext.toUpperCase());
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#08321e"));
                } else {
                    // Any extension that matches none of the checks shows as upper-case text on
                    // the grey background.
                    holdView.tv_type.setVisibility(View.VISIBLE);
                    holdView.img_context.setVisibility(View.GONE);
                    holdView.tv_type.setText(ext.toUpperCase());
                    holdView.tv_type.setBackgroundColor(Color.parseColor("#999999"));
                }
            } else {
                holdView.tv_type.setVisibility(View.VISIBLE);
                holdView.img_context.setVisibility(View.GONE);
                // Reached for a null or empty extension; null gives an empty label instead of
                // calling toUpperCase on null.
                holdView.tv_type.setText(ext == null ? "" : ext.toUpperCase());
                holdView.tv_type.setBackgroundColor(Color.parseColor("#999999"));
            }
        }
        // The same view is returned whether it was just inflated or recycled.
        return convertView;
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
     */
    class HoldView {

        public TextView tv_time;

        public TextView tv_name;

        public TextView tv_type;

        public TextView tv_unread;

        /**
         * Its tag holds the id of the conversation last bound to it, which the Handler checks
         * before replacing the image.
         */
        public ImageView img_context;

        public TextView tv_content;

        /**
         * Visible only for video rows; hidden for every other row at the start of each bind.
         */
        public ImageView type_icon;
    }
}
