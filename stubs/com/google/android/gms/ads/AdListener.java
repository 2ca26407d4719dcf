/* Stand-in for the Mobile Ads listener: empty callbacks for subclasses to override. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClosed() {}
}
