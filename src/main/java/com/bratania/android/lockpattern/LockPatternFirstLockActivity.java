package com.bratania.android.lockpattern;

/**
 * The pattern screen, under the name that its callers start.
 */
public class LockPatternFirstLockActivity extends LockPatternActivity {
}
