package com.bratania.android.lockpattern;

/**
 * The pattern screen, under the name that its callers start.
 */
public class LockPatternCreateActivity extends LockPatternActivity {
}
