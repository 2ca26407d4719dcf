/*
 * Builds the settings headers from XML and gives the contract header a summary taken from the
 * agreement configuration's general2 entry. onResume invalidates the headers so they are rebuilt,
 * and the summary then reflects changes made on the contract screen.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.kozel.KozelContractConfiguration;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

public class KozelPreferenceWithHeaders extends PreferenceWithHeaders {

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.kozel_preference_headers, target);
        for (PreferenceActivity.Header header : target) {
        	if (header.titleRes == R.string.t_settings_contract_title) {
        		// With no activity controller, the contract header has no summary. The loop stops
        		// at the first matching header.
        		if (mAc != null) {
        			KozelContractConfiguration kozelContractConfiguration = 
        					((KozelActivityController)mAc).getAgreement();
        			header.summary = kozelContractConfiguration.getGeneral2Entry();
        		}
        		break;
        	}
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	invalidateHeaders();
    }


}
