/*
 * Wraps an AdMob interstitial so that it is shown only on every Nth request, with a follow-up
 * action that runs in every case. When the ad is skipped, not yet created or not loaded, show()
 * runs the action at once. Otherwise the ad is shown and the action waits for onAdClosed, which
 * also preloads the next ad. The ad is created lazily by create() and rebuilt after a delay when
 * the configuration changes.
 */
package ru.belnotra.atlas.android.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.ui.Ad;

public class InterstitialAdContainer extends AdListener implements Ad {
    
    private static final String TAG_LOG = "InterstitialAdContainer";
    private static final int UPDATE_DELAY = 3000;
    private static final boolean DEBUG = App.i().DEBUG;
    
    private Context mContext;
    private InterstitialAd mInterstitial;
    private String mAdUnitId;
    private Runnable mPostAction;
    /**
     * Counts down the calls to show() left before an ad is tried; mSkipCountDefault is the reset
     * value, and a default of 0 turns ads off.
     */
    private int mSkipCount;
    private final int mSkipCountDefault;
    
    public InterstitialAdContainer(final Context context,
            final String adUnitId,
            final int skipCount) {
        mContext = context;
        mAdUnitId = adUnitId;
        mSkipCount = skipCount;
        mSkipCountDefault = skipCount;
    }
    
    @Override
    public void onAdClosed() {
        // Runs the action held back while the ad was on screen, then loads the next ad so it is
        // ready for the next cycle.
        super.onAdClosed();
        runPostAction();
        if (isCreated()) mInterstitial.loadAd(AdContainer.getAdRequest());
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNetConnected() {
    }

    @Override
    public void onNetNotAvailable() {
    }

    @Override
    public void show(Runnable postAction) {
        mPostAction = postAction;
        if (mSkipCountDefault == 0) {
            runPostAction();
            return;
        }
        // With a skip count of 3, calls one and two bring the counter to 2 and 1 and are skipped;
        // call three reaches 0, resets the counter to 3 and tries the ad.
        mSkipCount--;
        if (mSkipCount > 0) {
            runPostAction();
            return;
        }
        mSkipCount = mSkipCountDefault;
        if (!isCreated()) {
            runPostAction();
            return;
        }
        if (mInterstitial.isLoaded()) {
            // The post action is not run here; it runs from onAdClosed after the user dismisses
            // the ad.
            mInterstitial.show();
        } else {
            runPostAction();
            mInterstitial.loadAd(AdContainer.getAdRequest());
            // try again on the next call
            mSkipCount = 1;
        }
    }

    @Override
    public void updateConfiguration(Configuration newConfig) {
        final int newOrientation = newConfig.orientation;
        // A single timer fires once after UPDATE_DELAY ms (3 s); onTick does nothing.
        CountDownTimer timer = new CountDownTimer(UPDATE_DELAY, UPDATE_DELAY) {

            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // The reference must be cleared first, because create() does nothing while an
                // interstitial already exists.
                mInterstitial = null;
                create(newOrientation);
            }
            
        };
        timer.start();
    }

    @Override
    public void setEnabled(boolean isEnabled) {}

    @Override
    public void create(final int currentOrientation) {
        // Registering this object as the listener is what routes the close event back to
        // onAdClosed.
        if (!isCreated()) {
            if (DEBUG) Log.d(TAG_LOG, "create");
            mInterstitial = new InterstitialAd(mContext);
            mInterstitial.setAdUnitId(mAdUnitId);
            mInterstitial.setAdListener(this);
            mInterstitial.loadAd(AdContainer.getAdRequest());
        }
    }
    
    boolean isCreated() {
        return mInterstitial != null;
    }
    
    private void runPostAction() {
        if (mPostAction != null) mPostAction.run();
    }
    
}
