/*
 * Stand-in for the calendar list view library's SimpleMonthAdapter (served nowhere): only the
 * two nested types that DatePickerController.onDateRangeSelected names. DayPickerView selects
 * single days, so no range is ever reported.
 */
package com.andexert.calendarlistview.library;

public class SimpleMonthAdapter {

    /** One day of a range. */
    public static class CalendarDay {
    }

    /** A range of days. */
    public static class SelectedDays<K> {
    }
}
