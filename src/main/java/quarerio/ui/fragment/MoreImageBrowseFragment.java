/*
 * Builds one pager page. newInstance stores the GalleryEntity in the fragment's arguments, and
 * onCreateView reads it back and loads its URL into the PhotoView with the current user's token.
 * Only the entity travels in the arguments; the rotate flag is a plain field that defaults to
 * true, so setIsrotate has to be called before onCreateView runs.
 */
package quarerio.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.customcontrols.photoview.PhotoView;

import quarerio.entities.GalleryEntity;
import quarerio.manage.Users;

/**
 * One page of an image browser: the picture of a GalleryEntity in a zoomable PhotoView, with a
 * button that turns it by 90 degrees unless setIsrotate(false) hides it.
 */
public class MoreImageBrowseFragment extends Fragment {
    private static final String ARG_GALLERY = "galleryEntity";

    private boolean isrotate = true;

    /**
     * Passes the entity through the arguments Bundle, where onCreateView reads it back.
     */
    public static Fragment newInstance(Activity activity, Context context, GalleryEntity galleryEntity) {
        MoreImageBrowseFragment fragment = new MoreImageBrowseFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_GALLERY, galleryEntity);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setIsrotate(boolean isrotate) {
        this.isrotate = isrotate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_browse_pager_item, container, false);
        final PhotoView iv_preview = (PhotoView) view.findViewById(R.id.iv_preview);
        view.findViewById(R.id.rb_image).setVisibility(View.GONE);
        TextView rotateButton = (TextView) view.findViewById(R.id.message_image_rotate);
        if (isrotate) {
            rotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap adds 90 degrees and wraps at 360, so 270 turns to 0 instead of 360.
                    iv_preview.setRotation((iv_preview.getRotation() + 90) % 360);
                }
            });
        } else {
            rotateButton.setVisibility(View.GONE);
        }
        GalleryEntity galleryEntity = (GalleryEntity) getArguments().getSerializable(ARG_GALLERY);
        // A missing entity is passed on as a null URL instead of failing here.
        String url = galleryEntity != null ? galleryEntity.getUrl() : null;
        // The load takes the signed-in user's token, so Users must hold a current user when the
        // page is built.
        ImagePool.getInstance(getActivity()).load(url,
                Users.getInstance().getCurrentUser().getToken(), iv_preview, R.drawable.img_default);
        return view;
    }
}
