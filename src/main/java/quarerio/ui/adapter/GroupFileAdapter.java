/*
 * Lists a group's messages as file rows, reusing the cloud file row layout; each row shows a
 * title, a time and an icon, and file messages also show a readable size. The caller fills the
 * list with setMessageModelList, or by adding to the list that getMessageModelList returns, and
 * then calls updateListView. getView caches child views in a HoldView tag, and setTitle fills them
 * by message type, using setFileTypeImage to pick a bundled icon from the file extension.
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
import com.y2w.uikit.utils.StringUtil;
import com.galtavio.utils.Json;

import java.util.ArrayList;
import java.util.List;

import quarerio.model.MessageModel;
import quarerio.model.messages.MessageType;
import quarerio.ui.widget.storeage.utils.Helper;

public class GroupFileAdapter extends BaseAdapter {
	private Context context;
	private List<MessageModel> messageModelList;
	private Activity activity;
	private boolean isSelect = false;
	
	public GroupFileAdapter(Activity activity, Context context) {
		this.context = context;
		this.activity = activity;
	}
	
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	
	/**
	 * Notifies the list view of changed data; exceptions from the notification are caught and
	 * ignored.
	 */
	public void updateListView() {
		try {
			notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

	public void setMessageModelList(List<MessageModel> messageModelList) {
		this.messageModelList = messageModelList;
	}
	
	/**
	 * Creates and stores an empty list when none is set, so callers can add messages to the
	 * returned list and see them after updateListView.
	 */
	public List<MessageModel> getMessageModelList(){
	    if(messageModelList == null){
            messageModelList = new ArrayList<MessageModel>();
        }
	    return messageModelList;
	}

	public int getCount() {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		HoldView holder;
		// Past-the-end positions return convertView as passed, which may be null.
		if (position > messageModelList.size() - 1) {
			return v;
		}

		MessageModel messageModel = messageModelList.get(position);

		// A new row caches its views, including the iv_file_select image, in a HoldView tag;
		// recycled rows reuse that holder.
		if (v == null) {
			holder = new HoldView();
			v = LayoutInflater.from(context).inflate(R.layout.cloudfile_list_item, null);

			holder.iv_header = (ImageView) v.findViewById(R.id.iv_header);
			holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) v.findViewById(R.id.tv_time);
			holder.tv_content = (TextView) v.findViewById(R.id.tv_content);
			holder.viewline = v.findViewById(R.id.viewline);
			holder.img_check = (ImageView) v.findViewById(R.id.iv_file_select);
			holder.cloudfile_list = (RelativeLayout) v.findViewById(R.id.cloudfile_list);
			v.setTag(holder);
		} else {
			holder = (HoldView) v.getTag();
		}

		setTitle(holder, messageModel, position);

		return v;
	}

	private void setTitle(HoldView holder, MessageModel messageModel, int position) {
		holder.tv_time.setText(messageModel.getEntity().getFriendlyTime());
		// Only file messages show a size; the others clear the one a recycled row may hold.
		holder.tv_content.setText("");
		
		if(MessageType.File.equals(messageModel.getEntity().getType())){
			// The message content is JSON holding the file's name and size. The size must be a
			// decimal whole-number string, since otherwise Long.parseLong throws
			// NumberFormatException and the exception leaves getView.
			Json json = new Json(messageModel.getEntity().getContent());
			String fileName = json.getStr("name");
			String fileSize = json.getStr("size");
			long longsize = Long.parseLong(fileSize);
			
			setFileTypeImage(holder.iv_header, fileName);
			holder.tv_title.setText(fileName);
			holder.tv_content.setText(Helper.formatFromSize(longsize));
		} else if(MessageType.Whiteboard.equals(messageModel.getEntity().getType())) {
			Json json = new Json(messageModel.getEntity().getContent());
	        String content = json.getStr("whiteboardName");
	        // An empty whiteboard name is replaced by a fixed default title.
	        if(StringUtil.isEmpty(content)) content = "新建的白板";
			holder.tv_title.setText(content);
			holder.iv_header.setImageResource(com.y2w.uikit.R.drawable.message_file_whiteboard);
		} else if(MessageType.Image.equals(messageModel.getEntity().getType())){
			holder.tv_title.setText("图片");
			holder.iv_header.setImageResource(R.drawable.message_file_pic);
		}else {
			// Any other type takes its title from the content's "name" field and shows the
			// unknown-file icon.
			Json json = new Json(messageModel.getEntity().getContent());
	        String content = json.getStr("name");
	        holder.tv_title.setText(content);
	        holder.iv_header.setImageResource(com.y2w.uikit.R.drawable.message_file_unknow);
		}
	}

	/**
	 * Tests the extension that getFileExtensionName takes from the name, in order, with the first
	 * match winning; an unmatched extension gets the unknown-file icon. Unlike CloudFileAdapter,
	 * icons here are set directly, not through ImagePool.
	 */
	private void setFileTypeImage(ImageView icon, String fileName){
		String suffixName = StringUtil.getFileExtensionName(fileName);
		if(StringUtil.isPdfFileWithSuffixName(suffixName)) {
			icon.setImageResource(com.y2w.uikit.R.drawable.message_file_pdf);
		} else if(StringUtil.isImageWithSuffixName(suffixName)) {
		    icon.setImageResource(R.drawable.message_file_pic);
		} else if(StringUtil.isAudioWithSuffixName(suffixName)) {
			icon.setImageResource(com.y2w.uikit.R.drawable.message_file_audio);
		} else if(StringUtil.isVideoWithSuffixName(suffixName)) {
			icon.setImageResource(com.y2w.uikit.R.drawable.message_file_video);
		} else if(StringUtil.isApkFileWithSuffixName(suffixName)) {
		    icon.setImageResource(R.drawable.message_file_apk);
        } else if(StringUtil.isPPTFileWithSuffixName(suffixName)) {
			icon.setImageResource(com.y2w.uikit.R.drawable.message_file_ppt);
		} else if(StringUtil.isDocFileWithSuffixName(suffixName)) {
			icon.setImageResource(com.y2w.uikit.R.drawable.message_file_doc);
		} else if(StringUtil.isXlsFileWithSuffixName(suffixName)) {
			icon.setImageResource(com.y2w.uikit.R.drawable.message_file_xls);
    	} else if(StringUtil.isZIPFileWithSuffixName(suffixName)) {
			icon.setImageResource(com.y2w.uikit.R.drawable.message_file_zip);
		} else if(StringUtil.isTxtFileWithSuffixName(suffixName)) {
		    icon.setImageResource(R.drawable.message_file_txt);
		} else {
			icon.setImageResource(com.y2w.uikit.R.drawable.message_file_unknow);
		}
	}
	
	/**
	 * Child views of one row, kept as the row's tag.
	 */
	class HoldView {
		public ImageView iv_header;
		public TextView tv_title;
		public TextView tv_time;
		public TextView tv_content;
		public View viewline;
		public RelativeLayout cloudfile_list;
		public ImageView img_check;
	}
}
