/*
 * Chains two platform dialogs: the date picker's callback opens the time picker, and only the last
 * choice sends the result, so a dismissed dialog sends nothing. One Calendar carries the starting
 * values into both pickers and the picked day into the final text.
 */
package quarerio.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a day and, with withTime, a time of day, starting from currentTime ("yyyy-MM-dd HH:mm",
 * seconds allowed; now if it cannot be read). The result goes to the handler as message 4 with
 * the text "yyyy-MM-dd HH:mm" (or "yyyy-MM-dd" without the time).
 */
public class ChooseDateDialog {
    private static final int WHAT_TIME = 4;

    public void showDialog(final Activity activity, final boolean withTime, String currentTime, final Handler handler) {
        final Calendar calendar = Calendar.getInstance();
        if (currentTime != null) {
            try {
                // parse(String) reads only the leading part of the text, so trailing seconds are
                // ignored. Text it cannot read leaves the calendar at now.
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(currentTime));
            } catch (ParseException e) {
                // keeps now
            }
        }
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Keeps the hour and minute taken from currentTime, which the time picker then
                // opens with.
                calendar.set(year, month, day);
                if (!withTime) {
                    // DatePicker months count from 0, so month 0 prints as 01.
                    send(handler, String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                    return;
                }
                // The final true argument makes the time picker use the 24-hour clock, matching HH
                // in the output.
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        send(handler, String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DAY_OF_MONTH), hour, minute));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private static void send(Handler handler, String time) {
        Message msg = new Message();
        msg.what = WHAT_TIME;
        msg.obj = time;
        handler.sendMessage(msg);
    }
}
