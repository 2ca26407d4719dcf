/*
 * Preference activity opened by FreeCellActivityController.showSettingScreen; onBuildHeaders fills
 * the header list from FreeCell's headers XML resource.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

public class FreeCellPreferenceWithHeaders extends PreferenceWithHeaders
{

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.freecell_preference_headers, target);
	}

}
