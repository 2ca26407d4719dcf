package ru.belnotra.atlas.android.activities.solitaire;

import android.os.Bundle;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.cardsdk.client.controller.SensorController;

/**
 * Solitaire's "other" preferences screen, with the proximity-sensor draw switch.
 */
public class SolitairePreferenceOther extends PreferenceOther {

	private SolitaireActivityController mSac;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSac = (SolitaireActivityController) gameScreenController;
		SensorController sensorController = mSac.getSensorController();
		// The switch is enabled only when the device reports a proximity sensor.
		getPreferenceManager().findPreference(getResources().getString(R.string.config_key_jedi))
				.setEnabled(sensorController != null && sensorController.isSupportProximity());
	}

	@Override
	protected int getPreferencesResource() {
		return R.xml.solitaire_preference_other;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pushes the saved setting to the sensor controller whenever this screen pauses.
		SensorController sensorController = mSac.getSensorController();
		if (sensorController != null)
			sensorController.setEnable(((SolitaireConfig) mSac.getGameConfig()).isSensor());
	}
}
