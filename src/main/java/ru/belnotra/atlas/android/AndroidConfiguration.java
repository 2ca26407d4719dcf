/*
 * Backs the card-game settings with Android SharedPreferences. One shared editor writes each value
 * and commits it at once, and most keys come from string resources, with a few literal keys.
 * Per-game config and statistics objects are built on first request and cached in the base class
 * maps, and the sound, click-move and keep-screen-on switches are applied to every id in the full
 * game list. Boolean preference changes are mirrored onto registered Checkable widgets. File names
 * get the preferences name as a prefix, so each configuration keeps its own files.
 */
package ru.belnotra.atlas.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Checkable;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import ru.belnotra.atlas.client.configuration.DurakConfig;
import ru.belnotra.atlas.client.configuration.FreeCellConfig;
import ru.belnotra.atlas.client.configuration.KozelConfig;
import ru.belnotra.atlas.client.configuration.NineConfig;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.atlas.client.configuration.SpiderConfig;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;

public abstract class AndroidConfiguration extends Configuration implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "AndroidConfiguration";
	/**
	 * Read once when the class is loaded, so App.i() must already be set up by then.
	 */
	private static final boolean DEBUG = App.i().DEBUG;
	
	protected Resources res;
	protected SharedPreferences settings;
	/**
	 * Shared by every setter; each setter commits right after putting, and commit() writes
	 * synchronously.
	 */
	private SharedPreferences.Editor editor;
	
	public static final String PREFERENCES_SUFFIX_GAME = 				"_preferences_game";
	public static final String PREFERENCES_SUFFIX_GAME_AS = 			"_preferences_game_as";
	public static final String PREFERENCES_SUFFIX_NINE = 				"_preferences_nine";
	public static final String PREFERENCES_SUFFIX_THOUSAND = 			"_preferences_thousand";
	public static final String PREFERENCES_SUFFIX_THOUSAND_AGREEMENT = 	"_preferences_thousand_agreement";
	public static final String PREFERENCES_SUFFIX_SOLITAIRE = 			"_preferences_solitaire";
	public static final String PREFERENCES_SUFFIX_DURAK = 			    "_preferences_durak";
	public static final String PREFERENCES_SUFFIX_SPIDER = 			    "_preferences_sdider";
	public static final String PREFERENCES_SUFFIX_FREECELL = 			"_preferences_freecell";
	public static final String PREFERENCES_SUFFIX_PYRAMID = 			"_preferences_pyramid";
	public static final String PREFERENCES_SUFFIX_KOZEL = 			    "_preferences_kozel";
	public static final String PREFERENCES_SUFFIX_KOZEL_CONTRACT = 	    "_preferences_kozel_contract";
	
    /**
     * Registers itself as a change listener, so every later edit to these preferences, including
     * its own commits, reaches onSharedPreferenceChanged.
     */
    protected AndroidConfiguration(Context context, String preferencesName, int preferencesMode) {
		super(preferencesName, preferencesMode);
		mContext = context; 
		settings = context.getSharedPreferences(preferencesName, preferencesMode);
		editor = settings.edit();
		settings.registerOnSharedPreferenceChangeListener(this);
		res = context.getResources();
	}
    
    /**
     * Maps a preference key to its widget; stays null until the first putCheckable call creates
     * it.
     */
    private HashMap<String, Checkable> checkables;
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Changes are ignored when nothing is registered yet or when no widget belongs to this
		// key.
		if(checkables == null) return;
		Checkable checkableOption = checkables.get(key);
		if (checkableOption == null) return;
		
		// A stored value that is not a boolean makes getBoolean throw ClassCastException; the
		// error is logged and the widget keeps its state.
		try {
			boolean isOn = sharedPreferences.getBoolean(key, false);
			checkableOption.setChecked(isOn);
		}catch(ClassCastException e) {
			Log.e(TAG, "onSharedPreferenceChanged ", e);
		}
	}

	@Override
	public void putCheckable(String key, Checkable checkable) {
		if (checkables == null)
			checkables = new HashMap<String, Checkable>();
		
		// Registering a second widget under the same key replaces the first one.
		checkables.put(key, checkable);
	}

	@Override
	public String saveStringSetting(String key, String value) {	
		editor.putString(key, value).commit();
		// Returns the value it was given, not a value read back from storage.
		return value;
	}

    @Override
    public boolean saveBooleanSetting(String key, boolean value) {
        editor.putBoolean(key, value).commit();
        return value;
    }
    
    @Override
    public void onPreferencesUpdated(String key) {}
    
	private Context mContext;
    
    @Override
    public AccumulatedStatistics getAccumulatedStatistics(int id) {
    	// The base cache is checked first, and a new statistics object is built and stored only on
    	// a miss, so each id is created once.
    	AccumulatedStatistics as = super.getAccumulatedStatistics(id);
		if (as == null) {
			as = new AndroidAccumulatedStatistics(mContext, id);
			accumulatedStatistics.put(id, as);
		}
		return as;
	}

	@Override
	public GameConfig getGameConfig(int id) {
		// On a miss, the id picks the config class: 0 Nine, 1 Thousand, 2 Solitaire, 3 Durak, 4
		// Spider, 5 FreeCell, 6 Pyramid, 7 Kozel, matching the GAME_ID constants in
		// AndroidController.
		GameConfig config = super.getGameConfig(id);
		if(config == null) {
			switch(id) {
            case 0:
				config = new NineConfig(mContext);
				break;
			case 1:
				config = new ThousandConfig(mContext);
				break;
			case 2:
				config = new SolitaireConfig(mContext);
				break;
            case 3:
                config = new DurakConfig(mContext);
                break;
            case 4:
                config = new SpiderConfig(mContext);
                break;
            case 5:
                config = new FreeCellConfig(mContext);
                break;
            case 6:
                config = new PyramidConfig(mContext);
                break;
            case 7:
                config = new KozelConfig(mContext);
                break;
			// For an unknown id, config stays null, and that null is stored and returned as well.
			default:
				break;
			}
			super.putGameConfig(id, config);
		}
		
		return config;
	}
    
    @Override
    public int getSelectedGame() {
        // Returns -1 when no game id has been stored yet.
        int result = settings.getInt(res.getString(R.string.configuration_key_game_select), -1);
        
        if(DEBUG) Log.d(TAG, "getSelectedGame=" + result);
        
        return result;
    }
    
    @Override  
    public void setSelectedGame(int id) {
        editor.putInt(res.getString(R.string.configuration_key_game_select), id);
        // Committed at once, so the next getSelectedGame call sees the new id.
        editor.commit();
        
        if(DEBUG) Log.d(TAG, "setSelectedGame=" + id);
    }
    
    @Override
    public String getLogLevel() {
        return settings.getString(res.getString(R.string.config_key_log_level), res.getString(R.string.def_value_log_level));
    }
    
    @Override
    public void setLogLevel(String value) {
        editor.putString(res.getString(R.string.config_key_log_level), value);
        editor.commit();
    }
    
    @Override
	public String getHistoryVersions() {
		// Returns null until setHistoryVersions has stored a value.
		return settings.getString(res.getString(R.string.config_key_history_versions), null);
	}
    
    @Override
	public void setHistoryVersions(String historyVersions) {
		editor.putString(res.getString(R.string.config_key_history_versions), historyVersions);
		editor.commit();
	}

    @Override
	public String getTheme() {
		String theme = settings.getString(res.getString(R.string.config_key_themes), res.getString(R.string.def_value_themes));
		return theme;
	}

	@Override
	public void setTheme(String value) {
		editor.putString(res.getString(R.string.config_key_themes), value);
		editor.commit();
	}

	@Override
	public boolean existTheme() {
		// getTheme cannot show whether a theme was ever stored, because it falls back to the
		// default name; this returns true only when the key exists.
		return settings.contains(res.getString(R.string.config_key_themes));
	}

	@Override
	public int getThemeId() {
		// The stored name is compared, ignoring case, with the five theme name strings; a name
		// that matches none of them keeps the Atlas style.
		int result = R.style.Theme_Atlas;
		String theme = settings.getString(res.getString(R.string.config_key_themes), res.getString(R.string.def_value_themes));
		
		if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_atlas)))
			result = R.style.Theme_Atlas;
		else if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_android)))
		    result = R.style.Theme_Android;
        else if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_black)))
            result = R.style.Theme_Android_Black;
        else if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_light)))
            result = R.style.Theme_Android_Light;
        else if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_material)))
            result = R.style.Theme_Material;
		
		return result;
	}

	@Override
	public int getThemeDialogId() {
		// Same lookup as getThemeId, but it yields the dialog variant of each style.
		int result = R.style.Theme_Atlas_Dialog;
		String theme = settings.getString(res.getString(R.string.config_key_themes), res.getString(R.string.def_value_themes));
		
		if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_atlas)))
			result = R.style.Theme_Atlas_Dialog;
		else if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_android)))
		    result = R.style.Theme_Android_Dialog;
        else if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_black)))
            result = R.style.Theme_Android_Dialog_Black;
        else if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_light)))
            result = R.style.Theme_Android_Dialog_Light;
        else if(theme.equalsIgnoreCase(res.getString(R.string.settings_themes_material)))
            result = R.style.Theme_Android_Dialog_Material;
		
		return result;
	}
    
    @Override
    public void setLanguage(String lang) {
        editor.putString(res.getString(R.string.config_key_locale), lang);
        editor.commit();
    }

    @Override
    public String getLanguage() {
        // Returns null when no language has been stored.
        return settings.getString(res.getString(R.string.config_key_locale), null);
    }

    @Override
    public boolean isLandActionBarStart() {
        // Uses a literal key, not a resource string, so it must match the key in
        // setLandActionBarStart exactly.
        return settings.getBoolean("configKeyLandActionBarStart", false);
    }

	@Override
	public void setLandActionBarStart(boolean value) {
		editor.putBoolean("configKeyLandActionBarStart", value);
		editor.commit();		
	}

	public boolean isRecentChanges() {
		return settings.getBoolean(res.getString(R.string.configuration_key_recent_changes), false);
	}

	@Override
	public void setRecentChanges(boolean value) {
		editor.putBoolean(res.getString(R.string.configuration_key_recent_changes), value);
		editor.commit();
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return settings;
	}

	@Override
	public String getPersonId() {
		return settings.getString(res.getString(R.string.config_key_person_id), null);
	}

	@Override
	public void setPersonId(String personId) {
		editor.putString(res.getString(R.string.config_key_person_id), personId).commit();
	}

	@Override
	public int getCredits() {
		// Returns 0 when no credits have been stored.
		return settings.getInt(res.getString(R.string.config_key_credits), 0);
	}

	@Override
	public void addCredits(int credits) {
	}

    @Override
    public void setAcquiredContent(String id, boolean acquired) {
        // Each item gets its own boolean key, made of the resource prefix with the id appended;
        // prefix P and id 42 give P42.
        String key = res.getString(R.string.config_key_shop_acquired_item_id) + id;
        editor.putBoolean(key, acquired).commit();
    }

    @Override
    public boolean getAcquiredContent(String id) {
        String key = res.getString(R.string.config_key_shop_acquired_item_id) + id;
        return settings.getBoolean(key, false);
    }

    @Override
    public Bundle getAcquiredContents() {
        return null;
    }

    @Override
    public void setMoveByClickOnlyAllGame(boolean value) {
        // getGameConfig creates any config that is missing, so all eight games receive the value
        // through their own GameConfig setter.
        for(int gameId: AndroidController.GAMES_ID_ALL) {
            GameConfig config = getGameConfig(gameId);
            config.setMoveByClickOnly(value);
        }
    }

    @Override
    public void setSoundOnAllGame(boolean value) {
        // Same loop as setMoveByClickOnlyAllGame, applied to the sound switch.
        for(int gameId: AndroidController.GAMES_ID_ALL) {
            GameConfig config = getGameConfig(gameId);
            config.setSoundOn(value);
        }
    }

    @Override
    public void setKeepScreenOnAllGame(boolean value) {
        // Same loop, applied to the keep-screen-on switch.
        for(int gameId: AndroidController.GAMES_ID_ALL) {
            GameConfig config = getGameConfig(gameId);
            config.setKeepScreenOn(value);
        }
    }

    @Override
    public boolean isECOMode() {
        return settings.getBoolean("configKeyECOMode", false);
    }

    @Override
    public void setECOMode(boolean value) {
        editor.putBoolean("configKeyECOMode", value).commit();
    }

    @Override
    protected InputStream openFileInput(String fileName) throws FileNotFoundException {
        // The preferences name and an underscore come first, so name atlas and file stats open
        // atlas_stats.
        StringBuilder fileNameN = new StringBuilder(getPreferencesName());
        fileNameN.append("_").append(fileName);
        return mContext.openFileInput(fileNameN.toString());
    }

    @Override
    protected OutputStream openFileOutput(String fileName) throws FileNotFoundException {
        StringBuilder fileNameN = new StringBuilder(getPreferencesName());
        fileNameN.append("_").append(fileName);
        // MODE_PRIVATE replaces any existing content rather than appending, and keeps the file
        // readable only by this app.
        return mContext.openFileOutput(fileNameN.toString(),Context.MODE_PRIVATE);
    }
}
