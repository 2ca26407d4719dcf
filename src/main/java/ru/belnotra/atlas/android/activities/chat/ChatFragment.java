package ru.belnotra.atlas.android.activities.chat;

import android.app.Activity;

import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

/**
 * Chat page of the online games' pagers, run by the selected game's ChatFragmentController.
 */
public final class ChatFragment extends ControlledFragment {

	@Override
	protected IFragmentController getFragmentController(Activity activity) {
		return ChatFragmentController.getInstance();
	}

}
