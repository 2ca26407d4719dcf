package ru.belnotra.atlas.android.activities;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.IActivityController;

/**
 * Help of the selected game: GameCustom.getHelpFileName() names a raw HTML resource
 * ("help_nine.html" is R.raw.help_nine), shown through ActivityControllerTools.createViewFromHtml.
 */
public class HelpFragment extends Fragment {

	private static final String ARG_HELP_FILE_NAME = "helpFileName";

	public static Fragment create(Context context, Configuration configuration, IActivityController gsc) {
		Bundle args = new Bundle();
		args.putString(ARG_HELP_FILE_NAME, gsc.getGameCustom().getHelpFileName());
		HelpFragment fragment = new HelpFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		String name = getArguments().getString(ARG_HELP_FILE_NAME);
		// The resource name is the file name without its extension.
		int id = context.getResources().getIdentifier(name.substring(0, name.lastIndexOf('.')),
				"raw", context.getPackageName());
		return ActivityControllerTools.createViewFromHtml(context, id);
	}
}
