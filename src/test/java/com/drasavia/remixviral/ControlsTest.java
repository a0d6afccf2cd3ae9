package com.drasavia.remixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Lays out a 2000 px wide RecyclerView with 3 desired columns; gives the span count before and after layout,
     * and after the view is detached and attached again.
     */
    private static int[] spanCountsIn2000PxView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        rv.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(rv, new FrameLayout.LayoutParams(2000, 100));
        activity.setContentView(root);
        int beforeLayout = manager.getSpanCount();
        shadowOf(Looper.getMainLooper()).idle();
        int afterLayout = manager.getSpanCount();
        root.removeView(rv);
        root.addView(rv, new FrameLayout.LayoutParams(2000, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {beforeLayout, afterLayout, manager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenWidensColumnsToFitTheView() {
        // The comment's example: a 1200 px screen, 3 desired columns, a 2000 px view give 5.
        int[] counts = spanCountsIn2000PxView();
        assertEquals(3, counts[0]);
        assertEquals(5, counts[1]);
        // Attached again, the count is worked out from the desired 3 again, not from the widened 5.
        assertEquals(5, counts[2]);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheDesiredColumns() {
        assertEquals(3, spanCountsIn2000PxView()[1]);
    }

    @Test
    public void checkboxPreferenceLetsTheTitleWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.isSingleLine());
        // A holder without a title view binds without error.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(activity)));
    }
}
