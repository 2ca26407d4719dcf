/*
 * Picks and applies the game-screen background from a background id string and a design number.
 * BackgroundInfo reads the id's prefix to choose one of four layouts and a number, then looks up
 * drawable ids in that design's resources. When the portrait id is not found, it falls back to the
 * app's own default tile. setBackgroundGame reads both values from the game config, builds a
 * BackgroundInfo, and resets the config on fallback. It then hands one or two drawables to the
 * controller according to layout and screen orientation.
 */
package ru.belnotra.atlas.android.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public class BackgroundGameTools {
	private static final String TAG = "BackgroundGameTools";
	private static final boolean DEBUG = App.i().DEBUG;

	/**
	 * Decodes the resource into a bitmap and sets REPEAT on both axes, so the drawable fills
	 * larger bounds by tiling the image rather than stretching it.
	 */
	public static Drawable getDrawableTileMode(Resources res, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;
	}

	@Deprecated
	public static void setBackgroundGame(Activity activity,
			IActivityController gameScreenController) {
		final GameConfig gameConfig = gameScreenController.getGameConfig();

		final BackgroundInfo backgroundInfo = new BackgroundInfo(activity,
				gameConfig.getBgGameId(), gameConfig.getBgGame());
		// On fallback the stored choice is cleared to design 0 with null name and id, so the
		// config no longer names the background that could not be found.
		if (backgroundInfo.isBackgroundDefault)
			gameConfig.setBgGame(0, null, null);
		// Drawables are read from the design's resources, not the activity's; after fallback this
		// is the set returned for design 0.
		Resources res = backgroundInfo.currentResources.res;
		final boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		switch (backgroundInfo.type) {
		// Uses three ids: bgResId is passed as the first drawable, and the portrait or landscape
		// image matching the orientation as the second.
		case BackgroundInfo.TYPE_FULL_TRIPLE:
			if (DEBUG)
				Log.d(TAG, "setBackgroundGame TYPE_FULL_TRIPLE");
			Drawable bgGameDrawable = res.getDrawable(backgroundInfo.bgResId);
			Drawable bgGameArenaDrawable = res
					.getDrawable(landscape ? backgroundInfo.landBgResId : backgroundInfo.portBgResId);
			gameScreenController.setBackground(bgGameDrawable,
					bgGameArenaDrawable);
			break;
		case BackgroundInfo.TYPE_FULL_ROTATABLE:
			if (DEBUG)
				Log.d(TAG, "setBackgroundGame TYPE_FULL_ROTATABLE");
			// This layout has only one image. In landscape it is used as stored; in portrait it is
			// decoded and turned 90 degrees, so an 800x480 bitmap becomes 480x800, filtered while
			// transformed.
			if (landscape) {
				bgGameDrawable = res.getDrawable(backgroundInfo.portBgResId);
			} else {
				Bitmap bmp = BitmapFactory.decodeResource(res,
						backgroundInfo.portBgResId);
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				if (DEBUG)
					Log.d(TAG, "w=" + w + " h=" + h);
				Matrix mtx = new Matrix();
				mtx.postRotate(90);

				Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx,
						true);
				bgGameDrawable = new BitmapDrawable(res, rotatedBMP);
			}
			gameScreenController.setBackground(bgGameDrawable, null);
			break;	
		case BackgroundInfo.TYPE_FULL:
			if (DEBUG)
				Log.d(TAG, "setBackgroundGame TYPE_FULL");
			bgGameDrawable = res
					.getDrawable(landscape ? backgroundInfo.landBgResId : backgroundInfo.portBgResId);
			gameScreenController.setBackground(bgGameDrawable, null);
			break;
		
		// Tiles the single portBgResId image; this is also the path taken by the fallback default.
		case BackgroundInfo.TYPE_TILE:
			if (DEBUG)
				Log.d(TAG, "setBackgroundGame TYPE_TILE");
			Drawable tileDrawable = getDrawableTileMode(res,
					backgroundInfo.portBgResId);
			if (tileDrawable != null) {
				gameScreenController.setBackground(tileDrawable, null);
			}
			break;
		}
	}

	/**
	 * Result of parsing a background id: layout type, number, the drawable ids found, and the
	 * resources to load them from.
	 */
	public static class BackgroundInfo {

		static final String SAMPLE_TILE_KEY = "bg_game_tile_";
		static final String SAMPLE_FULL_KEY = "bg_game_full_pl_";
		static final String SAMPLE_FULL_TRIPLE_KEY = "bg_game_full_triple_";
		static final String SAMPLE_FULL_ROTATABLE_KEY = "bg_game_full_rotatable_";
		static final String BACKGROUND_DEFAULT = "bg_game_0";

		static final int TYPE_FULL_TRIPLE = 0;
		static final int TYPE_FULL_ROTATABLE = 1;
		static final int TYPE_FULL = 2;
		static final int TYPE_TILE = 3;
		int number;
		int type;
		boolean isBackgroundDefault;
		/**
		 * Holds the only image for tile and rotatable layouts; 0 means nothing was found and
		 * triggers the default.
		 */
		int portBgResId;
		int landBgResId;

		int bgResId;
		AtlasServicesUtil.CurrentResources currentResources;

		public BackgroundInfo(Context context, String backgroundId, int design) {
			currentResources = AtlasServicesUtil.getCurrentResources(context,
					design);
			// Prefixes are tried in this order and the first match wins; an id matching none
			// leaves portBgResId at 0.
			if (backgroundId.startsWith(SAMPLE_TILE_KEY)) {
				number = getNumber(backgroundId, SAMPLE_TILE_KEY);
				type = TYPE_TILE;
				initTileResId(currentResources, number);
			} else if (backgroundId.startsWith(SAMPLE_FULL_KEY)) {
				number = getNumber(backgroundId, SAMPLE_FULL_KEY);
				type = TYPE_FULL;
				initFullResId(currentResources, number);
			} else if (backgroundId.startsWith(SAMPLE_FULL_TRIPLE_KEY)) {
				number = getNumber(backgroundId, SAMPLE_FULL_TRIPLE_KEY);
				type = TYPE_FULL_TRIPLE;
				initFullTripleResId(currentResources, number);
			} else if (backgroundId.startsWith(SAMPLE_FULL_ROTATABLE_KEY)) {
				number = getNumber(backgroundId, SAMPLE_FULL_ROTATABLE_KEY);
				type = TYPE_FULL_ROTATABLE;
				initFullRotatableResId(currentResources, number);
			}
			// getIdentifier returns 0 for a name that is not present, so an unknown prefix, a bad
			// number or a missing image all end here. The default drawable comes from the app's
			// own package, and the type is forced to tile.
			if (portBgResId == 0) {
				isBackgroundDefault = true;
				portBgResId = context
						.getResources()
						.getIdentifier(BACKGROUND_DEFAULT, "drawable",
								context.getPackageName());
				currentResources = AtlasServicesUtil.getCurrentResources(
						context, 0);
				type = TYPE_TILE;
			}
		}

		/**
		 * Number 3 looks up the drawable named bg_game_tile_3.
		 */
		void initTileResId(AtlasServicesUtil.CurrentResources currentResources,
				int number) {
			portBgResId = currentResources.res.getIdentifier(SAMPLE_TILE_KEY
					+ number, "drawable", currentResources.packageName);
		}

		/**
		 * Number 3 looks up bg_game_full_rotatable_3; only a portrait id is kept, and rotation
		 * happens when it is drawn.
		 */
		void initFullRotatableResId(AtlasServicesUtil.CurrentResources currentResources,int number) {
			String keyP = SAMPLE_FULL_ROTATABLE_KEY+ number;
			portBgResId = currentResources.res.getIdentifier(keyP, "drawable",currentResources.packageName);
		}

		/**
		 * Number 3 looks up bg_game_full_triple_p_3, bg_game_full_triple_l_3 and
		 * bg_game_full_triple_3 for the portrait, landscape and shared ids.
		 */
		void initFullTripleResId(AtlasServicesUtil.CurrentResources currentResources, int number) {
			String keyP = SAMPLE_FULL_TRIPLE_KEY + "p_" + number;
			String keyL = SAMPLE_FULL_TRIPLE_KEY + "l_" + number;
			String key_ = SAMPLE_FULL_TRIPLE_KEY + number;
			portBgResId = currentResources.res.getIdentifier(keyP, "drawable",
					currentResources.packageName);
			landBgResId = currentResources.res.getIdentifier(keyL, "drawable",
					currentResources.packageName);
			bgResId = currentResources.res.getIdentifier(key_, "drawable",
					currentResources.packageName);
		}

		/**
		 * Number 3 looks up bg_game_full_pl_p_3 and bg_game_full_pl_l_3.
		 */
		void initFullResId(AtlasServicesUtil.CurrentResources currentResources, int number) {
			String keyP = SAMPLE_FULL_KEY + "p_" + number;
			String keyL = SAMPLE_FULL_KEY + "l_" + number;
			portBgResId = currentResources.res.getIdentifier(keyP, "drawable",currentResources.packageName);
			landBgResId = currentResources.res.getIdentifier(keyL, "drawable",currentResources.packageName);
		}

		/**
		 * Parses the text after the prefix: with prefix bg_game_tile_, the id bg_game_tile_12
		 * gives 12, while bg_game_tile_x logs the error and gives 0.
		 */
		int getNumber(String backgroundId, String sample) {
			int type = 0;
			String number = backgroundId.substring(sample.length());
			try {
				type = Integer.parseInt(number);
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "getType error", nfe);
			}
			return type;
		}
	}
}
