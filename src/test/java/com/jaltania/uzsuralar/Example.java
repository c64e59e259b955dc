package com.jaltania.uzsuralar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Shows both controls on a 1080 px wide screen:
 * mvn -q test -Dtest=Example -Dwidth=PIXELS -Dtitle=TEXT
 * prints the span count of a ColumnGridLayoutManager (ideal count 2) on a RecyclerView that wide,
 * and whether a CustomCheckboxPreference keeps that title to one line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class Example {

    /** A RecyclerView of that width with a ColumnGridLayoutManager, laid out in the activity's window. */
    static RecyclerView showGrid(Activity activity, int width, int idealSpanCount) {
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, idealSpanCount));
        // The width is fixed by the layout params; the height fills the window.
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the pending layout, so the span count is fitted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The title view of a CustomCheckboxPreference, bound as the framework binds it. */
    static TextView bindTitle(Activity activity, String title) {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle(title);
        // A null view to reuse makes the preference build a new one, as a list does.
        return preference.getView(null, new FrameLayout(activity)).findViewById(android.R.id.title);
    }

    @Test
    public void show() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Without -Dwidth the grid is 700 px wide.
        RecyclerView grid = showGrid(activity, Integer.getInteger("width", 700), 2);
        System.out.println("span count: " + ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        TextView title = bindTitle(activity, System.getProperty("title", "A title long enough to need a second line"));
        // Max lines of 1 means the title cannot wrap.
        System.out.println("title kept to one line: " + (title.getMaxLines() == 1));
    }
}
