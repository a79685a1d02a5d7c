package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener (play-services-ads is not served here).
 */
public class AdListener {
    public void onAdClosed() {
    }
}
