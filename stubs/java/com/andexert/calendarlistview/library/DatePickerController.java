/*
 * Stand-in for the calendar list view library's DatePickerController (a forked copy that no
 * registry serves): what DayPickerView asks of and reports to its owner.
 */
package com.andexert.calendarlistview.library;

public interface DatePickerController {

    int getMaxYear();

    /** How many months, from this one on, the picker shows. */
    int getCountMonth();

    /** A tapped day; month is 0-based as in java.util.Calendar. */
    void onDayOfMonthSelected(int year, int month, int day);

    void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);
}
