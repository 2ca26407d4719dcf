package ru.belnotra.atlas.android.activities.solitaire;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

/**
 * Settings activity opened by showSettingScreen. Its headers come from the Solitaire header XML.
 */
public class SolitairePreferenceWithHeaders extends PreferenceWithHeaders
{

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.solitaire_preference_headers, target);
	}

}
