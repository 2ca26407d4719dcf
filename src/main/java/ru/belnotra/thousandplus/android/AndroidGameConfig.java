/*
 * Android-backed game settings: simple options are read from SharedPreferences under keys taken
 * from string resources, with defaults also from resources, and each setter commits at once
 * through one shared editor. Larger objects (profiles, saved game, statistics, move log, rating)
 * go through saveSerializableKey and loadSerializableKey, using keys built from the preferences
 * name and a resource key. openFileInput and openFileOutput turn such keys into private file
 * names. Loaded profiles are cached in memory until they are saved again.
 */
package ru.belnotra.thousandplus.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;

import ru.belnotra.cardsdk.client.configuration.GameConfig;

public abstract class AndroidGameConfig extends GameConfig {
	
	/**
	 * Maps a profile number to its last loaded object; only non-null loads are stored.
	 */
	private HashMap<Integer, Object> profilesCash = new HashMap<Integer, Object>(6);
	
	private Context context;
	private Resources res;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	public AndroidGameConfig(Context context, String preferencesName, int mode) {
		super(preferencesName, mode);
		
		this.context = context;
		preferences = context.getSharedPreferences(preferencesName, mode);
		editor = preferences.edit();
		
		res = context.getResources();
	}

	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	public int getOrientation() {
		// Any stored value that matches none of the four option strings falls back to sensor
		// orientation, the same as the explicit sensor choice.
		int result = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		
		String value = preferences.getString(
				(res.getString(R.string.config_key_orientation)), 
				(res.getString(R.string.def_value_orientation)));
		
		if (value.equals(res.getString(R.string.settings_orientation_sensor))) {
			result = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else if (value.equals(res.getString(R.string.settings_orientation_portrait))) {
			result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (value.equals(res.getString(R.string.settings_orientation_landscape))) {
			result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (value.equals(res.getString(R.string.settings_orientation_user))) {
			result = ActivityInfo.SCREEN_ORIENTATION_USER;
		}
		
		return result;
	}

	@Override
	public int getPlayersSize() {
		return 0;
	}

	public int getBgGame() {
		return preferences.getInt((res.getString(R.string.config_key_bg_game)), 0);
	}

	public void setBgGame(int bgGame) {
		editor.putInt((res.getString(R.string.config_key_bg_game)), bgGame);
		editor.commit();
	}

	public int getAnimationDealing() {
		// The value is kept as a string, so parseInt throws NumberFormatException if the stored or
		// default text is not a whole number.
		String result = preferences.getString(
				(res.getString(R.string.config_key_anim_dealing)), 
				(res.getString(R.string.def_value_nine_anim_dealing)));
		
		return Integer.parseInt(result);
	}

	public void setAnimationDealing(int animation) {
		// Stored as a string to match what getAnimationDealing parses.
		editor.putString(res.getString(R.string.config_key_anim_dealing), String.valueOf(animation));
		editor.commit();
	}
	
	public int getAnimationMove() {
		String result = preferences.getString(
				(res.getString(R.string.config_key_anim_move)), 
				(res.getString(R.string.def_value_nine_anim_move)));
		
		return Integer.parseInt(result);
	}

	public int getDesignDeck() {
		return preferences.getInt(res.getString(R.string.config_key_design_deck), 0);
	}

	public void setDesignDeck(int design) {
		editor.putInt(res.getString(R.string.config_key_design_deck), design);
		editor.commit();
	}

	public float getGameRating() {
		return preferences.getFloat(res.getString(R.string.config_key_game_rating), 0f);
	}

	public void setGameRating(float rating) {
		editor.putFloat(res.getString(R.string.config_key_game_rating), rating);
		editor.commit();
	}	

	@Override
	public void saveProfile(int profile, Serializable object) {
		// Dropping the cached copy first makes the next loadProfile read the newly saved object
		// rather than a stale one.
		profilesCash.remove(Integer.valueOf(profile));
		
		StringBuffer key = new StringBuffer(getPreferencesName());
		// The key is preferences name + profile resource + "_" + number, e.g. profile 3 ends in
		// "_3", so each profile gets its own key.
		key.append(res.getString(R.string.config_key_profile)).append("_").append(profile);
		
		saveSerializableKey(key.toString(), object);
	}
	
	public Object loadProfile(int profile) {
		Object result = profilesCash.get(profile);
		
		if (result == null) {
			StringBuffer key = new StringBuffer(getPreferencesName());
			key.append(res.getString(R.string.config_key_profile)).append("_").append(profile);
			
			result = loadSerializableKey(key.toString());
			
			// A missing profile is not cached, so every call for it tries to load again.
			if (result != null) {
				profilesCash.put(profile, result);
			}
		}
		
		return result;
	}
	
	public Object loadRating() {
		StringBuffer key = new StringBuffer();
		// Unlike the other object keys, this one has no preferences-name prefix, so every config
		// built from the same resources uses one rating key.
		key.append(res.getString(R.string.config_key_rating));
		
		return loadSerializableKey(key.toString());
	}
	
	public void saveRating(Serializable object) {
		StringBuffer key = new StringBuffer();
		key.append(res.getString(R.string.config_key_rating));
		
		saveSerializableKey(key.toString(), object);
	}
	
	@Override
	public void saveGame(Serializable object) {
		StringBuffer key = new StringBuffer(getPreferencesName());
		// The saved game reuses the background resource key, but the preferences-name prefix makes
		// this key differ from the bare one used by getBgGame.
		key.append(res.getString(R.string.config_key_bg_game));
		
		saveSerializableKey(key.toString(), object); 
	}

	@Override
	public Object loadGame() {
		StringBuffer key = new StringBuffer(getPreferencesName());
		key.append(res.getString(R.string.config_key_bg_game));
		
		return loadSerializableKey(key.toString());
	}

	@Override
	public void saveStatistic(Serializable object) {
		StringBuffer key = new StringBuffer(getPreferencesName());
		key.append(res.getString(R.string.config_key_statistic));
		
		saveSerializableKey(key.toString(), object);
	}

	@Override
	public Object loadStatistic() {
		StringBuffer key = new StringBuffer(getPreferencesName());
		key.append(res.getString(R.string.config_key_statistic));
		
		return loadSerializableKey(key.toString());
	}

	@Override
	public void saveMoveLog(Serializable object) {
		StringBuffer key = new StringBuffer(getPreferencesName());
		key.append(res.getString(R.string.config_key_move_log));
		
		saveSerializableKey(key.toString(), object);
	}

	@Override
	public Object loadMoveLog() {
		StringBuffer key = new StringBuffer(getPreferencesName());
		key.append(res.getString(R.string.config_key_move_log));
		
		return loadSerializableKey(key.toString());
	}

	public String getPlayerName() {
		return preferences.getString(res.getString(R.string.config_key_player_name), res.getString(R.string.def_value_player_name));
	}

	@Override
	public int getDifficultyLevel() {
		return 0;
	}

	@Override
	public int getOrderSortedCards() {
		return 0;
	}

	@Override
	public boolean showDialogueRoundCompleted() {
		// Both values come from resources: the key string and the boolean default used when
		// nothing is stored.
		return preferences.getBoolean(res.getString(R.string.config_key_dialog_round_finish), 
				res.getBoolean(R.bool.def_value_dialog_round_finish));
	}

	@Override
	public int getConnectionTechnology() {
		return 0;
	}

	@Override
	public void setConnectionTechnology(int connection) {
		
	}

	@Override
	public boolean isSound() {
		return preferences.getBoolean(res.getString(R.string.config_key_sound), res.getBoolean(R.bool.def_value_sound));
	}

	@Override
	public boolean isFullScreen() {
		return preferences.getBoolean(res.getString(R.string.config_key_full_screen), res.getBoolean(R.bool.def_value_full_screen));
	}

	@Override
	public boolean isHiddenScreenMenu() {
		return preferences.getBoolean(res.getString(R.string.config_key_hidden_screen_menu), res.getBoolean(R.bool.def_value_hidden_screen_menu));
	}

	@Override
	public boolean isBackButtonUndo() {
		return preferences.getBoolean(res.getString(R.string.config_key_back_button_undo), res.getBoolean(R.bool.def_value_back_button_undo));
	}
	
	protected InputStream openFileInput(String key) throws FileNotFoundException {
		StringBuffer buffer = new StringBuffer(getPreferencesName());
		// The file name is the preferences name, an underscore and the key, read from the app's
		// private storage; a missing file raises FileNotFoundException.
		buffer.append("_").append(key);
		
		return context.openFileInput(buffer.toString());
	}
	
	protected OutputStream openFileOutput(String key) throws FileNotFoundException {
		StringBuffer buffer = new StringBuffer(getPreferencesName());
		// MODE_PRIVATE replaces any existing file of that name rather than appending to it.
		buffer.append("_").append(key);
		
		return context.openFileOutput(buffer.toString(), Context.MODE_PRIVATE);
	}

}
