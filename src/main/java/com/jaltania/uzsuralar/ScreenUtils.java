package com.jaltania.uzsuralar;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ScreenUtils {
    /** The default shared preferences key of the column auto-fit setting. */
    static final String COLUMN_AUTO_FIT = "column_auto_fit";

    /**
     * The whole display's width in pixels, not the width of any one view or window.
     */
    public static int getScreenWidth(Context context) {
        return(context.getResources().getDisplayMetrics().widthPixels);
    }

    /** On unless it was turned off. */
    public static boolean isColumnAutoFitEnabled(Context context) {
        return(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(COLUMN_AUTO_FIT, true));
    }
}
