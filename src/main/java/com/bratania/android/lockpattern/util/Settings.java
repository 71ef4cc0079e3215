package com.bratania.android.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The pattern-lock library's own settings, kept in its own preferences file.
 */
public class Settings {

    private static final String PREFERENCES = "com.bratania.android.lockpattern.settings";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Display settings of the pattern screen.
     */
    public static class Display {

        private static final String STEALTH_MODE = "stealthMode";

        /**
         * In stealth mode the pattern grid joins the dots without drawing the path.
         */
        public static void setStealthMode(Context context, boolean stealthMode) {
            preferences(context).edit().putBoolean(STEALTH_MODE, stealthMode).apply();
        }

        public static boolean isStealthMode(Context context) {
            return preferences(context).getBoolean(STEALTH_MODE, false);
        }
    }
}
