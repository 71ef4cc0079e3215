/*
 * Stand-in for the Google Mobile Ads AdView (an ad service, not served here). It takes the
 * listener and the request the app gives it and never fills an ad, so onAdLoaded is never called
 * and the ad views stay hidden.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdRequest pendingRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad is ever filled here, so the listener is never called. */
    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
        pendingRequest = adRequest;
    }

    /** True once an ad was asked for: with no ad service the request never completes. */
    public boolean isLoading() {
        return pendingRequest != null;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
