/*
 * The options list is handed straight to the ArrayAdapter built in onCreate, so a row's position
 * is also its index in options. A tap dismisses the dialog first and then reports the option's
 * text and position to the listener, if one is set.
 */
package quarerio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pritero.quarerio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of options added before show(). A tapped option closes the dialog and is reported with
 * its position.
 */
public class Y2wDialog extends Dialog {

    public interface onOptionClickListener {
        void onOptionClick(String option, int position);
    }

    private final List<String> options = new ArrayList<String>();
    private onOptionClickListener listener;

    public Y2wDialog(Context context) {
        super(context, R.style.UikitDialog);
        // Touching outside the options closes the dialog without any callback.
        setCanceledOnTouchOutside(true);
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void setOnOptionClickListener(onOptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.y2w_dialog_options);
        ListView list = (ListView) findViewById(R.id.dialog_options);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, options));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // With no listener set, a tap only closes the dialog.
                if (listener != null) {
                    listener.onOptionClick(options.get(position), position);
                }
            }
        });
    }
}
