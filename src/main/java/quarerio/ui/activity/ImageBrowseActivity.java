/*
 * Builds the picture URL from the "content" extra and hands it to the image pool with the user's
 * token, in a zoomable view. The shared file-browse item layout is reused, with its two unneeded
 * controls hidden.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galtavio.utils.Json;
import com.pritero.quarerio.R;
import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.customcontrols.photoview.PhotoView;
import com.y2w.uikit.utils.StringUtil;

import quarerio.manage.Users;

/**
 * Shows the picture of one image message. Extras: "sessionId", "messageId" and "content" (the
 * message's JSON, whose "src" is the picture).
 */
public class ImageBrowseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browse_pager_item);
        initActionBar();
        // This layout also serves the file browser; its rb_image control and rotate button are
        // hidden here.
        findViewById(R.id.rb_image).setVisibility(View.GONE);
        findViewById(R.id.message_image_rotate).setVisibility(View.GONE);
        PhotoView iv_preview = (PhotoView) findViewById(R.id.iv_preview);
        // Stays null when there are no extras, no content or no "src"; the pool is then given a
        // null URL and the img_default placeholder.
        String url = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !StringUtil.isEmpty(bundle.getString("content"))) {
            url = new Json(bundle.getString("content")).getStr("src");
            // The "http" prefix check covers both http and https. Example: a src of "a/b.png" is
            // prefixed with the attachment base address, while a full https address is used
            // unchanged.
            if (!StringUtil.isEmpty(url) && !url.startsWith("http")) {
                url = "https://attachment.galtavio.com/v1/" + url;
            }
        }
        ImagePool.getInstance(this).load(url, Users.getInstance().getCurrentUser().getToken(), iv_preview, R.drawable.img_default);
    }

    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(getResources().getString(R.string.image_browse));
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
