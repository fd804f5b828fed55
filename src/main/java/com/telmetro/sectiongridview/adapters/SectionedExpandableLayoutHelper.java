/*
 * Keeps sectioned cell data for a grid RecyclerView and flattens it into the one list the adapter
 * displays. Sections map to their cells in insertion order, and a second map from title to Section
 * serves lookups. The add and remove calls change only these maps, and the display list is rebuilt
 * only when notifyDataSetChanged runs, so callers must call it after edits. The adapter reports
 * expand and collapse back through onSectionStateChanged, which triggers a rebuild. Progress
 * updates write into cells in the flat list and redraw the matching visible cell directly.
 */
package com.telmetro.sectiongridview.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telmetro.sectiongridview.R;
import com.telmetro.sectiongridview.models.CellModel;
import com.y2w.uikit.customcontrols.view.RoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedExpandableLayoutHelper implements SectionStateChangeListener {

    private LinkedHashMap<Section, ArrayList<CellModel>> mSectionDataMap;
    /**
     * The flat list holds each Section followed by its cells; it is cleared and refilled in place,
     * so the instance given to the adapter stays the same.
     */
    private ArrayList<Object> mDataArrayList;
    RecyclerView recyclerView;


    //mSectionMap to contain section reference with section title as a key for
    //ease of implementation and to make the code more readable
    private HashMap<String,Section> mSectionMap;
    private SectionedExpandableGridAdapter mSectionedExpandableGridAdapter;

    public SectionedExpandableLayoutHelper(Context context,String fileToken,
                                           RecyclerView recyclerView,
                                           ItemClickListener itemClickListener
                                           ,int spanCount) {

        mSectionDataMap = new LinkedHashMap<>();//keeps sections in insertion order
        mDataArrayList = new ArrayList<>();
        mSectionMap = new HashMap<>();
        this.recyclerView = recyclerView;
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context,spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        mSectionedExpandableGridAdapter = new SectionedExpandableGridAdapter(context,fileToken,mDataArrayList,gridLayoutManager,itemClickListener,this);
        recyclerView.setAdapter(mSectionedExpandableGridAdapter);

    }

    public void notifyDataSetChanged() {
        generateDataList();
        mSectionedExpandableGridAdapter.notifyDataSetChanged();

    }

    //发送端进度监听 更新
    public void notifyItemChanged(String id,int progress) {
        // With nothing listed or no RecyclerView, the update is dropped.
        if(mDataArrayList == null || mDataArrayList.size() <= 0 || recyclerView == null)
            return;
        // The first cell with a matching id gets its progress stored even when no view shows it.
        for(int j = 0 ; j < mDataArrayList.size() ; j ++){
            if(mDataArrayList.get(j) instanceof CellModel){
                if(id.equals(((CellModel)mDataArrayList.get(j)).getId())){
                    //更新数据
                    ((CellModel)mDataArrayList.get(j)).setProgress(progress);
                    //更新界面
                    View v = recyclerView.getLayoutManager().findViewByPosition(j);
                    // Positions not currently laid out have no view, so only the data update
                    // applies.
                    if(v == null)return;
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                    String tag = ((SectionedExpandableGridAdapter.ViewHolder)holder).getId();

                    // A recycled holder may now show another cell, so the view is touched only if
                    // its id still matches.
                    if(tag == null || !tag.equals(id))return;
                    RoundProgressBar progressBar = (RoundProgressBar)v.findViewById(R.id.rb_image);
                    TextView textError = (TextView)v.findViewById(R.id.text_error);
                    // Progress 0 leaves the view unchanged and 400 shows the failure text with the
                    // bar hidden; any other value, say 57, shows the bar at 57.
                    if(progress != 0){
                        if(progress == 400){
                            textError.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            textError.setText("上传失败\n请手动删除");
                        }else{
                            textError.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(progress);
                        }
                    }

                    // Only the first matching cell is updated; later cells with the same id are
                    // skipped.
                    break;
                }

            }
        }

    }

    /**
     * The position indexes the flat list, headers included: with section A of two cells then
     * section B, index 0 is A's header, 1 and 2 are A's cells, and 3 is B's header. The cell at
     * that position is marked chosen and all others are cleared; a header index chooses no cell.
     */
    public void setIsChoice(boolean isChoice,int postion){

        for (int i=0 ;i<mDataArrayList.size() ; i++){
            if(mDataArrayList.get(i) instanceof  CellModel){
                if(i != postion){
                    ((CellModel)mDataArrayList.get(i)).setChoice(false);
                }else{
                    ((CellModel)mDataArrayList.get(i)).setChoice(true);
                }

            }
        }

        mSectionedExpandableGridAdapter.isChoice(isChoice);
        mSectionedExpandableGridAdapter.notifyDataSetChanged();

    }

    public boolean getIsChoice(){
        return mSectionedExpandableGridAdapter.getIsChoice();
    }

    public void addSection(String sectionText, ArrayList<CellModel> cellItemList) {
        Section section = new Section(sectionText);

        // The cell list is stored as given, so the caller's later changes to it show up on the
        // next rebuild.
        mSectionMap.put(sectionText,section);
        mSectionDataMap.put(section,cellItemList);
    }


    public void addItem(String sectionText, CellModel cellItem) {
        // The title must have been added first; an unknown title yields a null list and a
        // NullPointerException.
        mSectionDataMap.get(mSectionMap.get(sectionText)).add(cellItem);
    }

    public void removeItem(String sectionText, CellModel cellItem) {
        // Only the first element equal to the given cell is removed.
        mSectionDataMap.get(mSectionMap.get(sectionText)).remove(cellItem);
    }

    public void removeSection(String sectionText) {
        // The Section is looked up before its title mapping is dropped, because the data map is
        // keyed by Section.
        mSectionDataMap.remove(mSectionMap.get(sectionText));
        mSectionMap.remove(sectionText);
    }

    //清空已添加的section 和 数据
    public void removeAllSection() {
        // The flat display list keeps its old contents until the next notifyDataSetChanged.
        mSectionDataMap.clear();
        mSectionMap.clear();
    }

    //This method is responsible for converting mSectionDataMap that is holding all the
    //information of the adapter to a single arraylist. All the items added here will be
    //displayed in the recyclerview
    private void generateDataList() {
        // Two sections with cells {a, b} and {c} give [S1, a, b, S2, c].
        mDataArrayList.clear();
        for (Map.Entry<Section,ArrayList<CellModel>> entry : mSectionDataMap.entrySet()) {
            mDataArrayList.add(entry.getKey());
            mDataArrayList.addAll(entry.getValue());
        }
    }

    public ArrayList<Object> getDataArrayList(){
        return mDataArrayList;
    }

    @Override
    public void onSectionStateChanged(Section section, boolean isOpen) {
        // The rebuild adds every section's cells whatever this flag is; only the flag changes here
        // before the refresh.
        section.isExpanded = isOpen;
        notifyDataSetChanged();
    }
}
