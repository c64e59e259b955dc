/*
 * Checks two layout controls under Robolectric on a 1080 dp wide screen. Example's grid helper
 * lays out a RecyclerView of a given width with a column-fitting grid manager, and the test reads
 * its span count. Example's title helper binds a checkbox preference's title view, and the test
 * reads its line limit.
 */
package com.jaltania.uzsuralar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ControlsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private static int spanCount(RecyclerView view) {
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridFitsItsColumnsToTheViewWidth() {
        // attached at width 0, the count follows the first layout
        assertEquals(2, spanCount(Example.showGrid(activity, 700, 2)));
        // With an ideal count of 2, a 1620 px wide view is expected to get 3 columns, where 700 px
        // gives 2.
        RecyclerView wide = Example.showGrid(activity, 1620, 2);
        assertEquals(3, spanCount(wide));

        // attached again and again once laid out: the ideal count, not the last result, is fitted anew
        GridLayoutManager manager = (GridLayoutManager) wide.getLayoutManager();
        for (int i = 0; i < 2; i++) {
            // Detaching and reattaching the same manager makes it fit again, and the count must
            // stay 3 each time.
            wide.setLayoutManager(null);
            wide.setLayoutManager(manager);
            assertEquals(3, spanCount(wide));
        }

        // commit writes the preference synchronously, so the next grid already sees auto-fit off
        // and keeps the ideal 2 at 1620 px.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(ScreenUtils.COLUMN_AUTO_FIT, false).commit();
        assertEquals(2, spanCount(Example.showGrid(activity, 1620, 2)));
    }

    @Test
    public void checkboxTitleWraps() {
        String title = "A title long enough to need a second line on a narrow screen";
        assertNotEquals(1, Example.bindTitle(activity, title).getMaxLines());
    }
}
