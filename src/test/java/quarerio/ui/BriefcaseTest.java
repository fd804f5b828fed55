/*
 * Drives the briefcase screen (TempFilesActivity) through its UI on Robolectric against the test
 * server. Files are first placed among the user's cloud files, then copied to the briefcase from
 * the files tab's long-press menu. They are then renamed, deleted, cleared, picked for a meeting
 * or imported back into a folder. serverFile(true, ...) and serverFiles(true, ...) read the
 * briefcase records, and the false variants read the user's files, so each check names the store
 * it expects. Every step waits with until for the server and then the list to catch up.
 */
package quarerio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.galtavio.utils.Json;
import com.pritero.quarerio.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import quarerio.entities.TempFileEntity;
import quarerio.ui.activity.TempFilesActivity;

/** The briefcase (TempFilesActivity): filled from the files tab, managed, picked from. */
public class BriefcaseTest extends FilesTestBase {

    /** Ann copies these files of her files tab to the briefcase. */
    private ListView copyToBriefcase(String... names) {
        ListView files = filesTab();
        for (String name : names) {
            // The text after the first dot is passed as the file type, and every file gets size
            // 1234: photo.jpg becomes type jpg.
            cloudFile(name, name.substring(name.indexOf('.') + 1), 1234);
        }
        // The tab syncs before any row is looked for, so the new server records are listed.
        fragment().syncFiles();
        final String me = ann.getEntity().getId();
        // Files are copied one at a time: the next long-press waits until the server holds the
        // previous briefcase copy.
        for (final String name : names) {
            until(() -> row(files, name) >= 0);
            longPress(files, name);
            option("暂存到公文包");
            until(() -> serverFile(true, me, name) != null);
        }
        return files;
    }

    private TempFilesActivity briefcase(Intent intent) {
        TempFilesActivity briefcase = open(TempFilesActivity.class, intent);
        // The screen is returned only once its list has rows, so callers can press rows straight
        // away.
        until(() -> list(briefcase).getAdapter().getCount() > 0);
        return briefcase;
    }

    @Test
    public void copyRenameDeleteAndClear() {
        copyToBriefcase("photo.jpg", "report.pdf", "plan.doc");
        final String me = ann.getEntity().getId();
        JSONObject copy = serverFile(true, me, "photo.jpg");
        // The briefcase copy keeps the original's 1234 bytes, held inside its extend JSON rather
        // than as a top-level field.
        assertEquals(1234, new Json(copy.getString("extend")).getInt("size"));

        // The menu entry starts the briefcase screen; started() yields its intent, which is then
        // opened for real.
        menu("公文包");
        final TempFilesActivity briefcase = briefcase(started());
        final ListView files = list(briefcase);
        longPress(files, "photo.jpg");
        option("重命名");
        // Only the base name is typed and the extension is kept, so photo.jpg becomes holiday.jpg.
        edit("holiday");
        until(() -> serverFile(true, me, "holiday.jpg") != null);

        until(() -> row(files, "holiday.jpg") >= 0);
        longPress(files, "report.pdf");
        option("删除");
        until(() -> serverFile(true, me, "report.pdf") == null);
        until(() -> row(files, "report.pdf") < 0);

        // The action bar's right-hand control clears the whole briefcase; the server then holds no
        // briefcase file and the empty-list view is shown.
        briefcase.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        until(() -> serverFiles(true, me).isEmpty());
        until(() -> files.getAdapter().getCount() == 0);
        assertEquals(android.view.View.VISIBLE, briefcase.findViewById(R.id.nolist).getVisibility());
    }

    @Test
    public void meetingPicksOneBriefcaseFile() {
        copyToBriefcase("photo.jpg", "report.pdf");
        // as MeetingWhiteboardlActivity asks for one file
        Intent pick = new Intent(main, TempFilesActivity.class);
        // With these extras a single tap ends the screen at once, with RESULT_OK and the one
        // chosen entity in the choiceFile extra.
        pick.putExtra("selecteFile", true);
        pick.putExtra("singleSelect", true);
        TempFilesActivity picker = briefcase(pick);
        tap(list(picker), "report.pdf");

        assertTrue(picker.isFinishing());
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<TempFileEntity> chosen = (ArrayList<TempFileEntity>) shadow.getResultIntent().getSerializableExtra("choiceFile");
        assertEquals(1, chosen.size());
        assertEquals("report.pdf", chosen.get(0).getName());
    }

    @Test
    public void briefcaseFilesAreImportedIntoTheOpenFolder() {
        final ListView files = copyToBriefcase("photo.jpg", "report.pdf", "plan.doc");
        final String me = ann.getEntity().getId();
        menu("新建文件夹");
        edit("Trip");
        until(() -> serverFile(false, me, "Trip") != null);
        until(() -> row(files, "Trip") >= 0);
        tap(files, "Trip");

        menu("从公文包导入");
        // The intent the tab started is kept so the picker's result can be delivered back against
        // it with receiveResult.
        Intent pick = started();
        TempFilesActivity picker = briefcase(pick);
        tap(list(picker), "photo.jpg");
        tap(list(picker), "plan.doc");
        // Without singleSelect several rows can be tapped, and the action-bar control confirms the
        // choice.
        picker.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        String trip = serverFile(false, me, "Trip").getString("id");
        // Six records are expected: the three cloud files, the Trip folder and the two imported
        // copies.
        until(() -> serverFiles(false, me).size() == 6);
        int inTrip = 0;
        for (JSONObject f : serverFiles(false, me)) {
            if (trip.equals(f.getString("parentId"))) {
                inTrip++;
                // Unlike briefcase records, the imported copies carry size as a top-level field.
                assertEquals(1234, f.getIntValue("size"));
            }
        }
        assertEquals(2, inTrip);
        until(() -> row(files, "plan.doc") >= 0);
    }

    @Test
    public void fileSharedFromAnotherAppIsSavedInTheBriefcase() throws Exception {
        // Only the user is set up; the file arrives from outside the app, not from the files tab.
        ann = newUser("Ann");
        File scan = new File(Environment.getExternalStorageDirectory(), "scan.pdf");
        try (FileOutputStream out = new FileOutputStream(scan)) {
            out.write("%PDF-1.4 scan".getBytes("UTF-8"));
        }
        // An ACTION_SEND share with the file's uri in EXTRA_STREAM; the briefcase must store it
        // under its own name, with the file's length as its size.
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(scan))
                .setClass(RuntimeEnvironment.getApplication(), TempFilesActivity.class);
        final TempFilesActivity briefcase = open(TempFilesActivity.class, share);
        final String me = ann.getEntity().getId();
        until(() -> serverFile(true, me, "scan.pdf") != null);
        assertEquals(scan.length(), new Json(serverFile(true, me, "scan.pdf").getString("extend")).getInt("size"));
        until(() -> row(list(briefcase), "scan.pdf") >= 0);
    }
}
