/*
 * Loads the thousand preference headers and sets the contract header's summary from the agreement
 * held by the activity controller. onResume calls invalidateHeaders, so onBuildHeaders runs again
 * and the summary reflects any change to the agreement.
 */
package ru.belnotra.atlas.android.activities.thousand;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TContractConfiguration;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

public class ThousandPreferenceWithHeaders
	extends PreferenceWithHeaders {
	@Override public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.thousand_preference_headers, target);
		
		for (Header h : target) {
			if (h.titleRes == R.string.t_settings_contract_title) {
				// When mAc is null, the header keeps the summary from the XML, and the loop still
				// stops at the first matching header.
				if (mAc != null) {
					TContractConfiguration tc = ((ThousandActivityController) mAc).getAgreement();
					h.summary = tc.getGeneral2Entry();
				}
				break;
			}
		}
	}
	
	@Override protected void onResume() {
		super.onResume();
		invalidateHeaders();
	}
}
