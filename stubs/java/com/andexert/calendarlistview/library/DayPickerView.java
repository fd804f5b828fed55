/*
 * Stand-in for the calendar list view library's DayPickerView (a forked copy served nowhere): a
 * small working replacement. It shows getCountMonth() months from the current one, each as a
 * title and a 7-column grid of days; days before today are greyed and not tappable. Tapping a day
 * marks it and calls onDayOfMonthSelected(year, month, day) with a 0-based month.
 */
package com.andexert.calendarlistview.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Unlike the library's list of month views, this stub builds every month at once as rows of
 * TextViews inside a ScrollView. It never reads getMaxYear and never calls onDateRangeSelected, so
 * only single-day taps reach the controller.
 */
public class DayPickerView extends ScrollView {
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private DatePickerController controller;
    private TextView selected;

    public DayPickerView(Context context) {
        this(context, null);
    }

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(DatePickerController controller) {
        this.controller = controller;
        removeAllViews();
        selected = null;
        LinearLayout months = new LinearLayout(getContext());
        months.setOrientation(LinearLayout.VERTICAL);
        Calendar today = Calendar.getInstance();
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < controller.getCountMonth(); i++) {
            addMonth(months, month, today);
            month.add(Calendar.MONTH, 1);
        }
        addView(months);
    }

    private void addMonth(LinearLayout parent, Calendar month, Calendar today) {
        final int year = month.get(Calendar.YEAR);
        final int monthIndex = month.get(Calendar.MONTH);
        TextView title = new TextView(getContext());
        title.setText(year + "年" + (monthIndex + 1) + "月");
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 16, 0, 16);
        parent.addView(title);

        LinearLayout row = newRow(parent);
        for (String w : WEEK) {
            row.addView(cell(w));
        }
        int firstColumn = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        row = newRow(parent);
        for (int c = 0; c < firstColumn; c++) {
            row.addView(cell(""));
        }
        boolean thisMonth = year == today.get(Calendar.YEAR) && monthIndex == today.get(Calendar.MONTH);
        for (int d = 1; d <= days; d++) {
            if ((firstColumn + d - 1) % 7 == 0 && d > 1) {
                row = newRow(parent);
            }
            final int day = d;
            TextView cell = cell(String.valueOf(d));
            if (thisMonth && d < today.get(Calendar.DAY_OF_MONTH)) {
                cell.setTextColor(Color.LTGRAY);
            } else {
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selected != null) {
                            selected.setBackgroundColor(Color.TRANSPARENT);
                        }
                        selected = (TextView) v;
                        selected.setBackgroundColor(Color.rgb(0x9c, 0xc8, 0xf0));
                        controller.onDayOfMonthSelected(year, monthIndex, day);
                    }
                });
            }
            row.addView(cell);
        }
        int filled = (firstColumn + days) % 7;
        for (int c = filled; c > 0 && c < 7; c++) {
            row.addView(cell(""));
        }
    }

    private LinearLayout newRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row);
        return row;
    }

    private TextView cell(String text) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, 12, 0, 12);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }
}
