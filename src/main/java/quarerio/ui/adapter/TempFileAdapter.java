/*
 * Feeds a list view with one row per TempFileModel, showing the entity's name, a size line, an
 * icon chosen by type and extension, a friendly time and, in select mode, a check mark. The caller
 * hands over the list with setTempFileModelList, switches select mode with setSelect and calls
 * updateListView to redraw. getView reuses row views through a HoldView stored as the row's tag,
 * and setTitle rewrites every field on each bind.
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
import com.galtavio.utils.Json;

import java.util.List;

import quarerio.base.AppContext;
import quarerio.manage.Users;
import quarerio.model.TempFileModel;

public class TempFileAdapter extends BaseAdapter {

	private List<TempFileModel> tempFileModelList;
	private Context context;
	private Activity activity;
	/**
	 * Read by setTitle on every bind, so a change shows only in rows bound after the next refresh,
	 * such as one from updateListView.
	 */
	private boolean isSelect = false;

	public TempFileAdapter(Activity activity, Context context) {
		this.context = context;
		this.activity = activity;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	/**
	 * Any exception from notifyDataSetChanged is caught and dropped, so the list stays as drawn
	 * and nothing is reported.
	 */
	public void updateListView() {
		try {
			notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the given list itself; changes to it show only after updateListView. Null is accepted
	 * and makes getCount return zero.
	 */
	public void setTempFileModelList(List<TempFileModel> models) {
		this.tempFileModelList = models;
	}

	@Override
	public int getCount() {
		return tempFileModelList == null ? 0 : tempFileModelList.size();
	}

	@Override
	public Object getItem(int position) {
		return tempFileModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an id follows the slot, not the item, when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Binding runs only for a position inside the list; otherwise convertView is returned as
		// passed in.
		if (position <= tempFileModelList.size() - 1) {
			final TempFileModel tempFileModel = tempFileModelList.get(position);
			final HoldView holdView;
			// A fresh row is inflated and its child views are looked up once, then cached in a
			// HoldView tag so recycled rows skip findViewById.
			if (convertView == null) {
				holdView = new HoldView();
				convertView = LayoutInflater.from(context).inflate(R.layout.cloudfile_list_item, null);
				holdView.iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
				holdView.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holdView.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holdView.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holdView.viewline = convertView.findViewById(R.id.viewline);
				holdView.img_check = (ImageView) convertView.findViewById(R.id.iv_file_select);
				holdView.cloudfile_list = (RelativeLayout) convertView.findViewById(R.id.cloudfile_list);
				convertView.setTag(holdView);
			} else {
				holdView = (HoldView) convertView.getTag();
			}
			// Every field is set again here, so a recycled row never keeps the previous item's
			// text, icon or check state.
			setTitle(holdView, tempFileModel, position);
		}
		return convertView;
	}

	/**
	 * 设置每一条的标题
	 */
	private void setTitle(HoldView holdView, TempFileModel tempFileModel, int position) {
		// An entity of type "folder" gets the folder icon and a blank size line; any other entity
		// gets size text and an icon by extension.
		holdView.tv_title.setText(tempFileModel.getEntity().getName());
		if (!StringUtil.isEmpty(tempFileModel.getEntity().getType()) &&
                tempFileModel.getEntity().getType().equals("folder")) {
			holdView.tv_content.setText("");
			holdView.iv_header.setImageResource(R.drawable.folder);
		} else {
			try {
				// Extend is JSON whose "size" holds a number as a string. Malformed JSON or a
				// non-numeric size is logged, and the size text is cleared.
				String extend = tempFileModel.getEntity().getExtend();
				if (!StringUtil.isEmpty(extend)) {
					Json json = new Json(extend);
					long size = Long.parseLong(json.getStr("size"));
					holdView.tv_content.setText(StringUtil.getFriendlyFileSize(size));
				} else {
					holdView.tv_content.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
				holdView.tv_content.setText("");
			}
			// When ext is empty, the extension is taken from the name through
			// getFileExtensionName, except for whiteboard entries, which keep the empty extension
			// and fall to file_other.
			String suffixName = tempFileModel.getEntity().getExt();
			if (StringUtil.isEmpty(suffixName) && !"whiteboard".equals(tempFileModel.getEntity().getType())) {
				String fileName = tempFileModel.getEntity().getName();
				suffixName = StringUtil.getFileExtensionName(fileName);
			}
			// The checks run in order and the first match picks the icon; an extension that
			// matches none gets file_other.
			if (!StringUtil.isEmpty(suffixName)) {
				if (StringUtil.isImageWithSuffixName(suffixName)) {
					// Image files load a remote picture through ImagePool with the current user's
					// token, passing file_picture as the default drawable.
					String fileToken = Users.getInstance().getCurrentUser().getToken();
					ImagePool.getInstance(AppContext.getAppContext()).load(ImageHandler.getAvatarLarge(tempFileModel.getEntity().getUrl()), fileToken, holdView.iv_header, R.drawable.file_picture);
				} else if (StringUtil.isPdfFileWithSuffixName(suffixName)) {
					holdView.iv_header.setImageResource(R.drawable.file_pdf);
				} else if (StringUtil.isPPTFileWithSuffixName(suffixName)) {
					holdView.iv_header.setImageResource(R.drawable.file_ppt);
				} else if (StringUtil.isDocFileWithSuffixName(suffixName)) {
					holdView.iv_header.setImageResource(R.drawable.file_doc);
				} else if (StringUtil.isXlsFileWithSuffixName(suffixName)) {
					holdView.iv_header.setImageResource(R.drawable.file_xls);
				} else if (StringUtil.isZIPFileWithSuffixName(suffixName)) {
					holdView.iv_header.setImageResource(R.drawable.file_zip);
				} else if (StringUtil.isAudioWithSuffixName(suffixName)) {
					holdView.iv_header.setImageResource(R.drawable.file_music);
				} else if (StringUtil.isVideoWithSuffixName(suffixName) ) {
					holdView.iv_header.setImageResource(R.drawable.file_video);
				} else if (StringUtil.isTxtFileWithSuffixName(suffixName)) {
					holdView.iv_header.setImageResource(R.drawable.file_txt);
				} else if (StringUtil.isApkFileWithSuffixName(suffixName)) {
					holdView.iv_header.setImageResource(R.drawable.file_apk);
				} else {
					holdView.iv_header.setImageResource(R.drawable.file_other);
				}
			} else {
				holdView.iv_header.setImageResource(R.drawable.file_other);
			}
		}
		holdView.tv_time.setText(tempFileModel.getEntity().getFriendlyTime());
		// The check mark shows only in select mode.
		if (isSelect) {
			holdView.img_check.setVisibility(View.VISIBLE);
			if (tempFileModel.getEntity().isCheck()) {
				holdView.img_check.setImageResource(R.drawable.checked);
			} else {
				holdView.img_check.setImageResource(R.drawable.unchecked);
			}
		} else {
			holdView.img_check.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds one row's child views so they are looked up only when the row is first inflated.
	 */
	class HoldView {
		public ImageView iv_header;
		public TextView tv_title;
		public TextView tv_time;
		public TextView tv_content;
		public View viewline;
		public ImageView img_check;
		public RelativeLayout cloudfile_list;
	}

}
