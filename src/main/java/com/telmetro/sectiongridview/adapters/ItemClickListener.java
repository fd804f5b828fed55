/*
 * Defines the callbacks for header taps, file-cell taps and file-cell long presses.
 */
package com.telmetro.sectiongridview.adapters;

import com.telmetro.sectiongridview.models.CellModel;

public interface ItemClickListener {

    void itemClicked(Section section);

    void onSelectItem(CellModel item, int pos);

    void onLongPressItem(CellModel item, int pos);
}
