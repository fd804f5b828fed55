/*
 * Shows one folder at a time. showFolder is the one place that sets the current folder, the title,
 * the File list and the adapter's labels; item taps, Back and the permission answer all go through
 * it. The files list and the adapter rows are kept in the same order, so a tapped position picks
 * the matching File. The first listing happens before the read permission is requested, and the
 * permission callback lists the current folder again.
 */
package quarerio.ui.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pritero.quarerio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import quarerio.entities.LocalFileEntity;

/**
 * Browses the device storage: a folder opens, a file is returned as "localFileEntity" (a list
 * holding its LocalFileEntity). Back climbs to the parent folder until the storage root.
 */
public class StoreageFileSelectActivity extends Activity {
    /**
     * The storage root. Reaching it makes Back leave the activity, and the title there is the
     * local-storage string instead of a folder name.
     */
    private File root;
    /**
     * The folder on screen. Each showFolder call sets it, and it is used to list the same folder
     * again after the permission answer.
     */
    private File current;
    /**
     * Files in the order of the adapter's rows, so row n of the list is files.get(n).
     */
    private final ArrayList<File> files = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private TextView texttitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storeage_file_select);
        // Runs first because showFolder, called below, writes into the title view that this finds.
        initActionBar();
        ListView lv_files = (ListView) findViewById(R.id.lv_files);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        lv_files.setAdapter(adapter);
        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes files, which showFolder filled in the same order as the
                // adapter.
                File file = files.get(position);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    LocalFileEntity entity = new LocalFileEntity();
                    entity.setFilePath(file.getAbsolutePath());
                    // The chosen file is wrapped in a one-element ArrayList, which is Serializable
                    // and so fits the Bundle.
                    ArrayList<LocalFileEntity> choice = new ArrayList<LocalFileEntity>();
                    choice.add(entity);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("localFileEntity", choice);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // The folder is listed at once. Without the permission, listFiles can give null, and the
        // list then stays empty until the callback lists it again.
        root = Environment.getExternalStorageDirectory();
        showFolder(root);
        // From API 23 this permission is granted at runtime; the callback does not check the
        // request code 1.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any answer, granted or not, lists the shown folder again, so after a grant its files
        // appear.
        showFolder(current);
    }

    /** Lists a folder, folders first, each group by name; folders end in "/". */
    private void showFolder(File folder) {
        current = folder;
        texttitle.setText(folder.equals(root) ? getResources().getString(R.string.local_storage) : folder.getName());
        files.clear();
        // listFiles gives null when the folder can't be read; the list then stays empty instead of
        // failing.
        File[] list = folder.listFiles();
        if (list != null) {
            Arrays.sort(list, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort before files, and names compare ignoring case within each
                    // group. For example, a folder "A" and files "b" and "a.txt" show as "A/",
                    // "a.txt", "b".
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            files.addAll(Arrays.asList(list));
        }
        // The adapter is refilled from files in the same order, which keeps row positions matched
        // to files.
        adapter.clear();
        for (File file : files) {
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }

    @Override
    public void onBackPressed() {
        // Folders are only reached by tapping down from root, so climbing parents ends exactly at
        // root, where Back falls to the default and closes the activity.
        if (current != null && !current.equals(root)) {
            showFolder(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Replaces the action bar with a custom view holding the title and a close button. Close calls
     * onBackPressed, so it climbs folders before it leaves.
     */
    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
