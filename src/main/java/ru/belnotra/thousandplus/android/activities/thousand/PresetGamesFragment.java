/*
 * Lets the player preset the cards of a deal. There are three players with seven cards each and
 * three hidden slots with one card each, and every slot is a spinner over the whole pack plus a
 * trailing blank entry. Each spinner's listener keeps the shared selectedCards map in step and
 * stores its position in SharedPreferences, so the choices come back when the screen reopens. Play
 * publishes the map through the static resultCards only when exactly 24 cards are chosen, then
 * closes the screen and calls doDealing.
 */
package ru.belnotra.thousandplus.android.activities.thousand;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.widget.MenuAdapter;

public class PresetGamesFragment extends Activity {

	private static final String TAG = "PresetGamesFragment";

	private SharedPreferences preferences;

	private SharedPreferences.Editor editor;

	private GameScreenController gameScreenController;

	/**
	 * Chosen cards keyed by smartId: keys 1 to 3 are named players, 4 to 6 the hidden slots.
	 */
	public HashMap<Integer, List<Card>> selectedCards = new HashMap<Integer, List<Card>>();

	/**
	 * Set by runGame when the count is 24, otherwise null; static, so it stays reachable after
	 * this activity finishes.
	 */
	public static HashMap<Integer, List<Card>> resultCards;

	private View mainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		Controller controller = AndroidController.getInstance();
		Configuration configuration = controller.getConfiguration();
		int selGameId = configuration.getSelectedGame();
		GameConfig gameConfig = configuration.getGameConfig(selGameId);
		gameScreenController = controller.getGameScreenController(selGameId);
		// Without a game screen controller the activity closes before any view is built, leaving
		// editor null, which finish checks.
		if (gameScreenController == null) {
			finish();
		} else {
			setContentView(R.layout.thousand_preset_fragment);

			mainView = findViewById(R.id.main);

			// Spinner positions are stored per game config under each spinner's tag.
			preferences = getSharedPreferences(gameConfig.getPreferencesName() + "_PresetGamesFragment",
					gameConfig.getPreferencesMode());
			editor = preferences.edit();

			Cards pofc = gameScreenController.getGameManager().getPackOfCards();
			Card[] cards = pofc.getCards();

			// Tags hidden_0 to hidden_2 map to keys 4 to 6, one spinner per key.
			for (int i = 0, smartId = 4; i < 3; i++, smartId++) {
				String nameViewTag = "hidden_" + i;
				selectedCards.put(smartId, new ArrayList<Card>());

				Spinner view = (Spinner) mainView.findViewWithTag(nameViewTag);
				MenuAdapter adapter = new MenuAdapter(this, getMenuItems(cards), R.layout.list_item_icon);
				view.setAdapter(adapter);

				// The default is the last position, the blank entry from getMenuItems; a stored
				// position at or beyond the list length, e.g. 40 for a 33-entry list, is ignored.
				int position = preferences.getInt(nameViewTag, view.getCount() - 1);
				Log.d(TAG, "onCreate position=" + position);
				if (position < view.getCount()) {
					view.setSelection(position);
				}

				view.setOnItemSelectedListener(new ItemSelectedListener(nameViewTag, smartId));
			}

			for (int smartId = 1; smartId < 4; smartId++) {
				final String name = gameScreenController.getPlayerNameById(smartId);
				final String nameViewTag = "name_" + smartId;
				final TextView nameView = (TextView) mainView.findViewWithTag(nameViewTag);
				nameView.setText(name);
			}

			// Tags are player_<id><i>, e.g. player_13 for player 1's fourth card; all seven
			// spinners of a player share one list.
			for (int smartId = 1; smartId < 4; smartId++) {
				selectedCards.put(smartId, new ArrayList<Card>());
				for (int i = 0; i < 7; i++) {
					String nameViewTag = "player_" + smartId + i;

					Spinner view = (Spinner) mainView.findViewWithTag(nameViewTag);
					MenuAdapter adapter = new MenuAdapter(this, getMenuItems(cards), R.layout.list_item_icon);
					view.setAdapter(adapter);

					int position = preferences.getInt(nameViewTag, view.getCount() - 1);
					if (position < view.getCount()) {
						view.setSelection(position);
					}

					view.setOnItemSelectedListener(new ItemSelectedListener(nameViewTag, smartId));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, 0, 0, "Играть");
		menu.add(0, 1, 0, "Сброс");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 0: {
			runGame();
			break;
		}
		case 1: {
			reset();
			break;
		}
		default: {
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Needs 3 players × 7 + 3 hidden × 1 = 24 cards. With one player spinner left blank the count
	 * is 23, resultCards goes back to null and the screen stays open. The lists are put by
	 * reference.
	 */
	private void runGame() {
		resultCards = new HashMap<Integer, List<Card>>();
		int count = 0;
		Set<Integer> keys = selectedCards.keySet();
		for (Integer smartId : keys) {
			List<Card> cards = selectedCards.get(smartId);
			if (cards != null) {
				count += cards.size();
				resultCards.put(smartId, cards);
			}
		}

		if (count != 24) {
			Log.d(TAG, "runGame count=" + count);
			resultCards = null;
		}

		if (resultCards != null) {
			finish();
			gameScreenController.getGameManager().doDealing();
		}
	};

	/**
	 * Sends every spinner back to the blank entry and empties all six lists; the positions are
	 * written without a commit and saved by the next commit, in onItemSelected or finish.
	 */
	private void reset() {
		for (int i = 0, smartId = 4; i < 3; i++, smartId++) {
			String nameViewTag = "hidden_" + i;
			selectedCards.put(smartId, new ArrayList<Card>());
			Spinner view = (Spinner) mainView.findViewWithTag(nameViewTag);
			editor.putInt(nameViewTag, view.getCount() - 1);
			view.setSelection(view.getCount() - 1);
		}

		for (int smartId = 1; smartId < 4; smartId++) {
			selectedCards.put(smartId, new ArrayList<Card>());
			for (int i = 0; i < 7; i++) {
				String nameViewTag = "player_" + smartId + i;
				Spinner view = (Spinner) mainView.findViewWithTag(nameViewTag);

				editor.putInt(nameViewTag, view.getCount() - 1);
				view.setSelection(view.getCount() - 1);
			}
		}

	}

	@Override
	public void finish() {
		if (editor != null) {
			editor.commit();
		}

		super.finish();
	};

	/**
	 * One entry per pack card in pack order, then a blank card last, so position getCount() - 1
	 * means no card.
	 */
	private List<ListMenuItem> getMenuItems(Card[] cards) {
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>();

		for (int i = 0; i < cards.length; i++) {
			Card card = cards[i];
			items.add(new ListMenuItem(card.getId(), null, card.getImgFaceResId()));
		}

		Card blankCard = new Card();
		blankCard.setImgFaceResId(R.drawable.sw480px_blankcard);

		items.add(new ListMenuItem(blankCard.getId(), null, blankCard.getImgFaceResId()));

		return items;
	}

	/**
	 * Keeps one spinner's choice in its key's list: it drops the card it added before, then adds
	 * the new card unless another key holds it or its own list already has it; in those cases it
	 * sends the spinner back to blank.
	 */
	private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

		String nameViewTag;

		int smartId;

		/**
		 * The card this spinner last put in its key's list. It is removed
		 * before the new choice is applied.
		 */
		Card lastCard;

		public ItemSelectedListener(String nameViewTag, int smartId) {
			this.nameViewTag = nameViewTag;
			this.smartId = smartId;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Committed before the card is checked, so a rejected choice stays stored until the
			// blank selection replaces it.
			editor.putInt(nameViewTag, position);
			editor.commit();

			Log.d(TAG, "onItemSelected nameViewTag" + nameViewTag + " position=" + position);

			Spinner s = (Spinner) parent;

			Cards pofc = gameScreenController.getGameManager().getPackOfCards();
			Card card = pofc.getCard(((ListMenuItem) s.getAdapter().getItem(position)).getItemId());

			List<Card> myCards = selectedCards.get(smartId);

			if (lastCard != null) {
				myCards.remove(lastCard);
				lastCard = null;
			}

			// When the pack yields no card for the entry's id, the previous card has still been
			// removed and nothing is added.
			if (card != null) {
				boolean cardContains = false;
				Set<Integer> keys = selectedCards.keySet();
				for (Integer key : keys) {
					if (key == smartId) {
						continue;
					}

					List<Card> cards = selectedCards.get(key);
					if (cards.contains(card)) {
						cardContains = true;
						break;
					}
				}

				if (!cardContains) {
					// A match here comes from another spinner sharing this key; lastCard stays
					// null, so the later blank selection removes nothing.
					if (!myCards.contains(card)) {
						myCards.add(card);
						lastCard = card;
					} else {
						s.setSelection(s.getCount() - 1);
					}
				} else {
					s.setSelection(s.getCount() - 1);
				}
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			Log.d(TAG, "onNothingSelected");
		}
	}
}
