/*
 * Shows a single preference fragment in a dialog-themed activity. The fragment class comes from
 * the intent's "class" extra, its arguments come from the "args" bundle, and the fragment replaces
 * the whole content view.
 */
package ru.belnotra.atlas.android.preference;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;

@SuppressWarnings("deprecation")
public class SettingsNotFullScreenActivity extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Controller controller = App.i().getAppInitializer().getController();
		Configuration configuration = controller.getConfiguration();
		configuration.merge();
		// The configuration is merged and its dialog theme applied before super.onCreate, so the
		// window is built with that theme.
		setTheme(configuration.getThemeDialogId());
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		String className = intent.getStringExtra("class");
		Fragment f = Fragment.instantiate(this, className);
		
		Bundle args = intent.getBundleExtra("args");
        f.setArguments(args);

        getFragmentManager().beginTransaction()
        	.replace(android.R.id.content, f)
        	.commit();
	}
	
}
