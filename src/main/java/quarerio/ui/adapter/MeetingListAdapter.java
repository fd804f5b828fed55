/*
 * Shows a list of meetings. Each row carries the title and time, the creator's avatar and name,
 * the participant names with their count, and the latest message with its time and unread badge.
 * The caller sets the list with setMeetingsessions and redraws with updateListView. getView caches
 * child views in a HoldView tag, and setTitle fills them from each MeetingEntity's session,
 * creator, participants and user conversation.
 */
package quarerio.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.utils.HeadTextBgProvider;
import com.y2w.uikit.utils.StringUtil;

import java.util.List;

import quarerio.common.HeadImageView;
import quarerio.entities.MeetingEntity;
import quarerio.model.SessionMember;

public class MeetingListAdapter extends BaseAdapter {
    private Context context;
    private List<MeetingEntity> meetingsessions;
    private Activity activity;
    public MeetingListAdapter(Activity activity, Context context) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Exceptions thrown while notifying the list view are caught and dropped.
     */
    public void updateListView() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    public void setMeetingsessions(List<MeetingEntity> meetingsessions) {
        this.meetingsessions = meetingsessions;
    }

    public int getCount() {
        return meetingsessions == null ? 0 : meetingsessions.size();
    }

    public Object getItem(int position) {
        return meetingsessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        HoldView holder;
        // Past-the-end positions return convertView unchanged, possibly null.
        if (position > meetingsessions.size() - 1) {
            return v;
        }

        MeetingEntity meetingEntity = meetingsessions.get(position);
        if (v == null) {
            holder = new HoldView();
            v = LayoutInflater.from(context).inflate(R.layout.meeting_list_item, null);

            holder.iv_header = (HeadImageView) v.findViewById(R.id.iv_header);
            holder.tv_header = (TextView) v.findViewById(R.id.tv_header);
            holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
            holder.tv_time = (TextView) v.findViewById(R.id.tv_time);
            holder.tv_members = (TextView) v.findViewById(R.id.tv_members);
            holder.tv_count = (TextView) v.findViewById(R.id.tv_count);
            holder.tv_create = (TextView) v.findViewById(R.id.tv_create);
            holder.tv_context = (TextView) v.findViewById(R.id.tv_context);
            holder.tv_contexttime = (TextView) v.findViewById(R.id.tv_contexttime);
            holder.viewline = v.findViewById(R.id.viewline);
            holder.conversation_list = (RelativeLayout) v.findViewById(R.id.conversation_list);
            v.setTag(holder);
        } else {
            holder = (HoldView) v.getTag();
        }


        setTitle(holder, meetingEntity, position);

        return v;
    }

    private void setTitle(HoldView holder, MeetingEntity meetingEntity, int position) {
        // Title and time are written only when the session exists, and the title only when the
        // session entity's name is not null, though the shown text comes from the extend entity;
        // otherwise a recycled row keeps its earlier title and time.
        if (meetingEntity.getSession() != null) {
            if (meetingEntity.getSession().getEntity().getName() != null) {
                holder.tv_title.setText(meetingEntity.getSession().getEntity().getSessionExtendEntity().getName());
            }
            holder.tv_time.setText(meetingEntity.getSession().getEntity().getSessionExtendEntity().getFriendlyTime());
        }
        // The avatar loads from the creator's URL with the default person icon passed alongside.
        // The text header's background is picked by HeadTextBgProvider from the number
        // StringUtil.parseAscii derives from the creator's user ID. Without a creator, these views
        // keep what the row showed before.
        if (meetingEntity.getCreateSessionMember() != null) {
            holder.iv_header.loadBuddyAvatarbyurl(meetingEntity.getCreateSessionMember().getEntity().getAvatarUrl(), R.drawable.default_person_icon);
            holder.tv_header.setBackgroundResource(HeadTextBgProvider.getTextBg(StringUtil.parseAscii(meetingEntity.getCreateSessionMember().getEntity().getUserId())));
            holder.tv_create.setText(meetingEntity.getCreateSessionMember().getEntity().getName());
        }
        // Participant names are joined with commas, followed by the count and a fixed unit in
        // parentheses; for example, Ann and Bob give "Ann,Bob(2" followed by the unit and ")". An
        // empty list gives a fixed placeholder instead. Each element is cast to SessionMember.
        String str_members = "";
        if (meetingEntity.getPartSessionMembers().size() > 0) {
            for (int i = 0; i < meetingEntity.getPartSessionMembers().size(); i++) {
                if (i != 0) {
                    str_members = str_members + ",";
                }
                str_members = str_members + ((SessionMember) meetingEntity.getPartSessionMembers().get(i)).getEntity().getName();
            }
            str_members = str_members + "(" + meetingEntity.getPartSessionMembers().size() + "人)";
        } else {
            str_members = str_members + "无";
        }
        holder.tv_members.setText(str_members);
        // Without a user conversation, the last message and its time are cleared and the badge is
        // hidden, so a recycled row shows nothing of its previous meeting.
        if (meetingEntity.getUserConversation() != null) {
            holder.tv_context.setText(meetingEntity.getUserConversation().getEntity().getLastContext());
            holder.tv_contexttime.setText(meetingEntity.getUserConversation().getEntity().getFriendlyTime());
            if (meetingEntity.getUserConversation().getEntity().getUnread() > 0) {
                holder.tv_count.setVisibility(View.VISIBLE);
                // The count is turned into a String first, because TextView.setText(int) would
                // treat the number as a string resource id.
                holder.tv_count.setText("" + meetingEntity.getUserConversation().getEntity().getUnread());
            } else {
                holder.tv_count.setVisibility(View.GONE);
            }
        } else {
            holder.tv_context.setText("");
            holder.tv_contexttime.setText("");
            holder.tv_count.setVisibility(View.GONE);
        }
    }

    /**
     * Child views of one meeting row, kept as the row's tag.
     */
    class HoldView {
        public HeadImageView iv_header;
        public TextView tv_title;
        public TextView tv_time;
        public TextView tv_header;
        public TextView tv_members;
        public TextView tv_context;
        public TextView tv_contexttime;
        public TextView tv_count;
        public TextView tv_create;
        public View viewline;
        public RelativeLayout conversation_list;
    }
}
