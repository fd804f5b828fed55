/*
 * Checks the cloud-file picker end to end. Files uploaded on two different days are synced into
 * Ann's account, and the picker is then opened in single-select mode. It must list the files under
 * one header per day, newest day first. Tapping one file cell must finish the screen with just
 * that file as its result. Cells are found by adapter position, after the grid is given a size so
 * that its rows are built.
 */
package quarerio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.R;
import com.telmetro.sectiongridview.adapters.Section;
import com.telmetro.sectiongridview.models.CellModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import quarerio.entities.UserFileEntity;
import quarerio.ui.FilesTestBase;

/** GridFileActivity (as UserFileActivity, the meeting's cloud-file picker): files by day, one picked. */
public class GridFileTest extends FilesTestBase {

    /**
     * Adds one cloud file and stamps it with a fixed 10:00 time on the given day, so only the date
     * decides which group it falls in; the thumbnail is stored exactly as passed.
     */
    private void fileOn(String name, String ext, String day, String thumbnail) {
        JSONObject f = cloudFile(name, ext, 10);
        f.put("createAt", day + " 10:00:00.000");
        f.put("thumbnail", thumbnail);
    }

    @Test
    public void filesAreGroupedByDayAndThePickedOneReturned() {
        ann = newUser("Ann");
        fileOn("old.pdf", "pdf", "2026-11-20", "");
        fileOn("clip.mp4", "mp4", "2026-12-01", "https://attachment.galtavio.com/v1/attachments/clip-thumb");
        fileOn("notes.doc", "doc", "2026-12-01", "");
        Got<Object> synced = new Got<>();
        // The sync is awaited before the picker opens, so the files are already in Ann's account
        // when the picker builds its rows.
        ann.getUserFiles().getRemote().sync(synced.callback());
        synced.ok();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserFileActivity.class);
        // Together these two extras put the picker in choosing mode with a single pick, which is
        // why one tap further down ends the screen with a result.
        intent.putExtra("selecteFile", true);
        intent.putExtra("singleSelect", true);
        UserFileActivity picker = open(UserFileActivity.class, intent);

        ArrayList<Object> rows = picker.sectionedExpandableLayoutHelper.getDataArrayList();
        // The five rows are two headers and three cells: row 0 is the later day's header with a
        // count of 2, rows 1-2 are its files, row 3 is the earlier day's header with a count of 1,
        // and row 4 is old.pdf.
        assertEquals(5, rows.size());
        assertEquals("2026-12-01(2)", ((Section) rows.get(0)).getName());
        assertEquals("2026-11-20(1)", ((Section) rows.get(3)).getName());
        assertEquals("old.pdf", ((CellModel) rows.get(4)).getName());
        // a video cell shows its thumbnail
        for (Object row : rows) {
            if (row instanceof CellModel && ((CellModel) row).getName().equals("clip.mp4")) {
                assertEquals("https://attachment.galtavio.com/v1/attachments/clip-thumb", ((CellModel) row).getThum());
            }
        }

        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_view);
        // Measuring and laying out give the RecyclerView a size, so it binds view holders; without
        // this step findViewHolderForAdapterPosition returns null.
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        // Position 4 is old.pdf, the only file of the earlier day.
        grid.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue(picker.isFinishing());
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The picked files come back as a serializable list under "choiceFile"; a single tap
        // yields exactly one entry.
        ArrayList<UserFileEntity> chosen = (ArrayList<UserFileEntity>) shadow.getResultIntent().getSerializableExtra("choiceFile");
        assertEquals(1, chosen.size());
        assertEquals("old.pdf", chosen.get(0).getName());
    }
}
