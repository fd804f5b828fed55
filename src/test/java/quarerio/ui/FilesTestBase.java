/*
 * Gives the file-screen tests shared helpers for the stub server (from ServerTestBase) and
 * Robolectric's main looper. filesTab sets the two fields ann and main, and fragment, menu and
 * cloudFile read them, so filesTab must run before those three. The dialog and list helpers tap a
 * view and then idle the main looper, so the app's posted UI work has run before the test asserts.
 * serverFiles and serverFile read the stub server's state directly and drop entries flagged
 * isDelete.
 */
package quarerio.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import quarerio.ServerTestBase;
import quarerio.manage.CurrentUser;
import quarerio.model.TempFileModel;
import quarerio.model.UserFileModel;
import quarerio.ui.activity.MainActivity;
import quarerio.ui.fragment.CloudStorageFragment;

/** Helpers for the file screens' tests: dialogs, list rows, local files, the server's files. */
public abstract class FilesTestBase extends ServerTestBase {
    /**
     * Created on the first filesTab call and reused after that; a subclass that sets it first
     * keeps its own user.
     */
    protected CurrentUser ann;
    /**
     * Replaced by a freshly opened main screen on every filesTab call; fragment and menu
     * dereference it, so calling them before filesTab throws a NullPointerException.
     */
    protected MainActivity main;

    /** Ann on the files tab of the main screen; its file list. */
    protected ListView filesTab() {
        // A user is created only when none is set yet, so a test that already set ann up (for
        // example with TVs) keeps that account.
        if (ann == null) {
            ann = newUser("Ann");
        }
        main = open(MainActivity.class);
        // Switching tabs and then settling gives the tab's fragment a view before its list is
        // looked up.
        main.findViewById(R.id.tab_files).performClick();
        settle();
        return (ListView) fragment().getView().findViewById(R.id.lv_files);
    }

    protected CloudStorageFragment fragment() {
        // Among the fragments the main screen's support manager holds, the first
        // CloudStorageFragment wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CloudStorageFragment) {
                return (CloudStorageFragment) f;
            }
        }
        // An AssertionError makes a missing tab show as a test failure rather than as a null
        // pointer later on.
        throw new AssertionError("no files tab");
    }

    /** The files tab's "+" menu, then the option. */
    protected void menu(String option) {
        // The "+" button sits in the action bar's custom view, not in the fragment; idling lets
        // its options dialog show before option reads the latest dialog.
        main.getActionBar().getCustomView().findViewById(R.id.right_add).performClick();
        idle();
        option(option);
    }

    /** A file of Ann's cloud storage, put there on the server (as another of her devices would). */
    protected JSONObject cloudFile(String name, String ext, long size) {
        // The fields are those of an uploaded file at the root (empty parentId), with an md5 and a
        // url made from the name, so two names never share either one.
        JSONObject f = new JSONObject();
        f.put("type", "file");
        f.put("name", name);
        f.put("ext", ext);
        f.put("parentId", "");
        f.put("size", size);
        f.put("md5", "md5-" + name);
        f.put("url", "https://attachment.galtavio.com/v1/attachments/" + name);
        // false picks the user's own storage, not the briefcase (the same flag serverFiles takes);
        // the entry the state stored is returned, so callers can read the url it keeps.
        return server.state().addFile(false, ann.getEntity().getId(), f);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    protected static void until(Callable<Boolean> condition) {
        // The limit is 15 seconds of wall-clock time. fail throws an AssertionError, which is an
        // Error and not an Exception, so it escapes the catch below and reports as a failure.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met");
                }
                shadowOf(Looper.getMainLooper()).idle();
                // The short sleep gives background threads, such as uploads and network calls,
                // time to post their results before the next idle.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Checked exceptions from the condition or from an interrupted sleep become unchecked,
            // so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        // One more idle runs whatever the step that met the condition posted.
        idle();
    }

    /** Taps the option of the options dialog shown last. */
    protected static void option(String text) {
        // Only the dialog created last is searched; an older options dialog that is still open is
        // ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_options);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The option text is compared by equals with each adapter item, so the adapter must
            // hold the option strings themselves.
            if (text.equals(list.getAdapter().getItem(i))) {
                // The view passed is null; only the position reaches the item listener.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no option " + text);
    }

    /** Types into the edit dialog shown last and confirms. */
    protected static void edit(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText(text);
        // The right-hand button confirms; the idle afterwards runs whatever the confirmation
        // posted.
        dialog.findViewById(R.id.dialog_right).performClick();
        idle();
    }

    /** The row of the list whose file is named so, or -1. */
    protected static int row(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A row holds either a UserFileModel or a TempFileModel; any other item type fails
            // here with a ClassCastException. When two rows share a name, the first one found is
            // returned.
            String itemName = item instanceof UserFileModel ? ((UserFileModel) item).getEntity().getName()
                    : ((TempFileModel) item).getEntity().getName();
            if (name.equals(itemName)) {
                return i;
            }
        }
        return -1;
    }

    protected static void tap(ListView list, String name) {
        int row = row(list, name);
        assertTrue("no row " + name, row >= 0);
        // The row's view is built fresh from the adapter, so a listener that reads the clicked
        // view gets a real one.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    protected static void longPress(ListView list, String name) {
        int row = row(list, name);
        assertTrue("no row " + name, row >= 0);
        // The long-click listener is called directly; a list without one throws a
        // NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        idle();
    }

    protected static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.lv_files);
    }

    /** A local file with this content, as another app would share it. */
    protected static File localFile(String name, String content) throws IOException {
        // The file goes in the app's cache directory and overwrites any earlier file of the same
        // name, so sharing the same name twice gives the same path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /** The user's live (not deleted) files on the server, or the briefcase's. */
    protected List<JSONObject> serverFiles(boolean briefcase, String userId) {
        List<JSONObject> live = new ArrayList<>();
        for (JSONObject f : server.state().filesAfter(briefcase, userId, "", null, 0)) {
            // Entries flagged isDelete are skipped, so a file removed on the server no longer
            // counts.
            if (!f.getBooleanValue("isDelete")) {
                live.add(f);
            }
        }
        return live;
    }

    protected JSONObject serverFile(boolean briefcase, String userId, String name) {
        // Returns the first live file whose name matches, or null if none matches.
        for (JSONObject f : serverFiles(briefcase, userId)) {
            if (name.equals(f.getString("name"))) {
                return f;
            }
        }
        return null;
    }
}
