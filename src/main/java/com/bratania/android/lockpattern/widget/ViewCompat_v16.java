/*
 * Wraps View.announceForAccessibility so callers can reach it behind an API 16 version check.
 */
package com.bratania.android.lockpattern.widget;

import android.view.View;

public class ViewCompat_v16 {


    public static void announceForAccessibility(View view, CharSequence message) {
        view.announceForAccessibility(message);
    }

}
