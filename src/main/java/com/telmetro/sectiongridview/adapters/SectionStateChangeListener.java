/*
 * Callback for a header row's expand toggle, passing its new checked state.
 */
package com.telmetro.sectiongridview.adapters;

public interface SectionStateChangeListener {

    void onSectionStateChanged(Section section, boolean isOpen);
}
