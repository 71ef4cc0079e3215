/*
 * Stand-in for the Google Mobile Ads AdListener (an ad service, not served here). The stand-in
 * AdView never fills an ad, so it never calls onAdLoaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
