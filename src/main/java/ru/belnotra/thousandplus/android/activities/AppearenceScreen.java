/*
 * Lets the user choose a tiled background and a deck design for the currently selected game, each
 * from its own Gallery. onCreate finds the game's controller and GameConfig, builds both item
 * lists from drawable resources and marks the stored choices. A background pick is applied to the
 * game screen at once by the listener. Both choices are written to the config only in onPause,
 * where a changed deck also asks the game thread to refresh. The static helpers let other code
 * rebuild the same background list and apply the saved background.
 */
package ru.belnotra.thousandplus.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.android.widget.ImageAdapter;

public class AppearenceScreen extends Activity {

	private static final String TAG = "AppearenceScreen";
	
	/**
	 * Holds the background tiles; its selected position is what onPause stores as the background
	 * index.
	 */
	private Gallery bgGameSelectGrid;
	private Gallery deckSelectGallery;

	/**
	 * Settings of the selected game: read to preselect items and written back in onPause.
	 */
	private GameConfig config;

	private GameScreenController gameScreenController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.appearance_screen);

		setTitle(R.string.settings_appearence_tabindicator);

		Controller controller = AndroidController.getInstance();
		Configuration configuration = controller.getConfiguration();

		int selGameId = configuration.getSelectedGame();
		gameScreenController = controller.getGameScreenController(selGameId);
		config = configuration.getGameConfig(selGameId);
		List<ListMenuItem> menuItems;

		// Without a controller and game screen there is nothing to preview on, so the activity
		// closes without building the galleries.
		if ((gameScreenController != null)
				&& (gameScreenController.getGameScreen() != null)) {

			menuItems = getBgGameItems();

			bgGameSelectGrid = (Gallery) findViewById(R.id.bgGameSelectGallery);
			if (menuItems.size() > 0) {
				ImageAdapter adapter = new ImageAdapter(this, menuItems);
				bgGameSelectGrid.setAdapter(adapter);
				// A stored index is only applied when it is in range, e.g. a saved index 3 with
				// two tiles found leaves nothing preselected.
				if (config.getBgGame() < adapter.getCount()) {
					ListMenuItem item = (ListMenuItem) adapter.getItem(config
							.getBgGame());
					item.setSelected(true);
					bgGameSelectGrid.setSelection(config.getBgGame());
				}

				// One listener serves both clicks and selection changes, so scrolling the gallery
				// also previews the background.
				BgGameSelectListener bgGameSelectListener = new BgGameSelectListener();
				bgGameSelectGrid.setOnItemClickListener(bgGameSelectListener);
				bgGameSelectGrid
						.setOnItemSelectedListener(bgGameSelectListener);
			}

			menuItems = getDeckItems(this);

			deckSelectGallery = (Gallery) findViewById(R.id.deckSelectGallery);
			View deckSelectTitle = (View) findViewById(R.id.deckSelectTitle);

			// The deck row is shown only when there are at least two designs, since a single
			// design leaves nothing to choose.
			if (menuItems.size() > 1) {
				deckSelectGallery.setVisibility(View.VISIBLE);
				deckSelectTitle.setVisibility(View.VISIBLE);

				ImageAdapter adapter = new ImageAdapter(this, menuItems);
				deckSelectGallery.setAdapter(adapter);
				int designDeck = config.getDesignDeck();
				// An out-of-range stored deck falls back to 0, so with more than one item the
				// check below always passes.
				if ((designDeck < 0) || (designDeck >= adapter.getCount()))
					designDeck = 0;
				if (designDeck < adapter.getCount()) {
					ListMenuItem item = (ListMenuItem) adapter
							.getItem(designDeck);
					item.setSelected(true);
					deckSelectGallery.setSelection(designDeck);
				}
			} else {
				deckSelectGallery.setVisibility(View.GONE);
				deckSelectTitle.setVisibility(View.GONE);
			}

		} else {
			Log.w(TAG, "onCreate finished. gameScreenController = null or gameScreen = null");
			finish();
		}
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();

		// The gallery position, not the previewed background, is what gets saved.
		int position = bgGameSelectGrid.getSelectedItemPosition();
		if (position != config.getBgGame()) {
			config.setBgGame(position);
			Log.v(TAG, "onPause 1");
		}
		
		position = deckSelectGallery.getSelectedItemPosition();
		// The deck is stored only for a real selection that differs from the saved one, and only
		// then is the game screen told to redraw its cards.
		if ((position != AdapterView.INVALID_POSITION)
				&& (position != config.getDesignDeck())) {
			config.setDesignDeck(position);
			gameScreenController.doRefreshDesignDeckOnGameThread();
			Log.v(TAG, "onPause 2");
		}
	}

	/**
	 * Decodes the resource and sets REPEAT on both axes, so a small tile fills the whole game
	 * screen.
	 */
	public static Drawable getBgGame(Context context, int bgIcon) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				bgIcon);
		BitmapDrawable tile = new BitmapDrawable(context.getResources(), bitmap);
		tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return tile;
	}

	/**
	 * Looks up fields bg_game_tile_0 to bg_game_tile_9 in R.drawable by reflection and stops at
	 * the first missing name, so the tiles must be numbered from 0 without gaps: with tiles 0, 1
	 * and 3 only 0 and 1 are returned. Each item's id is its number and its icon is the resource
	 * id.
	 */
	public static List<ListMenuItem> getBgGameItems() {
		List<ListMenuItem> menuItems = new ArrayList<ListMenuItem>();

		try {
			Class<R.drawable> res = R.drawable.class;
			if (res != null) {
				for (int i = 0; i < 10; i++) {

					String fieldName = "bg_game_tile_" + i;

					Field field = null;
					try {
						field = res.getField(fieldName);
					} catch (Exception e) {
						/** Не нашли в файле ресурса файл с указанным названием */
						Log.i(TAG, "Cannot load drawable named: " + fieldName);
						break;
					}
					if (field != null) {
						Integer icon = (Integer) field.get(null);
						ListMenuItem menuItem = new ListMenuItem(i, null, icon);
						menuItems.add(menuItem);
					}
				}
			}
		} catch (Exception e) {
			// A reflection failure still returns whatever tiles were collected before it.
			Log.e(TAG, "Cannot load drawable bg_game_tile", e);
		}
		return menuItems;
	}

	/**
	 * Builds deck names with PackOfCards.createCardImageName from the prefix "c13s4" and index 0,
	 * 1, 2 and so on. It resolves each name to a drawable id until none is found, and loads each
	 * one once to check it decodes; a load failure also ends the scan.
	 */
	public List<ListMenuItem> getDeckItems(Context context) {
		
		Resources r = context.getResources();
		String pkg = context.getPackageName();
		String deftype = "drawable"; 

		List<ListMenuItem> menuItems = new ArrayList<ListMenuItem>();

		int ix = 0;
		int id = 0;
		do {
			StringBuilder prefix = new StringBuilder("c13s4");
			String cardImageName = PackOfCards.createCardImageName(prefix, ix);
			id = r.getIdentifier(cardImageName, deftype, pkg);

			if (id > 0) {
				try {
					r.getDrawable(id);
					ListMenuItem menuItem = new ListMenuItem(ix, null, id);
					menuItems.add(menuItem);
				} catch (Exception e) {
					/** Не нашли в файле ресурса файл с указанным названием */
					Log.w(TAG, "Cannot load drawable named: " + cardImageName);
					break;
				}
			}			
			ix++;
		} while (id > 0);
		
		return menuItems;
	}

	/**
	 * Applies the saved background index from the controller's config; if that index is beyond the
	 * tiles found, the background is left unchanged.
	 */
	public static void setBgGame(Context context, GameScreenController gameScreenController) {
		int ixBg = gameScreenController.getGameConfig().getBgGame();
		List<ListMenuItem> menuItems = getBgGameItems();
		if (menuItems.size() > ixBg) {
			ListMenuItem menuItem = menuItems.get(ixBg);
			Drawable bg = getBgGame(context, menuItem.getIcon());
			if (bg != null)
				gameScreenController.getGameScreen().setBackground(bg);
		}
	}

	private final class BgGameSelectListener implements
			AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The item comes from the gallery's own adapter, and the background is only shown
			// here; saving happens in onPause.
			ListMenuItem menuItem = (ListMenuItem) bgGameSelectGrid.getAdapter().getItem(position);
			Drawable bg = getBgGame(AppearenceScreen.this, menuItem.getIcon());
			if (bg != null)
				gameScreenController.getGameScreen().setBackground(bg);

		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
			onItemClick(parent, view, position, id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
