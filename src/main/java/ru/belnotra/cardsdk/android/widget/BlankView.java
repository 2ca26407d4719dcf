/*
 * Card view used as the empty-slot placeholder of a card layout. Its static helper looks a
 * drawable up by name in the resources chosen for a design deck and hands the resource id to the
 * image setter. It logs and leaves the view unchanged when the view is null or no drawable has
 * that name.
 */
package ru.belnotra.cardsdk.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;

public class BlankView extends CardView {
	private static final String TAG = "BlankViewG5";
	
	public BlankView(Context context) {
		super(context);
	}

	public BlankView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BlankView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public static void setBlankDrawable(CardView blankView, String name, int cardResourceIdx, int designDeck) {
		if (blankView == null) {
			Log.e(TAG, "setBlankDrawable blankView is null");
			return;
		}
		Context context = blankView.getContext();
		AtlasServicesUtil.CurrentResources cr = AtlasServicesUtil.getCurrentResources(context, designDeck);
		String defType = "drawable";
		
		// getIdentifier yields 0 when the resolved package has no drawable with this name, which
		// is the failure case checked next.
		int imgResId = cr.res.getIdentifier(name, defType, cr.packageName);
		if (imgResId == 0) {
			Log.e(TAG, "setBlankDrawable. No such resource was found. Res name = " + name);
			return;
		}
		setImageToImageView(blankView, imgResId, cardResourceIdx, designDeck);
	}
}
