/*
 * Turns the launch extras into one list of GalleryEntity and shows each entry as a
 * MoreImageBrowseFragment page in a PhotoViewPager, with an "n/total" counter above it. getExtras
 * must run before the fragments are built, because the loop over galleryEntities makes one page
 * per entry. The page-change listener and the first call after setCurrentItem both go through
 * showIndex, so the counter follows the visible page.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritero.quarerio.R;

import java.util.ArrayList;

import quarerio.base.AppContext;
import quarerio.entities.GalleryEntity;
import quarerio.ui.adapter.MessageFragementPagerAdapter;
import quarerio.ui.fragment.MoreImageBrowseFragment;
import quarerio.ui.widget.PhotoViewPager;

/**
 * Pages through pictures. Callers pass either "imgurls" (urls) with "currentpage", "gallerylist"
 * (GalleryEntity list) with "position", or one "galeryentity" (from a chat message).
 */
public class MoreImageBrowseActivity extends FragmentActivity {
    /**
     * Filled only by getExtras. Its order is the page order and its size is the counter's total.
     */
    private ArrayList<GalleryEntity> galleryEntities = new ArrayList<GalleryEntity>();
    /**
     * Start page taken from the extras. It stays 0 when no start page is given or when a single
     * entity is passed.
     */
    private int position;
    private TextView tv_index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_image_browse);
        getExtras(getIntent().getExtras());
        initActionBar();
        tv_index = (TextView) findViewById(R.id.tv_index);
        PhotoViewPager vp_pager = (PhotoViewPager) findViewById(R.id.vp_image_viewPager);
        ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
        for (GalleryEntity galleryEntity : galleryEntities) {
            fragmentList.add(MoreImageBrowseFragment.newInstance(this, AppContext.getAppContext(), galleryEntity));
        }
        vp_pager.setAdapter(new MessageFragementPagerAdapter(getSupportFragmentManager(), fragmentList));
        vp_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                showIndex(page);
            }
        });
        // Out-of-range starts fall back to the first page: with 3 pictures a position of 5 or -1
        // opens page 0 and shows "1/3".
        if (position < 0 || position >= galleryEntities.size()) position = 0;
        vp_pager.setCurrentItem(position);
        showIndex(position);
    }

    private void getExtras(Bundle bundle) {
        // Without extras the list stays empty, so the pager gets no pages and the counter is
        // blank.
        if (bundle == null) return;
        ArrayList<String> imgurls = bundle.getStringArrayList("imgurls");
        ArrayList<GalleryEntity> gallerylist = (ArrayList<GalleryEntity>) bundle.getSerializable("gallerylist");
        GalleryEntity galeryentity = (GalleryEntity) bundle.getSerializable("galeryentity");
        // Only one source is used, in this priority: the url list, then the gallery list, then the
        // single entity.
        if (imgurls != null) {
            for (String url : imgurls) {
                // Each url becomes a bare GalleryEntity that holds only its url.
                GalleryEntity galleryEntity = new GalleryEntity();
                galleryEntity.setUrl(url);
                galleryEntities.add(galleryEntity);
            }
            // "currentpage" goes with url lists and "position" with gallery lists.
            position = bundle.getInt("currentpage", 0);
        } else if (gallerylist != null) {
            galleryEntities.addAll(gallerylist);
            position = bundle.getInt("position", 0);
        } else if (galeryentity != null) {
            galleryEntities.add(galeryentity);
        }
    }

    private void showIndex(int page) {
        // Pages are 0-based and the counter is 1-based: page 2 of 5 shows "3/5".
        tv_index.setText(galleryEntities.isEmpty() ? "" : (page + 1) + "/" + galleryEntities.size());
    }

    private void initActionBar() {
        // Replaces the system title with the custom view actionbar_chat, whose close button ends
        // the screen.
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
