/*
 * Hosts game preference screens: it first merges the shared configuration and applies its theme,
 * then looks up the controller for the selected game and closes itself if there is none.
 * Subclasses reach that controller through mAc. Dialog button and cancel callbacks that arrive at
 * the activity are passed on to the most recently attached fragment that implements
 * DialogOnClickListener. Only PreferenceBaseFragment subclasses may be loaded as fragments.
 */
package ru.belnotra.atlas.android.preference;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.DialogOnClickListener;
import ru.belnotra.cardsdk.client.controller.IActivityController;

@SuppressWarnings("deprecation")
public abstract class PreferenceWithHeaders extends PreferenceActivity implements DialogOnClickListener {
	
	private static final String TAG = "PreferenceWithHeaders";
	
	/**
	 * Holds the last attached fragment that implements DialogOnClickListener. A later fragment
	 * that does not implement it leaves this field unchanged, and the field stays null until such
	 * a fragment attaches.
	 */
	private Fragment mCurrentFragment;
	
    protected IActivityController mAc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Controller controller = App.i().getAppInitializer().getController();
		Configuration configuration = controller.getConfiguration();
		configuration.merge();
		// The theme is set before super.onCreate so that views created there already use it.
		setTheme(configuration.getThemeId());
		
		super.onCreate(savedInstanceState);
		
        int selectedGame = controller.getConfiguration().getSelectedGame();
        mAc = controller.getGameScreenController(selectedGame);
        if (mAc == null) {
            Log.e(TAG,"GameScreenController is null. " + 
            		"Configuration=" + configuration + 
            		" selectedGame =" + selectedGame);
            
            // Without a controller the screen cannot configure itself, so it closes, and mAc stays
            // null.
            finish();
        } else {	
			ActivityControllerTools.setFullScreen(this, mAc.getGameConfig().isFullScreen());
			
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof DialogOnClickListener) {
			mCurrentFragment = fragment;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog, int id, Bundle data) {
		// When no listener fragment has attached yet, the callback is dropped.
		if (mCurrentFragment instanceof DialogOnClickListener) {
			((DialogOnClickListener) mCurrentFragment).onCancel(dialog, id, data);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
		if (mCurrentFragment instanceof DialogOnClickListener) {
			((DialogOnClickListener) mCurrentFragment).onClick(dialog, which, id, data);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up first pops one fragment off the back stack, and the activity finishes only
				// when the stack is already empty.
				if (!getFragmentManager().popBackStackImmediate()) {
					finish();
				}
				break;
				
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Разрешает только фрагменты настроек игры (наследники PreferenceBaseFragment).
	 * 
	 * @param fragmentName - идентификатор фрагмента;
	 * @return true, если разрешено использование фрагмента.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		try {
			// Class.forName loads the named class, and an unknown name returns false instead of
			// throwing.
			return PreferenceBaseFragment.class.isAssignableFrom(Class.forName(fragmentName));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

}
