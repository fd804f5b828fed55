package com.telmetro.sectiongridview.adapters;

/**
 * A header of the section grid: its title and whether it is open. The helper keys its map by the
 * instance itself.
 */
public class Section {

    private final String name;

    public boolean isExpanded;

    public Section(String name) {
        this.name = name;
        isExpanded = true;
    }

    public String getName() {
        return name;
    }
}
