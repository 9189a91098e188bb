/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad service exists, so nothing is asked for or shown. */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();
}
