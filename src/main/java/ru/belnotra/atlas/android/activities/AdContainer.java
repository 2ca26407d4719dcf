/*
 * Manages one smart-banner ad inside a container view found by id, and also serves as that
 * banner's ad listener. create builds and loads the banner only when ads are enabled and the
 * orientation matches the one given at construction, or that orientation is undefined; otherwise
 * it tears the banner down. Visibility follows the network state reported through onNetConnected
 * and onNetNotAvailable. Lifecycle callbacks pause, resume or destroy the banner. Loads that fail
 * with network, internal or invalid-request errors are retried up to ten times, and the counter is
 * reset on success and on each create.
 */
package ru.belnotra.atlas.android.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.util.Utilites;

public class AdContainer extends AdListener implements Ad {
	private static final String TAG_LOG = "AdContainer";
	private static final boolean DEBUG = App.i().DEBUG;
	private boolean mEnabled = true;
	private Context mContext;
	private ViewGroup mAdCont;
	private AdView mAdView;
	private String mAdUnitId;
	private int mAdContId;
	private View mView;
	private static final int ERROR_MAX_COUNT = 10;
	/**
	 * Remaining retry budget. onAdFailedToLoad retries only while it is above zero, so at most ten
	 * reloads follow a create or a successful load.
	 */
	private int errorCount = ERROR_MAX_COUNT;
	private boolean mNetConnected;
	/**
	 * The orientation this banner belongs to; ORIENTATION_UNDEFINED means the banner is used in
	 * any orientation.
	 */
	private final int mInitOrientation;
	private final boolean mOrientationUndefined;


	public AdContainer(Context context, View view, String adUnitId, int adContId, int initOrientation) {
		super();
		mContext = context;
		mAdUnitId = adUnitId;
		mAdContId = adContId;
		mView = view;
		mInitOrientation = initOrientation;
		mOrientationUndefined = initOrientation == Configuration.ORIENTATION_UNDEFINED;
	}

	/**
	 * Does nothing and never runs onShowAd; the banner is shown through create instead.
	 */
	@Override
    public void show(Runnable onShowAd) {}

	@Override
	public void onAdLoaded() {
		super.onAdLoaded();
		errorCount = ERROR_MAX_COUNT;
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		super.onAdFailedToLoad(errorCode);
		Log.e(TAG_LOG, "onAdFailedToLoad errorCode=" + errorCode);
		if ((errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR
				|| errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR
				|| errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST
				) && mAdView != null && errorCount > 0) {
			// try again
			mAdView.loadAd(getAdRequest());
			errorCount--;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public void onResume() {
		if (DEBUG) Log.d(TAG_LOG, "onResume");
		if (isCreated()) {
			int orientation = mContext.getResources().getConfiguration().orientation;
			// A banner whose orientation differs from the current one is destroyed rather than
			// resumed.
			if (mInitOrientation == Configuration.ORIENTATION_UNDEFINED || orientation == mInitOrientation) {
				mAdView.resume();
			}
			else {
				destroy(); // false orientation
			}
		}
	}

	@Override
	public void onPause() {
		if (DEBUG) Log.d(TAG_LOG, "onPause");
		if (isCreated())
			mAdView.pause();
	}

	@Override
	public void onDestroy() {
		if (DEBUG) Log.d(TAG_LOG, "onDestroy");
		destroy();
	}

	@Override
	public void onNetConnected() {
		mNetConnected = true;
		// mNetConnected is recorded whatever the orientation, so a later create or
		// updateConfiguration can use it; visibility changes only when the orientation matches.
		if (mInitOrientation == Configuration.ORIENTATION_UNDEFINED
				|| mContext.getResources().getConfiguration().orientation == mInitOrientation
				) {
			if (isCreated()) {
				setVisible(true);
			}
		}

	}

	@Override
	public void onNetNotAvailable() {
		mNetConnected = false;
		if (mInitOrientation == Configuration.ORIENTATION_UNDEFINED
				|| mContext.getResources().getConfiguration().orientation == mInitOrientation) {
			if (isCreated())
				setVisible(false);
		}
	}

	/**
	 * In debug builds the request also registers a fixed list of test devices.
	 */
	static AdRequest getAdRequest() {
		AdRequest.Builder adRequestBuilder =  new AdRequest.Builder();
		if (DEBUG) {
			adRequestBuilder.addTestDevice("A9E38149CAC44B32CCEB8CC6AA602C7F");
			adRequestBuilder.addTestDevice("C96E5BCDC2650A5B0849CCC7466E9D46");
			adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			adRequestBuilder.addTestDevice("5A2547074F58C7584EE73DC5AB60FEF2");
			adRequestBuilder.addTestDevice("9CCA85006B8DFF702041E462C30BF5CD");
		}
		return adRequestBuilder.build();
	}

	@Override
	public void onCreate() {
		if (DEBUG) Log.d(TAG_LOG, "onCreate");

	}

	@Override
	public void create(int orientation) {
		errorCount = ERROR_MAX_COUNT;
		// The order of checks matters. Disabled comes first, then an orientation mismatch, then an
		// existing banner that is only re-shown according to network state. A new banner is built
		// only in the remaining case. With an undefined orientation the third branch is skipped,
		// so each call rebuilds the banner.
		if (!mEnabled) {
			destroy();
		}
		else if (!mOrientationUndefined && orientation != mInitOrientation) {
			destroy();
			if (DEBUG) Log.d(TAG_LOG, "destroy all Orientation=" + mInitOrientation);
		}
		else if (!mOrientationUndefined && isCreated()) {
			setVisible(mNetConnected);
		}
		else {
			try {
				if (DEBUG) Log.d(TAG_LOG, "Create Orientation=" + mInitOrientation);
				// Removes any old banner and container children first, so repeated calls never
				// stack two AdViews.
				destroy();

				mAdCont = (ViewGroup) mView.findViewById(mAdContId);

				mAdView = new AdView(mContext);
				mAdView.setAdSize(AdSize.SMART_BANNER);
				mAdView.setAdUnitId(mAdUnitId);
				mAdView.setAdListener(this);

				mAdCont.addView(mAdView);
				AdRequest adRequest = getAdRequest();
				mAdView.loadAd(adRequest);
				// This cast requires the container to be a LinearLayout; addView has already given
				// the banner that container's default layout params.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mAdView.getLayoutParams();
				params.gravity = Gravity.CENTER_HORIZONTAL;
				mNetConnected = Utilites.isNetworkConnected(mContext);
				setVisible(mNetConnected);
			}
			catch (Throwable t) {
				Log.e(TAG_LOG, "initAdView error", t);
			}
		}
	}

	/**
	 * Hides, pauses and destroys the banner and empties the container, then nulls both fields so
	 * isCreated becomes false. Errors are only logged, so teardown does not throw.
	 */
	private void destroy() {
		try {
			if (isCreated())
				setVisible(false);
			if (mAdView != null) {
				mAdView.pause();
				mAdView.destroy();
				mAdView = null;
			}
			if (mAdCont != null) {
				mAdCont.removeAllViews();
				mAdCont = null;
			}
		}
		catch (Throwable t) {
			Log.e(TAG_LOG, "AddView destroy error", t);
		}
	}

	boolean isCreated() {
		return mAdView != null && mAdCont != null;
	}

	/**
	 * Toggles both the container and the banner. GONE makes the strip take no layout space, and
	 * callers check isCreated before calling this.
	 */
	void setVisible(boolean visible) {
		if (DEBUG) Log.d(TAG_LOG, "setVisible visible=" + visible + " Orientation=" + mInitOrientation);
		if (visible) {
			mAdCont.setVisibility(View.VISIBLE);
			mAdView.setVisibility(View.VISIBLE);
		}
		else {
			mAdCont.setVisibility(View.GONE);
			mAdView.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateConfiguration(Configuration newConfig) {
		if (DEBUG) Log.d(TAG_LOG, "updateConfiguration Orientation=" + mInitOrientation);
		// create already handles the orientation; the extra check also hides the banner when the
		// network is down or the new orientation differs.
		create(newConfig.orientation);
		if (isCreated() && !mOrientationUndefined) {
			setVisible(mNetConnected && newConfig.orientation == mInitOrientation);
		}
	}
}
