/* Stand-in for a Mobile Ads banner size; only the constant the code names. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
