/*
 * Shows the current user's files as a sectioned grid grouped by their friendlyTime, and returns
 * the chosen files to the caller as a serialized list under "choiceFile". onCreate reads the
 * singleSelect flag, builds the action bar, then creates the grid helper and posts message 1,
 * whose handler rebuilds both the helper's sections and the parallel rowItems list. Taps reach
 * onSelectItem, which maps the adapter position through rowItems. In single-select mode the tapped
 * file ends the activity; otherwise the tap toggles the file in ChoiceFileDataList and updates the
 * send label. Scrolling and each rebuild post message 2 to show the first visible section's name
 * in the header text.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telmetro.sectiongridview.adapters.ItemClickListener;
import com.telmetro.sectiongridview.adapters.Section;
import com.telmetro.sectiongridview.adapters.SectionedExpandableLayoutHelper;
import com.telmetro.sectiongridview.models.CellModel;
import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import quarerio.entities.UserFileEntity;
import quarerio.manage.Users;
import quarerio.model.UserFileModel;

public class GridFileActivity extends Activity {
	private Context context;
	RecyclerView mRecyclerView;
	SectionedExpandableLayoutHelper sectionedExpandableLayoutHelper;
	private ArrayList<UserFileModel> currenFileDataList = new ArrayList();
	/**
	 * Mirrors the grid rows: a section name String followed by that section's UserFileModel
	 * entries, e.g. [A, f1, f2, B, f3] for files dated A, A, B.
	 */
	private ArrayList<Object> rowItems = new ArrayList<>();
	/**
	 * Selected files keyed by entity id. A LinkedHashMap keeps insertion order, so the returned
	 * list follows the order of selection; it is only filled when singleSelect is false.
	 */
	private LinkedHashMap<String,UserFileModel> ChoiceFileDataList=new LinkedHashMap();
	/**
	 * Read from the launching intent in getExtras and false when absent.
	 */
	private boolean singleSelect;
	private TextView text_section;
	/**
	 * what 1 rebuilds the grid from the current user's files; what 2 sets the section header text
	 * from msg.obj.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				currenFileDataList = (ArrayList<UserFileModel>) Users.getInstance().getCurrentUser().getUserFiles().getAllFiles();
				// rowItems must stay position-aligned with the helper's rows (a section
				// name, then its files), because onSelectItem looks files up by adapter position.
				rowItems.clear();
				sectionedExpandableLayoutHelper.removeAllSection();
				if(currenFileDataList!=null && currenFileDataList.size()>0) {
					//按日期分栏
					ArrayList<CellModel> arrayList = new ArrayList<>();
					// Name of the group being filled. Files reaching the comparison below have a
					// non-empty friendlyTime, so the first of them always opens a new group.
					String section = "";
					for (int i = 0; i < currenFileDataList.size(); i++) {
						// Files without a friendlyTime are left out of both the grid and
						// rowItems, which keeps the two aligned.
						if(!StringUtil.isEmpty(currenFileDataList.get(i).getEntity().getFriendlyTime())) {
							String ext = currenFileDataList.get(i).getEntity().getExt();
							// Falls back to the text after the last dot of the name, lower-cased:
							// "Photo.JPG" gives "jpg". A name without a dot leaves ext as it was.
							if (ext == null || ext.equals("")) {
								String fileName = currenFileDataList.get(i).getEntity().getName();
								if (fileName != null && fileName.lastIndexOf(".") >= 0) {
									ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
								}
							}
							// Images show their url as the thumbnail and videos their thumbnail when
							// they have one. Every other file passes its ext instead.
							String thum = ext;
							if (StringUtil.isImageWithSuffixName(ext)) {
								thum = currenFileDataList.get(i).getEntity().getUrl();
							} else if (StringUtil.isVideoWithSuffixName(ext)) {
								if (!StringUtil.isEmpty(currenFileDataList.get(i).getEntity().getThumbnail())) {
									thum = currenFileDataList.get(i).getEntity().getThumbnail();
								}
							}

							// A change of friendlyTime closes the previous group as a section
							// titled with its count, e.g. "A(2)", and starts a new group with this
							// file. rowItems gets the section name before the file so its
							// positions match the section header row.
							if (!section.equals(currenFileDataList.get(i).getEntity().getFriendlyTime())) {
								if (arrayList.size() > 0) {
									sectionedExpandableLayoutHelper.addSection(section + "(" + arrayList.size() + ")", arrayList);
								}
								section = currenFileDataList.get(i).getEntity().getFriendlyTime();
								CellModel cellModel = new CellModel(currenFileDataList.get(i).getEntity().getName(),
										ext,
										thum,
										currenFileDataList.get(i).getEntity().getLoadStatus(),
										0,
										currenFileDataList.get(i).getEntity().getId()
								);

								arrayList = new ArrayList<>();
								arrayList.add(cellModel);
								rowItems.add(section);
								rowItems.add(currenFileDataList.get(i));
							} else {
								CellModel cellModel = new CellModel(currenFileDataList.get(i).getEntity().getName(),
										ext,
										thum,
										currenFileDataList.get(i).getEntity().getLoadStatus(),
										0,
										currenFileDataList.get(i).getEntity().getId()
								);
								arrayList.add(cellModel);
								rowItems.add(currenFileDataList.get(i));
							}
						}
						// Runs on the last index even when that file was skipped for lacking
						// friendlyTime, so the final open group is still added.
						if (i == currenFileDataList.size() - 1) {
							if(arrayList.size()>0) sectionedExpandableLayoutHelper.addSection(section + "(" + arrayList.size() + ")", arrayList);
						}
					}
				}
				// Called once after all sections are added, and also when the list is empty, so
				// the cleared grid is redrawn.
				sectionedExpandableLayoutHelper.notifyDataSetChanged();

				try {
					RecyclerView.LayoutManager mLayoutManager = mRecyclerView.getLayoutManager();

					if (mLayoutManager instanceof LinearLayoutManager) {
						LinearLayoutManager mLinearLayoutManager = (LinearLayoutManager) mLayoutManager;
						// Looks up the first visible row in the helper's rows and, if it is a
						// section, posts message 2 to refresh the header. The message is queued,
						// so the text changes only after this one has been handled.
						int postion = mLinearLayoutManager.findFirstVisibleItemPosition();
						ArrayList<Object> tmp=sectionedExpandableLayoutHelper.getDataArrayList();
						if (tmp.get(postion) instanceof Section) {
							Section section=(Section)tmp.get(postion);
							Message msg1 = new Message();
							msg1.what = 2;
							msg1.obj = section.getName();
							updateHandler.sendMessage(msg1);
						}
					}
				}
				catch(Exception e){

				}
			}else if(msg.what==2){
				String sectionName=(String)msg.obj;
				text_section.setText(sectionName);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seciontgrid);
		context=this;
		// getExtras runs before initActionBar because initActionBar reads singleSelect to decide
		// whether the send label shows.
		getExtras(getIntent().getExtras());
		initActionBar();
		cloudFileInit();
	}
	TextView tv_right_oper;
	private void initActionBar() {
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setCustomView(R.layout.actionbar_gridfile);
		TextView text_title = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
		TextView tv_left_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_left_oper);
		tv_right_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);

		tv_left_oper.setText("取消");
		tv_left_oper.setVisibility(View.VISIBLE);
		tv_right_oper.setText("发送");
		// Copies the selected entities into a list in selection order and returns it with
		// RESULT_OK. With nothing selected, an empty list is returned.
		tv_right_oper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<UserFileEntity> selectFileDataList=new ArrayList();
				Iterator iter = ChoiceFileDataList.values().iterator();
				while (iter.hasNext()) {
					UserFileModel userFileModel = (UserFileModel) iter.next();
					selectFileDataList.add(userFileModel.getEntity());
				}
				Intent intent = new Intent();
				Bundle bundle=new Bundle();
				bundle.putSerializable("choiceFile", selectFileDataList);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// Finishes without setting a result here.
		tv_left_oper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// In single-select mode the tap itself returns the file, so the send label is hidden.
		if(singleSelect){
			tv_right_oper.setVisibility(View.GONE);
		}else{
			tv_right_oper.setVisibility(View.VISIBLE);
			setActionBarRight();
		}
	}
	/**
	 * Shows the selection count in the send label, e.g. three chosen files append (3), and
	 * switches between two fixed text colours depending on whether anything is chosen.
	 */
	private void setActionBarRight(){
		if(ChoiceFileDataList.size()>0) {
			tv_right_oper.setTextColor(Color.parseColor("#ffffff"));
			tv_right_oper.setText("发送("+ChoiceFileDataList.size()+")");
		}
		else {
			tv_right_oper.setTextColor(Color.parseColor("#353535"));
			tv_right_oper.setText("发送");
		}
	}

	/**
	 * A missing bundle leaves singleSelect at its default, false.
	 */
	private void getExtras(Bundle bundle) {
		if (bundle != null) {
			singleSelect = bundle.getBoolean("singleSelect", false);
		}
	}

	/**
	 * Builds the grid helper with the current user's token and the click callbacks, hooks the
	 * scroll listener, then posts the first rebuild.
	 */
	public void cloudFileInit() {
		TextView text_choice = (TextView) findViewById(R.id.text_choice);
		text_choice.setVisibility(View.GONE);

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		text_section = (TextView) findViewById(R.id.text_section);

		sectionedExpandableLayoutHelper = new SectionedExpandableLayoutHelper(context,
				Users.getInstance().getCurrentUser().getToken(),
				mRecyclerView, new ItemClickListener() {
			@Override
			public void onSelectItem(CellModel item, int postion) {
				// The position is bounds-checked because the helper's rows and rowItems
				// can differ in length during a rebuild.
				if (rowItems != null && rowItems.size() > postion) {
					// Rows for section names hold Strings, so taps on them do nothing here.
					if (rowItems.get(postion) instanceof UserFileModel) {
						UserFileModel userFileModel = (UserFileModel) rowItems.get(postion);
						if(singleSelect ) {
							ArrayList<UserFileEntity> selectFileDataList=new ArrayList();
							selectFileDataList.add(userFileModel.getEntity());
							Intent intent = new Intent();
							Bundle bundle=new Bundle();
							bundle.putSerializable("choiceFile", selectFileDataList);
							intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							// Toggles by entity id: a second tap on the same file removes it. The
							// send label is then refreshed with the new count.
							if(ChoiceFileDataList.get(userFileModel.getEntity().getId())!=null) ChoiceFileDataList.remove(userFileModel.getEntity().getId());
							else ChoiceFileDataList.put(userFileModel.getEntity().getId(),userFileModel);
							setActionBarRight();
						}
					}
				}
			}
			@Override
			public void onLongPressItem(CellModel item, int postion) {

			}
			@Override
			public void itemClicked(Section section) {}

		},3);
		sectionedExpandableLayoutHelper.setIsChoice(true, -1);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();

				if (mLayoutManager instanceof LinearLayoutManager) {
					LinearLayoutManager mLinearLayoutManager = (LinearLayoutManager) mLayoutManager;
					// Each scroll event posts the first visible row's section name when that row
					// is a section, so the header follows the section at the top.
					int postion = mLinearLayoutManager.findFirstVisibleItemPosition();
					ArrayList<Object> tmp=sectionedExpandableLayoutHelper.getDataArrayList();

					// no visible item yields a negative position
					if (postion >= 0 && postion < tmp.size() && tmp.get(postion) instanceof Section) {
						Section section=(Section)tmp.get(postion);
						Message msg = new Message();
						msg.what = 2;
						msg.obj = section.getName();
						updateHandler.sendMessage(msg);
					}
				}
			}
		});

		// Posting message 1 fills the grid after cloudFileInit and onCreate return, once the
		// handler's turn comes.
		setCurrentData();
	}

	private void setCurrentData(){
		Message msg=new Message();
		msg.what=1;
		updateHandler.sendMessage(msg);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics lifecycle calls, paired here and in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
