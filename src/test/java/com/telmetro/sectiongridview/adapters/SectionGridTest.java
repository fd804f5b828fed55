package com.telmetro.sectiongridview.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telmetro.sectiongridview.R;
import com.telmetro.sectiongridview.models.CellModel;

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
        final Object[] tapped = new Object[2];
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
        helper.setIsChoice(true, -1);
        CellModel pdf = new CellModel("a.pdf", "pdf", "pdf", "", 0, "f1");
        CellModel doc = new CellModel("b.doc", "doc", "doc", "", 0, "f2");
        CellModel failed = new CellModel("c.txt", "txt", "txt", "failed", 0, "f3");
        helper.addSection("今天(2)", new ArrayList<CellModel>(Arrays.asList(pdf, doc)));
        helper.addSection("05-11(1)", new ArrayList<CellModel>(Arrays.asList(failed)));
        helper.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.measure(1080, 1920);
        recyclerView.layout(0, 0, 1080, 1920);

        ArrayList<Object> rows = helper.getDataArrayList();
        assertEquals(5, rows.size());
        assertEquals("05-11(1)", ((Section) rows.get(3)).getName());
        GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(4));
        TextView header = (TextView) recyclerView.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.text_section);
        assertEquals("05-11(1)", header.getText().toString());
        TextView error = (TextView) recyclerView.findViewHolderForAdapterPosition(4).itemView
                .findViewById(R.id.text_error);
        assertEquals("上传失败\n请手动删除", error.getText().toString());

        recyclerView.findViewHolderForAdapterPosition(4).itemView.performClick();

        assertSame(failed, tapped[0]);
        assertEquals(4, tapped[1]);
        assertTrue(failed.isChoice());
    }
}
