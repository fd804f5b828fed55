/*
 * Fills one page of an emoji grid that starts at startIndex, showing EmojiManager drawables and a
 * delete button as the page's last cell.
 */
package quarerio.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.y2w.uikit.R;
import com.y2w.uikit.common.EmojiManager;

public class EmojiAdapter extends BaseAdapter {

    private int startIndex;
    private Context context;
    public EmojiAdapter(Context mContext,int startIndex) {
        this.context = mContext;
        this.startIndex = startIndex;
    }
    /**
     * The +1 adds the cell for the delete button; with 100 emojis and startIndex 84, min(17, 28)
     * gives 17 cells: emojis 84 to 99, then the delete button at index 100.
     */
    @Override
    public int getCount() {
        // a page shows at most 28 cells
        return Math.min(EmojiManager.getDisplayCount() - startIndex + 1, 28);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return startIndex + position;
    }

    @SuppressLint({ "ViewHolder", "InflateParams" }) @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.lyy_emoji_item, null);
        ImageView emojiThumb = (ImageView) v.findViewById(R.id.imgEmoji);

        int count = EmojiManager.getDisplayCount();
        int index = startIndex + position;

        // Position 27 is the last of the 28 cells, so a full page ends with delete; a shorter
        // final page puts it at index == count, the extra cell getCount added. A new row is
        // inflated on every call.
        if (position == 27 || index == count) { // delete btn
            emojiThumb.setBackgroundResource(R.drawable.nim_emoji_del);
        } else if (index < count) {
            emojiThumb.setBackgroundDrawable(EmojiManager.getDisplayDrawable(context, index));
        }

        return v;
    }

}
