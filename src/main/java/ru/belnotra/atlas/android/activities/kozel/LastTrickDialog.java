/*
 * Shows the cards of the last trick in an alert dialog. The Builder passes its argument bundle to
 * a new LastTrickDialog. createBuilder inflates a layout, reads the LastTrick from the "lastTrick"
 * entry of the "data" bundle, and lays out its cards with the game's deck design and the app's
 * base card density. It then attaches the view to the base builder.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.LastTrick;

public class LastTrickDialog extends AlertDialogFragment {
	
	private static final String TAG = "LastTrickDialog";
	
	@Override
	protected AlertDialog.Builder createBuilder() {
		Activity activity = getActivity();
		LayoutInflater inflate = LayoutInflater.from(activity);
		View view = inflate.inflate(R.layout.kozel_last_trick, null);

		// Any failure, such as an activity that is not an IActivity or missing arguments or trick,
		// is logged. The dialog is still shown, with the layout as inflated.
		try {
			IActivityController gsc = ((IActivity) activity).getActivityController(activity);
			Bundle tmp = getArguments().getBundle("data");
			LastTrick lastTrick = 
					(LastTrick)tmp.getSerializable("lastTrick");

			final int designDeck = gsc.getGameConfig().getDesignDeck();
			final int cardDensityDpi = App.i().getBaseCardDensityDpi();
					
			CardLayout card_layout = 
					(CardLayout)view.findViewById(R.id.moveCardLayout);
			CardLayout.addCards(card_layout, lastTrick.asList(), cardDensityDpi, designDeck);
			
		} catch (Exception e) {
			Log.e(TAG, "createBuilder error ", e);
		}
		
		AlertDialog.Builder builder = super.createBuilder();
		builder.setView(view);
		return builder;
	}
	
	public static class Builder extends AlertDialogFragment.Builder {

		@Override
		public LastTrickDialog create() {
			// Overrides the base create so that the shown fragment is a LastTrickDialog and runs
			// this createBuilder with the builder's args.
			LastTrickDialog fragment = new LastTrickDialog();
			fragment.setArguments(args);
			return fragment;
		}
		
	}
}
