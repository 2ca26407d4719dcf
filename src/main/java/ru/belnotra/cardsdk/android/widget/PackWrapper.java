/*
 * Keeps static, process-wide tables that map a packed card value to its drawable name, to its
 * resolved face and back resource ids, and to the View that shows it inside a given layout.
 * refreshDesignDeck must run first for a deck design. It fills the 52 image names and the back
 * name, which createResId then resolves through Resources.getIdentifier in the package that
 * AtlasServicesUtil picks. Name and id lookups first reduce the pack to its card with
 * Pack.getCard, so equal cards share one slot. Views are keyed by layout and Pack.getCardNDeck
 * instead.
 */
package ru.belnotra.cardsdk.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;

public class PackWrapper {

	private static final String TAG = "PackWrapper";

	public static LruCache<String, Drawable> sCashCardDrawable;

	public static final String TYPE_ID = "c";
	public static final String SUIT_ID = "s";
	public static final String DECK_ID = "d";
	public static final String NUMBER_ID = "n";

	public static final String BACK_ID = "cardback";

	/**
	 * Resource ids are keyed by card index; SparseIntArray.get returns 0 for a missing key, and
	 * the getters pass that 0 on as "not resolved yet".
	 */
	private static SparseIntArray faceResIds = new SparseIntArray();
	private static SparseIntArray backResIds = new SparseIntArray();
	private static SparseArray<String> imageNames = new SparseArray<String>();
	private static String backImageName;

	/**
	 * -1 means no design is loaded yet, so the first refreshDesignDeck call with any other design
	 * rebuilds the names.
	 */
	private static int currentDesignDeck = -1;
	private static int currentDesignBack = -1;

	public static Drawable foregroundCard;

	/**
	 * Key: hashcode view and pack
	 */
	private static SparseArray<View> views = new SparseArray<View>();

	/**
	 * Drops every stored view on each call. The name tables, the cached ids and the back name are
	 * rebuilt only when designDeck differs from the current one, so a call that changes only
	 * designBack leaves backImageName as it was.
	 */
	public static void refreshDesignDeck(String imgPrefix, int designDeck, int designBack) {

		views.clear();

		if (currentDesignDeck != designDeck) {
			currentDesignDeck = designDeck;

			imageNames.clear();
			// Cached ids belong to the old design's names, so they are cleared and createResId has
			// to resolve them again.
			faceResIds.clear();
			backResIds.clear();

			String name;
			for (int i = 0; i < 52; i++) {
				name = createCardImageName(imgPrefix, designDeck, i);
				imageNames.put(i, name);
			}

			currentDesignBack = designBack;
			backImageName = createBackImageName(imgPrefix, designDeck, designBack);
		}
	}

	/**
	 * Convert new card value to old
	 * 
	 * @deprecated
	 */
	@Deprecated
	static int convertValue(int value) {
		// Value 0 becomes 14 and every other value moves up by one, so 12 gives 13.
		int oldValue;
		switch (value) {
		case 0:
			oldValue = 14;
			break;
		default:
			oldValue = value + 1;
			break;
		}

		return oldValue;
	}

	/**
	 * Convert new suit value to old
	 * 
	 * @param suit
	 *            - Card suit (new)
	 * @return old suit
	 * @deprecated
	 */
	@Deprecated
	static int convertSuit(int suit) {
		int oldSuit;
		// Suits 0, 1, 2, 3 map to 2, 3, 4, 1; any other suit throws IllegalArgumentException,
		// which also aborts createCardImageName.
		switch (suit) {
		case 0:
			oldSuit = 2;
			break;
		case 1:
			oldSuit = 3;
			break;
		case 2:
			oldSuit = 4;
			break;
		case 3:
			oldSuit = 1;
			break;
		default:
			throw new IllegalArgumentException("Suit wrong " + suit);
		}

		return oldSuit;
	}

	public static String createCardImageName(String imgPrefix, int designDeck, int card) {

		// With prefix "card", a card whose UCard value is 0 and suit is 3, and deck 2, the result
		// is "card_c14s1_d2".
		return imgPrefix + "_" + TYPE_ID + convertValue(UCard.getValue(card)) + SUIT_ID + convertSuit(UCard.getSuit(card)) + "_" + DECK_ID
				+ designDeck;
	}

	public static String createBackImageName(String imgPrefix, int designDeck, int designBack) {
		StringBuilder backImageNameBuff = new StringBuilder();
		// With prefix "card", deck 2 and back 5 the result is "card_cardback_d2n5".
		backImageNameBuff.append(imgPrefix).append("_").append(BACK_ID);
		backImageNameBuff.append("_").append(DECK_ID).append(designDeck);
		backImageNameBuff.append(NUMBER_ID).append(designBack);
		return backImageNameBuff.toString();
	}

	public static String createImageName(String imgPrefix, String imgName, int deckId) {
		return imgPrefix + "_" + imgName + "_" + DECK_ID + deckId;
	}

	public static String createKeyCash(int imgCardResId, boolean vertical, int cardDensityDpi, int designDeck) {
		// The parts are joined without separators, so id 123, true, 320 dpi and deck 2 give
		// "123true3202".
		return "" + imgCardResId + vertical + cardDensityDpi + designDeck;
	}

	/**
	 * @param pack
	 * @return Resource ID for image card, 0 if not set
	 */
	public static int getImgFaceResId(int pack) {
		int card = Pack.getCard(pack);
		return faceResIds.get(card);
	}

	private static void setImgFaceResId(int pack, int imgFaceResId) {
		int card = Pack.getCard(pack);
		faceResIds.put(card, imgFaceResId);
	}

	public static int getImgBackResId(int pack) {
		int card = Pack.getCard(pack);
		return backResIds.get(card);
	}

	private static void setImgBackResId(int pack, int imgBackResId) {
		int card = Pack.getCard(pack);
		backResIds.put(card, imgBackResId);
	}

	/**
	 * Card image name
	 * 
	 * @param pack
	 * @return card name image
	 */
	public static String getImageName(int pack) {
		int card = Pack.getCard(pack);
		return imageNames.get(card);
	}

	/**
	 * Back image name
	 */
	public static String getBackImageName() {
		return backImageName;
	}

	/**
	 * @param pack
	 * @return Resource ID for image card, 0 if not set
	 */
	public static int getSuitedImgResId(int pack) {
		
		int card = Pack.getCard(pack);
		// face-up flag
		boolean isFace = Pack.isFlag(pack, 8192);
		// Both caches return 0 until createResId has resolved this card.
		return isFace ? getImgFaceResId(card) : getImgBackResId(card);
	}

	/**
	 * Get stored view
	 * 
	 * @param layout
	 * @param pack
	 * @return
	 */
	public static View getView(View layout, int pack) {
		int key = getViewKey(layout, pack);
		return views.get(key);
	}

	/**
	 * Set stored view
	 * 
	 * @param layout
	 *            View
	 * @param pack
	 *            Card pack
	 * @param storeView
	 *            View
	 */
	public static void setView(View layout, int pack, View storeView) {
		int key = getViewKey(layout, pack);
		// Passing null removes the entry, so a layout can drop the view it registered.
		if (storeView == null) {
			views.remove(key);
		} else {
			views.put(key, storeView);
		}
	}

	public static void createResId(Context context, int pack, int designDeck) {
		final AtlasServicesUtil.CurrentResources cardRes = AtlasServicesUtil.getCurrentResources(context, designDeck);

		String defType = "drawable";
		int imgFaceResId = getImgFaceResId(pack);
		// Only unresolved ids reach getIdentifier. That call returns 0 for an unknown name, so a
		// missing drawable is looked up again on every call.
		if (imgFaceResId == 0) {
			imgFaceResId = cardRes.res.getIdentifier(getImageName(pack), defType, cardRes.packageName);
			setImgFaceResId(pack, imgFaceResId);
		}
		int imgBackResId = PackWrapper.getImgBackResId(pack);
		if (imgBackResId == 0) {
			// All cards share one back name, but the id is cached per card, so each card does its
			// own lookup once.
			imgBackResId = cardRes.res.getIdentifier(PackWrapper.getBackImageName(), defType, cardRes.packageName);
			setImgBackResId(pack, imgBackResId);
		}

	}

	/**
	 * Get key map views
	 * 
	 * @param layout
	 * @param pack
	 * @return
	 */
	private static int getViewKey(View layout, int pack) {
		// With layout hash 1000 and a Pack.getCardNDeck value of 5, the key is (1000 + 527) * 31 +
		// 5 = 47342; int overflow wraps silently.
		int key = (layout.hashCode() + 17 * 31);
		key = key * 31 + Pack.getCardNDeck(pack);
		return key;
	}

}
