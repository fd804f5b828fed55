/*
 * Shows a list of devices; each row has a name, a status icon, and a status line whose text and
 * color depend on the device's status string. The caller sets the list with setListViewdate and
 * redraws with updateListView. getView caches child views in a HoldView tag, and setTitle fills
 * them.
 */
package quarerio.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.utils.pinyinutils.SortModel;

import java.util.List;

public class MeetingDeviceAdapter extends BaseAdapter {
    private Context context;
    private List<SortModel> sortModels;
    private boolean ismodify;


    public MeetingDeviceAdapter(Context context) {
        this.context = context;
    }

    public void updateListView() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {

        }
    }


    public void setIsmodify(boolean ismodify) {
        this.ismodify = ismodify;
    }


    /**
     * Keeps the list by reference without redrawing; updateListView must follow for the change to
     * show.
     */
    public void setListViewdate(List<SortModel> sortModels) {
        this.sortModels = sortModels;
    }

    public int getCount() {
        return sortModels == null ? 0 : sortModels.size();
    }

    public Object getItem(int position) {
        return sortModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        HoldView holder;
        if (position > sortModels.size() - 1) {
            return v;
        }

        SortModel sortModel = sortModels.get(position);
        // A new row inflates tv_list_item and caches its three views in the tag; a recycled row
        // reads them back from the tag.
        if (v == null) {
            holder = new HoldView();
            v = LayoutInflater.from(context).inflate(R.layout.tv_list_item, null);
            holder.tv_name = (TextView) v.findViewById(R.id.divice_name);
            holder.tv_statu = (TextView) v.findViewById(R.id.divice_status);
            holder.divice_icon = (ImageView) v.findViewById(R.id.divice_icon);

            v.setTag(holder);
        } else {
            holder = (HoldView) v.getTag();
        }


        setTitle(holder, sortModel, position);

        return v;
    }

    /**
     * Status "0" and "1" both give the online icon with the extend text in one color; "2" gives
     * the offline icon with the extend text in a second color. Any other string gives the offline
     * icon with a fixed message in that second color. Every branch sets the icon, the text and the
     * color, so a recycled row keeps nothing from its previous device.
     */
    private void setTitle(HoldView holder, SortModel model, int position) {
        holder.tv_name.setText(model.getName());
        if (model.getStatus().equals("0")) {
            holder.divice_icon.setImageResource(R.drawable.device_tv_online);
            holder.tv_statu.setText(model.getExtend());
            holder.tv_statu.setTextColor(Color.parseColor("#2fb3ff"));
        } else if (model.getStatus().equals("1")) {
            holder.divice_icon.setImageResource(R.drawable.device_tv_online);
            holder.tv_statu.setText(model.getExtend());
            holder.tv_statu.setTextColor(Color.parseColor("#2fb3ff"));
        } else if (model.getStatus().equals("2")) {
            holder.divice_icon.setImageResource(R.drawable.device_tv_offline);
            holder.tv_statu.setText(model.getExtend());
            holder.tv_statu.setTextColor(Color.parseColor("#999999"));
        } else {
            holder.divice_icon.setImageResource(R.drawable.device_tv_offline);
            holder.tv_statu.setText("正在扫描tv");
            holder.tv_statu.setTextColor(Color.parseColor("#999999"));
        }
    }

    class HoldView {
        public ImageView divice_icon;
        public TextView tv_name;
        public TextView tv_statu;
    }

}
