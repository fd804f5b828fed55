/*
 * Shows a flat list that mixes Section headers and CellModel file cells as a RecyclerView grid,
 * where each header spans a whole row and each cell takes one column. The constructor computes a
 * cell height from the screen width, keeps it in static fields and installs a span lookup on the
 * caller's GridLayoutManager. For a cell, onBindViewHolder picks a thumbnail, a file-type badge, a
 * choice mark and an upload-progress overlay from its CellModel. It also sends taps and long
 * presses to ItemClickListener. For a header it sends title taps to ItemClickListener and toggle
 * changes to SectionStateChangeListener. The choice-mode flag set through isChoice changes both
 * how cells are drawn and what a tap does.
 */
package com.telmetro.sectiongridview.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telmetro.sectiongridview.R;
import com.telmetro.sectiongridview.models.CellModel;
import com.y2w.uikit.common.ImageHandler;
import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.customcontrols.view.RoundProgressBar;
import com.y2w.uikit.utils.StringUtil;

import java.util.ArrayList;

public class SectionedExpandableGridAdapter extends RecyclerView.Adapter<SectionedExpandableGridAdapter.ViewHolder> {

    /**
     * Layout resource ids double as view-type codes, so onCreateViewHolder can inflate the
     * viewType it is given directly and ViewHolder can tell the two row kinds apart by it.
     */
    private static final int VIEW_TYPE_SECTION = R.layout.layout_section;
    private static final int VIEW_TYPE_ITEM = R.layout.layout_item;
    /**
     * Cell height in pixels, shared by every adapter instance because it is static; while it is 0,
     * ViewHolder keeps the layout's own height.
     */
    private static int viewHight = 0;

    /**
     * Screen width minus 20 pixels, rewritten each time an adapter is constructed; a 1080 px wide
     * screen gives 1060.
     */
    private static int displayWidth;
    /**
     * Rows in display order: Section entries are headers and every other entry is cast to
     * CellModel when bound. The caller's list is kept by reference, so later changes to it show up
     * here once the adapter is notified.
     */
    private ArrayList<Object> mDataArrayList;
    private final Context mContext;
    /**
     * Passed unchanged to every ImagePool.load call along with the thumbnail path.
     */
    private final String fileToken;
    private final ItemClickListener mItemClickListener;
    private final SectionStateChangeListener mSectionStateChangeListener;

    /**
     * Selection-mode flag, read both when a cell is bound and when it is tapped.
     */
    private boolean isChoice;

    public SectionedExpandableGridAdapter(Context context, String fileToken, ArrayList<Object> dataArrayList,
                                          final GridLayoutManager gridLayoutManager, ItemClickListener itemClickListener, SectionStateChangeListener sectionStateChangeListener) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        displayWidth = dm.widthPixels - 20;
        // Continuing the 1080 px example, 1060 / 3 = 353 by integer division, a height that fits
        // three cells per row.
        viewHight = displayWidth/3;

        mContext = context;
        this.fileToken = fileToken;
        mItemClickListener = itemClickListener;
        mSectionStateChangeListener = sectionStateChangeListener;
        mDataArrayList = dataArrayList;

        // Setup the GridLayoutManager single Cell span size lookup
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header fills every span, for example all 3 when the span count is 3, so it
                // always starts its own row, while each cell takes one span. The entry is looked
                // up on every call, so later edits to mDataArrayList are followed.
                return isSection(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Only stores the flag. Rows already on screen keep their old look until they are bound again,
     * so the adapter has to be refreshed before they change.
     */
    public void isChoice(boolean isChoice){
        this.isChoice = isChoice;
    }

    public boolean getIsChoice(){
        return isChoice;
    }

    /**
     * Type test on the entry at position; an index outside the list makes ArrayList.get throw.
     */
    private boolean isSection(int position) {
        return mDataArrayList.get(position) instanceof Section;
    }

    @Override
    public SectionedExpandableGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // viewType is a layout id (see VIEW_TYPE_ITEM and VIEW_TYPE_SECTION), so it is inflated as
        // is; the RecyclerView attaches the view itself.
        final View view = LayoutInflater.from(mContext).inflate(viewType, parent, false);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // A cell draws its thumbnail and badge first, then the choice mark, then the upload
        // overlay, and finally sets its click handlers. Each branch sets the visibility of every
        // view it uses, because a recycled holder still shows the state of its previous row.
        if (holder.viewType == VIEW_TYPE_ITEM) {
            final CellModel item = (CellModel) mDataArrayList.get(position);

            holder.setId(item.getId());

            String status = item.getStatus();
            String fileName = item.getName();
            String ext = item.getType();

            // A null or empty type falls back to the text after the last dot in the name,
            // lowercased. For example, "Report.PDF" gives "pdf", while "README" has no dot and
            // leaves ext empty.
            if ((ext == null || ext.equals("")) && fileName != null && fileName.lastIndexOf(".") >= 0) {
                ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            }

            holder.itemTitleTextView.setText(fileName);

            // With no extension the title is shown over the thumbnail, with the generic
            // placeholder and no badge.
            if (ext == null || ext.equals("")) {
                holder.itemSignTextView.setVisibility(View.GONE);
                holder.itemSignImageView.setVisibility(View.GONE);
                holder.itemTitleTextView.setVisibility(View.VISIBLE);
                ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_other);
            }else {
                // The badge image is hidden first; only the video branch turns it back on.
                holder.itemSignImageView.setVisibility(View.GONE);
                // The checks run in this order and the first match wins, so an extension that two
                // checks accept gets the look of the earlier one.
                if (StringUtil.isImageWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.GONE);
                    holder.itemTitleTextView.setVisibility(View.GONE);

                    if(item.getThum().startsWith("http")) {
                        ImagePool.getInstance(mContext).load(ImageHandler.getAvatarLarge(item.getThum()), fileToken, holder.item_BgImageView, R.drawable.img_default);
                    }else{
                        ImagePool.getInstance(mContext).load("file://" + item.getThum(), fileToken, holder.item_BgImageView, R.drawable.img_default);
                    }
                } else if (StringUtil.isPdfFileWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    // Each document type shows a short letter badge with its background cleared,
                    // and has its own placeholder until the thumbnail loads.
                    holder.itemSignTextView.setText("PDF");
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_pdf);
                } else if (StringUtil.isPPTFileWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    holder.itemSignTextView.setText("P");
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_ppt);
                } else if (StringUtil.isDocFileWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    holder.itemSignTextView.setText("W");
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_doc);
                } else if (StringUtil.isXlsFileWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    holder.itemSignTextView.setText("X");
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_xls);
                } else if (StringUtil.isZIPFileWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    // ZIP, audio, apk and wb files, and any unmatched type, show the extension
                    // itself in upper case as the badge; for example "zip" becomes "ZIP".
                    holder.itemSignTextView.setText(ext.toUpperCase());
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_other);
                } else if (StringUtil.isTxtFileWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    holder.itemSignTextView.setText("T");
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_txt);
                } else if (StringUtil.isAudioWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    holder.itemSignTextView.setText(ext.toUpperCase());
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_other);
                } else if (StringUtil.isVideoWithSuffixName(ext)) {
                    // Video cells replace the text badge with the video icon and load the
                    // thumbnail the same way images do, from a remote or a local path.
                    holder.itemSignTextView.setVisibility(View.GONE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    holder.itemSignImageView.setVisibility(View.VISIBLE);
                    holder.itemSignImageView.setImageResource(R.drawable.sign_video);
                    if(item.getThum().startsWith("http")) {
                        ImagePool.getInstance(mContext).load(ImageHandler.getAvatarLarge(item.getThum()), fileToken, holder.item_BgImageView, R.drawable.sign_img_video);
                    }else{
                        ImagePool.getInstance(mContext).load("file://" + item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_video);
                    }
                } else if (StringUtil.isApkFileWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    holder.itemSignTextView.setText(ext.toUpperCase());
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_other);
                } else if (StringUtil.isWbFileWithSuffixName(ext)) {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    holder.itemSignTextView.setText(ext.toUpperCase());
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_wb);
                } else {
                    holder.itemSignTextView.setVisibility(View.VISIBLE);
                    holder.itemTitleTextView.setVisibility(View.VISIBLE);
                    holder.itemSignTextView.setText(ext.toUpperCase());
                    holder.itemSignTextView.setBackgroundResource(0);
                    ImagePool.getInstance(mContext).load(item.getThum(), fileToken, holder.item_BgImageView, R.drawable.sign_img_other);
                }
            }


            // Outside choice mode the mark is hidden whatever item.isChoice() holds, so a stored
            // selection is still there when the mode is switched on again.
            if (isChoice) {
                holder.itemChoiceImageView.setVisibility(View.VISIBLE);
                if (item.isChoice()){
                    holder.itemChoiceImageView.setImageResource(R.drawable.file_choice);
                }else{
                    holder.itemChoiceImageView.setImageResource(R.drawable.file_unchoice);
                }
            } else {
                holder.itemChoiceImageView.setVisibility(View.GONE);
            }

            // The overlay follows the upload status. "loading" with progress 0 shows the waiting
            // text, and "loading" with progress 40 shows the ring at 40. "failed" shows the
            // failure text. Any other status, or an empty one, hides the overlay.
            if (!StringUtil.isEmpty(status)) {
                if (status.equals("loading")){
                    if(item.getProgress() == 0){
                        holder.rl_loadinfo.setVisibility(View.VISIBLE);
                        holder.rb_image.setVisibility(View.GONE);
                        holder.text_error.setVisibility(View.VISIBLE);
                        holder.text_error.setText("等待上传");
                    }else {
                        holder.rl_loadinfo.setVisibility(View.VISIBLE);
                        holder.rb_image.setVisibility(View.VISIBLE);
                        holder.text_error.setVisibility(View.GONE);
                        holder.rb_image.setProgress(item.getProgress());
                    }
                }else if (status.equals("failed")){
                    holder.rl_loadinfo.setVisibility(View.VISIBLE);
                    holder.rb_image.setVisibility(View.GONE);
                    holder.text_error.setVisibility(View.VISIBLE);
                    holder.text_error.setText("上传失败\n请手动删除");
                }else {
                    holder.rl_loadinfo.setVisibility(View.GONE);
                }
            }else {
                holder.rl_loadinfo.setVisibility(View.GONE);
            }

            // The listeners are replaced on every bind, so each one captures the item and position
            // of this bind.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isChoice) {
                        // In choice mode a tap flips the item's flag and redraws the mark on this
                        // holder at once, without a rebind. onSelectItem is called in both modes,
                        // after the flip.
                        item.setChoice(!item.isChoice());
                        if (item.isChoice()){
                            holder.itemChoiceImageView.setImageResource(R.drawable.file_choice);
                        }else{
                            holder.itemChoiceImageView.setImageResource(R.drawable.file_unchoice);
                        }
                    }
                    mItemClickListener.onSelectItem(item, position);
                }
            });

            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mItemClickListener.onLongPressItem(item, position);
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });
        } else if (holder.viewType == VIEW_TYPE_SECTION) {
            final Section section = (Section) mDataArrayList.get(position);
            // A header row shows only the section's name.
            holder.sectionTextView.setText(section.getName());

            // Click listeners
            holder.sectionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the title goes to ItemClickListener and does not touch the toggle.
                    mItemClickListener.itemClicked(section);
                }
            });
            // The toggle shows section.isExpanded. The listener passes the new checked state as
            // isOpen. A recycled row's listener, for the section it showed before, is dropped first.
            holder.sectionToggleButton.setOnCheckedChangeListener(null);
            holder.sectionToggleButton.setChecked(section.isExpanded);
            holder.sectionToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // This handler does not change section.isExpanded or the list, so the listener
                    // has to update them for the grid to open or close.
                    mSectionStateChangeListener.onSectionStateChanged(section, b);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Headers and cells are counted together because they share one list.
        return mDataArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns a layout id, which onCreateViewHolder then inflates.
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }

    /**
     * Holds the views of either row kind. Only the fields for the kind given by viewType are
     * looked up; the rest stay null.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        View view;
        TextView itemTitleTextView;
        TextView itemSignTextView;
        ImageView itemSignImageView;
        ImageView itemChoiceImageView;
        ImageView item_BgImageView;
        TextView sectionTextView;
        ToggleButton sectionToggleButton;
        RoundProgressBar rb_image;
        TextView text_error;
        RelativeLayout rl_loadinfo;

        /**
         * Id of the CellModel last bound, set in onBindViewHolder; header holders never set it.
         */
        private String itemId;

        public String getId() {
            return itemId;
        }

        public void setId(String itemId) {
            this.itemId = itemId;
        }

        public ViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            this.view = view;
            // The tag lets code that holds only the row view get this holder back.
            view.setTag(this);
            if (viewType == VIEW_TYPE_ITEM) {
                itemTitleTextView = (TextView) view.findViewById(R.id.text_title);
                itemSignTextView = (TextView) view.findViewById(R.id.text_sign);
                itemSignImageView = (ImageView) view.findViewById(R.id.img_sign);
                itemChoiceImageView = (ImageView) view.findViewById(R.id.img_choice);
                item_BgImageView = (ImageView) view.findViewById(R.id.item_bg);
                rl_loadinfo = (RelativeLayout) view.findViewById(R.id.rl_loadinfo);
                rb_image = (RoundProgressBar) view.findViewById(R.id.rb_image);
                text_error = (TextView) view.findViewById(R.id.text_error);
                // Cells take the fixed height from the constructor. The view was inflated against
                // its parent, so its layout params exist and can be changed here.
                if(viewHight != 0){
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = viewHight;
                    view.setLayoutParams(params);
                }
            } else {
                sectionTextView = (TextView) view.findViewById(R.id.text_section);
                sectionToggleButton = (ToggleButton) view.findViewById(R.id.toggle_button_section);
            }
        }
    }
}
