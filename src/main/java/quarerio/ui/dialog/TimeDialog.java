/*
 * Builds its two NumberPickers in onCreate from the values the constructor stores. The constructor
 * sets those fields before its show() call, which runs onCreate. Both pickers share one formatter
 * that pads to two digits, and OK formats the picked values the same way before handing them to
 * the ResultHandler. The left button only dismisses.
 */
package quarerio.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.pritero.quarerio.R;

import java.util.Locale;

/**
 * Picks an hour and a minute; the constructor shows it. For today the hours before the given
 * hour cannot be picked. OK hands both on as two-digit strings ("09", "05").
 */
public class TimeDialog extends Dialog {

    public interface ResultHandler {
        void handle(String hour, String minute);
    }

    private final ResultHandler resultHandler;
    private final boolean isToday;
    private final int hour;
    private final int minute;

    public TimeDialog(Activity activity, ResultHandler resultHandler, boolean isToday, int hour, int minute) {
        super(activity, R.style.UikitDialog);
        this.resultHandler = resultHandler;
        this.isToday = isToday;
        this.hour = hour;
        this.minute = minute;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_dialog);
        final NumberPicker hourPicker = (NumberPicker) findViewById(R.id.picker_hour);
        final NumberPicker minutePicker = (NumberPicker) findViewById(R.id.picker_minute);
        // On today the lowest hour is the given one, so hour 14 leaves 14 to 23; on other days all
        // 24 hours can be picked. Minutes are never limited, so on today 14:05 can still be set to
        // 14:00.
        hourPicker.setMinValue(isToday ? hour : 0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(hour);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(minute);
        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Locale.US keeps the digits ASCII, so 5 shows as "05" whatever the device locale.
                return String.format(Locale.US, "%02d", value);
            }
        };
        hourPicker.setFormatter(twoDigits);
        minutePicker.setFormatter(twoDigits);
        findViewById(R.id.dialog_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.dialog_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The values are read after dismiss, which only hides the dialog and leaves the
                // pickers' values in place.
                resultHandler.handle(String.format(Locale.US, "%02d", hourPicker.getValue()),
                        String.format(Locale.US, "%02d", minutePicker.getValue()));
            }
        });
    }
}
