package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request (play-services-ads is not served here).
 */
public class AdRequest {
}
