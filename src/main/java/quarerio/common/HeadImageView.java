package quarerio.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.utils.StringUtil;

import quarerio.manage.Users;

/**
 * A user's avatar. A URL without a host is an attachment path on the attachment server; the
 * picture loads with the current user's token, showing the default until it arrives.
 */
public class HeadImageView extends ImageView {
    private static final String ATTACHMENT_BASE = "https://attachment.galtavio.com/v1/";

    public HeadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadBuddyAvatarbyurl(String url, int defaultRes) {
        if (StringUtil.isEmpty(url)) {
            ImagePool.getInstance(getContext()).load(null, null, this, defaultRes);
            return;
        }
        if (!url.contains("http")) {
            url = ATTACHMENT_BASE + url;
        }
        ImagePool.getInstance(getContext()).load(url, Users.getInstance().getCurrentUser().getToken(), this, defaultRes);
    }
}
