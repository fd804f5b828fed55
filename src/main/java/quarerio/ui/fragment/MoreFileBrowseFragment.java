/*
 * Shows one row of an import-file list for a single file: its name, a readable size, and an icon
 * chosen by extension, with images loaded from the local path. The factory packs the file's
 * extension, path, name and size into the arguments, which onCreateView reads back when it
 * inflates the row. An entity can be attached through setUserFileEntity before or after the view
 * exists. Once both are present, supported types get a selection toggle whose click marks the row
 * and hands the entity to the hosting ImportFileActivity, while other types show a notice.
 */
package quarerio.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.utils.StringUtil;

import quarerio.base.AppContext;
import quarerio.entities.UserFileEntity;
import quarerio.ui.activity.ImportFileActivity;

/**
 * 页 描述：更多文件浏览
 */
public class MoreFileBrowseFragment extends Fragment {

    /**
     * Entity handed to the host on click; null until setUserFileEntity runs, and it decides
     * whether the toggle is wired.
     */
    private UserFileEntity userFileEntity;
    /**
     * The toggle and notice views are filled in onCreateView and are null before it, so the
     * methods below check them first.
     */
    private ImageView file_choese;
    private TextView file_nosupport;

    public UserFileEntity getUserFileEntity() {
        return userFileEntity;
    }

    /**
     * The activity this fragment is shown in, set when its view is made, so the click handler
     * hands the file to that screen.
     */
    private  Activity activity;
    /**
     * Static, so each newInstance call replaces this value for every instance of this fragment.
     */
    private  static AppContext  appContext;

    /**
     * The file's fields travel in the arguments Bundle; the context is only stored in the static
     * field above.
     */
    public static MoreFileBrowseFragment newInstance(Activity _activity, AppContext _appContext, ImportFileActivity.ImportFile file){
        appContext= _appContext;
        MoreFileBrowseFragment newFragment = new MoreFileBrowseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ext",file.getExt());
        bundle.putString("url",file.getPathUrl());
        bundle.putString("name",file.getName());
        bundle.putLong("size",file.getSize());
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /**
     * Safe to call before onCreateView: the entity is stored, the null checks skip the view
     * changes until the views exist, and onCreateView then makes them.
     */
    public void setUserFileEntity(final UserFileEntity userFileEntity) {
        this.userFileEntity = userFileEntity;
        // The stored extension wins; only when it is empty is the extension derived from the file
        // name.
        String ext = userFileEntity.getExt();
        if(StringUtil.isEmpty(ext)){
            ext = StringUtil.getFileExtensionName(userFileEntity.getName());
        }
        // Six families count as supported here: image, PDF, PPT, doc, xls and video. ZIP, audio,
        // text, APK and anything else fall to the notice branch.
        if(StringUtil.isImageWithSuffixName(ext) || StringUtil.isPdfFileWithSuffixName(ext)
                || StringUtil.isPPTFileWithSuffixName(ext) ||StringUtil.isDocFileWithSuffixName(ext)
                || StringUtil.isXlsFileWithSuffixName(ext) || StringUtil.isVideoWithSuffixName(ext)){
            if(file_choese != null) {
                file_choese.setVisibility(View.VISIBLE);
                file_choese.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This changes only this row's image; other rows keep theirs unless
                        // setFile_Choese(false) is called on them.
                        setFile_Choese(true);
                        ((ImportFileActivity) activity).setCurent_userFileEntity(userFileEntity);
                    }
                });
            }
        }else{
            if(file_nosupport != null)
                file_nosupport.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true shows the chosen drawable and false the unchosen one; a call before the view exists
     * changes nothing.
     */
    public void setFile_Choese(boolean ischoese){
        if(file_choese != null){
            if(ischoese)
                file_choese.setImageResource(R.drawable.file_gototv_choce);
            else
                file_choese.setImageResource(R.drawable.file_gototv_unchoce);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        activity = getActivity();

        // Without arguments the row falls back to empty text and a size of 0.
        String ext = args != null ? args.getString("ext"):"";
        String url = args != null ? args.getString("url"):"";
        String name= args != null ? args.getString("name"):"";
        long size = args != null ? args.getLong("size"):0;

        View view = inflater.inflate(R.layout.importfile_list_item, container, false);
        ImageView iv_header = (ImageView)view.findViewById(R.id.iv_header);
        TextView tv_title =(TextView)view.findViewById(R.id.tv_title);
        TextView tv_content =(TextView)view.findViewById(R.id.tv_content);
        file_choese = (ImageView) view.findViewById(R.id.file_choese);
        file_nosupport = (TextView)view.findViewById(R.id.file_nosupport);

        tv_title.setText(name);
        tv_content.setText(StringUtil.getFriendlyFileSize(size));

        // The first matching family sets the icon, so the order of checks decides which one wins.
        // Unsupported families also show the notice here, whether or not an entity is attached.
        if(StringUtil.isImageWithSuffixName(ext)){
            ImagePool.getInstance(AppContext.getAppContext()).load( "file://"+url, null, iv_header, R.drawable.file_picture);
        }else if(StringUtil.isPdfFileWithSuffixName(ext)) {
            iv_header.setImageResource(R.drawable.file_pdf);
        }else if(StringUtil.isPPTFileWithSuffixName(ext)) {
            iv_header.setImageResource(R.drawable.file_ppt);
        }else if(StringUtil.isDocFileWithSuffixName(ext)) {
            iv_header.setImageResource(R.drawable.file_doc);
        }else if(StringUtil.isXlsFileWithSuffixName(ext)) {
            iv_header.setImageResource(R.drawable.file_xls);
        }else if(StringUtil.isZIPFileWithSuffixName(ext)) {
            iv_header.setImageResource(R.drawable.file_zip);
            file_nosupport.setVisibility(View.VISIBLE);
        }else if(StringUtil.isAudioWithSuffixName(ext)) {
            iv_header.setImageResource(R.drawable.file_music);
            file_nosupport.setVisibility(View.VISIBLE);
        }else if(StringUtil.isVideoWithSuffixName(ext)) {
            iv_header.setImageResource(R.drawable.file_video);
        }else if(StringUtil.isTxtFileWithSuffixName(ext)) {
            iv_header.setImageResource(R.drawable.file_txt);
            file_nosupport.setVisibility(View.VISIBLE);
        }else if(StringUtil.isApkFileWithSuffixName(ext)) {
            iv_header.setImageResource(R.drawable.file_apk);
            file_nosupport.setVisibility(View.VISIBLE);
        }else{
            iv_header.setImageResource(R.drawable.file_other);
            file_nosupport.setVisibility(View.VISIBLE);
        }
        // Re-applies an entity that was set before the view existed, now that the toggle and
        // notice views are present to wire up.
        if (userFileEntity != null) {
            setUserFileEntity(userFileEntity);
        }
        return view;
    }
}
