/*
 * Reads two boolean flags from the app's default shared preferences, each false when never stored.
 * The key names are public so that other code can write the same entries.
 */
package com.drariren.pornblocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    public static final String FilterLocked = "filter_locked";
    public static final String UsingCustomFilter = "using_custom_filter";

    /**
     * The lock flag is copied into a final field when GetState runs, so a FilterState does not
     * follow later preference changes.
     */
    public static class FilterState {
        private final boolean locked;

        FilterState(boolean locked) {
            this.locked = locked;
        }

        public boolean isLocked() {
            return locked;
        }
    }

    public static FilterState GetState(Context context) {
        return new FilterState(preferences(context).getBoolean(FilterLocked, false));
    }

    public static boolean IsUsingCustomFilter(Context context) {
        return preferences(context).getBoolean(UsingCustomFilter, false);
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
