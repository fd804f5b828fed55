/*
 * Binds a list of cloud file records to ListView rows, each showing a name, a time, and either a
 * folder icon or a size with a file-type icon. The caller hands over the list with
 * setUserFileModelList and then calls updateListView. getView reuses rows through a HoldView kept
 * in each row's tag and leaves the filling to setTitle. The current user's token is read once, at
 * construction, and passed to every image load afterwards.
 */
package quarerio.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.common.ImageHandler;
import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.utils.StringUtil;

import java.util.List;

import quarerio.base.AppContext;
import quarerio.manage.Users;
import quarerio.model.UserFileModel;

public class CloudFileAdapter extends BaseAdapter {
    private Context context;
    private List<UserFileModel> userFileModelList;
    private Activity activity;
    /**
     * Token of the user who was current when the adapter was built; every ImagePool.load call in
     * setTitle sends it, even if the current user changes later.
     */
    private String fileToken;

    public CloudFileAdapter(Activity activity, Context context) {
        fileToken = Users.getInstance().getCurrentUser().getToken();
        this.context = context;
        this.activity = activity;
    }

    /**
     * Asks the attached list view to redraw; any exception thrown while notifying is caught and
     * dropped, so the caller never sees a failure here.
     */
    public void updateListView() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Stores the list by reference and does not redraw; call updateListView afterwards so the view
     * picks up the new rows.
     */
    public void setUserFileModelList(List<UserFileModel> userFileModelList) {
        this.userFileModelList = userFileModelList;
    }

    public int getCount() {
        return userFileModelList == null ? 0 : userFileModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return userFileModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        HoldView holder;
        // A position past the end of the list returns convertView untouched, which is null when no
        // row is being recycled.
        if (position > userFileModelList.size() - 1) {
            return v;
        }
        UserFileModel userFileModel = userFileModelList.get(position);

        // A new row inflates the layout and caches its child views in a HoldView tag; a recycled
        // row takes the cached holder, so setTitle must set every field for each record.
        if (v == null) {
            holder = new HoldView();
            v = LayoutInflater.from(context).inflate(R.layout.cloudfile_list_item, null);

            holder.iv_header = (ImageView) v.findViewById(R.id.iv_header);
            holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
            holder.tv_time = (TextView) v.findViewById(R.id.tv_time);
            holder.tv_content = (TextView) v.findViewById(R.id.tv_content);
            holder.viewline = v.findViewById(R.id.viewline);
            holder.cloudfile_list = (RelativeLayout) v.findViewById(R.id.cloudfile_list);
            v.setTag(holder);
        } else {
            holder = (HoldView) v.getTag();
        }

        setTitle(holder, userFileModel, position);

        return v;
    }

    private void setTitle(HoldView holder, UserFileModel userFileModel, int position) {
        holder.tv_title.setText(userFileModel.getEntity().getName());

        // Only a type of exactly "folder" takes this branch: it clears the size line a recycled
        // row may still show and sets the folder icon without any image load.
        if (!StringUtil.isEmpty(userFileModel.getEntity().getType()) && userFileModel.getEntity().getType().equals("folder")) {
            holder.tv_content.setText("");
            holder.iv_header.setImageResource(R.drawable.folder);
        } else {
            holder.tv_content.setText(StringUtil.getFriendlyFileSize(userFileModel.getEntity().getSize()));

            // The extension comes from the record's ext field; only when that is empty and the
            // type is not "whiteboard" is it taken from the file name with getFileExtensionName.
            String suffixName = userFileModel.getEntity().getExt();
            if (StringUtil.isEmpty(suffixName) && !"whiteboard".equals(userFileModel.getEntity().getType())) {
                String fileName = userFileModel.getEntity().getName();
                suffixName = StringUtil.getFileExtensionName(fileName);
            }
            if (!StringUtil.isEmpty(suffixName)) {
                // Image files load from a large-size URL built from the record's url; every other
                // branch loads by the record's id and differs only in the drawable passed for that
                // file type. The checks run in order and the first match wins.
                if (StringUtil.isImageWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(ImageHandler.getAvatarLarge(userFileModel.getEntity().getUrl()), fileToken, holder.iv_header, R.drawable.file_picture);
                } else if (StringUtil.isPdfFileWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_pdf);
                } else if (StringUtil.isPPTFileWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_ppt);
                } else if (StringUtil.isDocFileWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_doc);
                } else if (StringUtil.isXlsFileWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_xls);
                } else if (StringUtil.isZIPFileWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_zip);
                } else if (StringUtil.isAudioWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_music);
                } else if (StringUtil.isVideoWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_video);
                } else if (StringUtil.isTxtFileWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_txt);
                } else if (StringUtil.isApkFileWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_apk);
                } else if (StringUtil.isWbFileWithSuffixName(suffixName)) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, com.y2w.uikit.R.drawable.message_file_whiteboard);
                } else {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_other);
                }
            } else {
                // Reached when no extension was found; for example, type "whiteboard" with an
                // empty ext skips the name lookup above and lands here, getting the whiteboard
                // drawable, while any other type gets the generic file drawable.
                if ("whiteboard".equals(userFileModel.getEntity().getType())) {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, com.y2w.uikit.R.drawable.message_file_whiteboard);
                } else {
                    ImagePool.getInstance(AppContext.getAppContext()).load(userFileModel.getEntity().getId(), fileToken, holder.iv_header, R.drawable.file_other);
                }
            }
        }

        holder.tv_time.setText(userFileModel.getEntity().getFriendlyTime());
    }

    /**
     * Child views of one row, found once at inflation and kept as the row's tag.
     */
    class HoldView {
        public ImageView iv_header;
        public TextView tv_title;
        public TextView tv_time;
        public TextView tv_content;
        public View viewline;
        public RelativeLayout cloudfile_list;
    }
}
