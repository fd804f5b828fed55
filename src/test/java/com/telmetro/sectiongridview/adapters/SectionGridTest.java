/*
 * Drives SectionedExpandableLayoutHelper on a RecyclerView under Robolectric. Sections are added,
 * the data set is refreshed, the main looper is idled so pending work runs, and the view is
 * measured and laid out so view holders exist to inspect and click. The flat row list mixes
 * Section headers and CellModel cells, and adapter positions count both. The first test follows
 * one tap in choice mode; the second collapses a section, scrolls, and checks the rebound headers
 * and a progress update against the data.
 */
package com.telmetro.sectiongridview.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telmetro.sectiongridview.R;
import com.telmetro.sectiongridview.models.CellModel;
import com.y2w.uikit.customcontrols.view.RoundProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The section grid as GridFileActivity drives it: sections of cells, a tap in choice mode. */
@RunWith(RobolectricTestRunner.class)
public class SectionGridTest {

    @Test
    public void tappedCellIsReportedAtItsRowUnderItsSection() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        // Filled by the listener, since the anonymous class cannot assign locals: the tapped cell
        // and its position.
        final Object[] tapped = new Object[2];
        // The last argument, 3, is the column count: a header spans all three columns and a cell
        // takes one.
        SectionedExpandableLayoutHelper helper = new SectionedExpandableLayoutHelper(activity, "token",
                recyclerView, new ItemClickListener() {
            @Override
            public void itemClicked(Section section) {
            }

            @Override
            public void onSelectItem(CellModel item, int pos) {
                tapped[0] = item;
                tapped[1] = pos;
            }

            @Override
            public void onLongPressItem(CellModel item, int pos) {
            }
        }, 3);
        // With choice mode on, a tap reports the cell through onSelectItem and marks it chosen, as
        // the last asserts check.
        helper.setIsChoice(true, -1);
        CellModel pdf = new CellModel("a.pdf", "pdf", "pdf", "", 0, "f1");
        CellModel doc = new CellModel("b.doc", "doc", "doc", "", 0, "f2");
        // This cell's status is "failed", which gives it the error text checked below.
        CellModel failed = new CellModel("c.txt", "txt", "txt", "failed", 0, "f3");
        helper.addSection("今天(2)", new ArrayList<CellModel>(Arrays.asList(pdf, doc)));
        helper.addSection("05-11(1)", new ArrayList<CellModel>(Arrays.asList(failed)));
        helper.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.measure(1080, 1920);
        recyclerView.layout(0, 0, 1080, 1920);

        ArrayList<Object> rows = helper.getDataArrayList();
        // Five rows: header, two cells, header, one cell. So the second header is at index 3 and
        // the failed cell at 4.
        assertEquals(5, rows.size());
        assertEquals("05-11(1)", ((Section) rows.get(3)).getName());
        GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
        // Headers span all three columns and cells one, so each section's cells start on a new
        // grid row.
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(4));
        TextView header = (TextView) recyclerView.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.text_section);
        assertEquals("05-11(1)", header.getText().toString());
        TextView error = (TextView) recyclerView.findViewHolderForAdapterPosition(4).itemView
                .findViewById(R.id.text_error);
        // A cell whose status is "failed" gets this fixed two-line text in its error view.
        assertEquals("上传失败\n请手动删除", error.getText().toString());

        recyclerView.findViewHolderForAdapterPosition(4).itemView.performClick();

        assertSame(failed, tapped[0]);
        // The reported position is the adapter position 4, which counts both headers, not the
        // cell's index 0 within its section.
        assertEquals(4, tapped[1]);
        assertTrue(failed.isChoice());
    }

    @Test
    public void scrolledGridKeepsEachSectionOpenOrClosedAndShowsProgressOnItsCell() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        // A null listener is accepted here, because only a section toggle is clicked.
        SectionedExpandableLayoutHelper helper = new SectionedExpandableLayoutHelper(activity, "token",
                recyclerView, null, 3);
        // Eight sections of three cells give 32 rows, far more than the 500-pixel view holds, so
        // scrolling rebinds recycled rows.
        for (int s = 0; s < 8; s++) {
            ArrayList<CellModel> cells = new ArrayList<>();
            for (int c = 0; c < 3; c++) {
                cells.add(new CellModel("f" + s + c + ".txt", "txt", "", "loading", 0, "f" + s + c));
            }
            helper.addSection("S" + s, cells);
        }
        helper.notifyDataSetChanged();
        layout(recyclerView);
        // Tapping the first header's toggle collapses its section, which the next assert reads
        // from isExpanded.
        Section first = (Section) helper.getDataArrayList().get(0);
        ((ToggleButton) recyclerView.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.toggle_button_section)).performClick();
        layout(recyclerView);
        assertFalse(first.isExpanded);

        // the first header's row is shown again for the sections further down
        for (int i = 0; i < 4; i++) {
            // Each step scrolls 300 pixels and idles the looper so the scroll's layout work
            // completes.
            recyclerView.scrollBy(0, 300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(first.isExpanded);
        // Each header on screen must show its own section's state. A recycled header view that
        // kept another section's checked state would fail this check.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            Object row = helper.getDataArrayList().get(holder.getAdapterPosition());
            if (row instanceof Section) {
                assertEquals(((Section) row).getName(), ((Section) row).isExpanded,
                        ((ToggleButton) holder.itemView.findViewById(R.id.toggle_button_section)).isChecked());
            }
        }

        // an upload's progress reaches its cell where it is shown now
        int shown = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        // The last visible row may be a header; stepping back one row picks the cell above it, as
        // the cast below requires.
        if (helper.getDataArrayList().get(shown) instanceof Section) {
            shown--;
        }
        // The update is addressed by the cell's id string, not by position. 50 is the progress
        // value, which must make the cell's progress ring visible.
        helper.notifyItemChanged(((CellModel) helper.getDataArrayList().get(shown)).getId(), 50);
        RoundProgressBar progress = (RoundProgressBar) recyclerView.findViewHolderForAdapterPosition(shown).itemView
                .findViewById(R.id.rb_image);
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    /**
     * Idles the looper, then measures exactly 1080 by 500 pixels and lays out, so only some rows
     * get view holders.
     */
    private static void layout(RecyclerView recyclerView) {
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 500);
    }
}
