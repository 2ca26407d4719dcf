/*
 * Pyramid's extra preference screen. The jedi checkbox is enabled only when the activity's sensor
 * controller exists and supports proximity. On pause, the sensor setting from PyramidConfig is
 * applied to that controller.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
import ru.belnotra.cardsdk.client.controller.SensorController;

public class PyramidPreferenceOther extends PreferenceOther {

	private PyramidActivityController mPac;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// gameScreenController must be a PyramidActivityController or this cast throws; mPac is
		// used again in onPause.
		mPac = (PyramidActivityController)gameScreenController;
		
		PreferenceManager manager = getPreferenceManager();
		
		CheckBoxPreference jedi = (CheckBoxPreference)manager.findPreference(getResources().getString(R.string.config_key_jedi));
		
		SensorController sensorController = mPac.getSensorController();
		
		// With no sensor controller the option is disabled rather than left active.
		if (sensorController != null) {
			jedi.setEnabled(sensorController.isSupportProximity());
		} else {
			jedi.setEnabled(false);
		}
	}

	@Override
	protected int getPreferencesResource() {
		return R.xml.pyramid_preference_other;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SensorController sensorController = mPac.getSensorController();
		
		if (sensorController != null) {
			// Applies the saved sensor choice each time the screen pauses; the config must be a
			// PyramidConfig for the cast to succeed.
			sensorController.setEnable(((PyramidConfig)mPac.getGameConfig()).isSensor());
		}
	}
}
