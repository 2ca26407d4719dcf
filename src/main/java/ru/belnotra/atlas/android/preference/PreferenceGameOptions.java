package ru.belnotra.atlas.android.preference;

import android.app.ActionBar;

/**
 * Base of the games' "game options" screens; shows the game's icon in the action bar.
 */
public abstract class PreferenceGameOptions extends PreferenceBaseFragment {

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null)
			actionBar.setIcon(gameScreenController.getGameCustom().getGameIcon());
	}
}
