package com.bratania.android.lockpattern.widget;

import android.content.Context;
import android.view.View;

/**
 * Has only a Context constructor, so XML layouts cannot inflate it.
 */
public class LockPatternView2 extends View {

    public LockPatternView2(Context context){
        super(context);
    }
}
