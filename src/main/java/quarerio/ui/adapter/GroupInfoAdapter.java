/*
 * Feeds a list view of member avatars. setListViewdate swaps in the list and updateListView asks
 * the view to redraw, so a change shows only after both calls. getView reuses a recycled
 * HeadImageView or builds one sized from 50dp, then loads the member's avatar URL with a default
 * icon.
 */
package quarerio.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pritero.quarerio.R;

import java.util.ArrayList;
import java.util.List;

import quarerio.common.HeadImageView;
import quarerio.model.SessionMember;

/**
 * The avatars of a meeting's members, one 50dp cell each, for the meeting's member row.
 */
public class GroupInfoAdapter extends BaseAdapter {
    private final Context context;
    private List<SessionMember> members = new ArrayList<SessionMember>();

    public GroupInfoAdapter(Context context) {
        this.context = context;
    }

    /** The members to show; updateListView() shows them. */
    public void setListViewdate(List<SessionMember> members) {
        // Null becomes an empty list, so getCount gives 0 instead of failing. A non-null list is
        // kept as given, not copied.
        this.members = members == null ? new ArrayList<SessionMember>() : members;
    }

    public void updateListView() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast straight back, since every cell this adapter builds is a
        // HeadImageView.
        HeadImageView head = (HeadImageView) convertView;
        if (head == null) {
            // 50dp in pixels for this screen; for example, 150 px at density 3, with a padding of
            // a tenth, 15 px.
            int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    context.getResources().getDisplayMetrics()));
            int padding = size / 10;
            head = new HeadImageView(context, null);
            head.setLayoutParams(new AbsListView.LayoutParams(size, size));
            head.setPadding(padding, padding, padding, padding);
            head.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Loaded on each call, for reused and new cells alike, so a recycled cell shows its
        // current member.
        head.loadBuddyAvatarbyurl(members.get(position).getEntity().getAvatarUrl(), R.drawable.default_person_icon);
        return head;
    }
}
