/*
 * Abstract settings object for the card application. It extends GamePreferences with accessors
 * that subclasses back with storage, plus two in-memory maps keyed by game type id. It holds one
 * GameConfig and one AccumulatedStatistics per game type, and its prune methods drop every entry
 * except those of one type. Some hooks have empty bodies, so subclasses override only the ones
 * they need.
 */
package ru.belnotra.cardsdk.client.configuration;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Checkable;

public abstract class Configuration extends GamePreferences
{
	/**
	 * Lookups return null for a game type that was never put.
	 */
	private SparseArray<GameConfig> gameConfigs = new SparseArray<GameConfig>();

	/**
	 * Public and used directly; there is no matching put method for it here.
	 */
	public SparseArray<AccumulatedStatistics> accumulatedStatistics = new SparseArray<AccumulatedStatistics>();

	public Configuration(String prefName, int prefMode)
	{
		super(prefName, prefMode);
	}

	public abstract String getPersonId();

	public abstract void setPersonId(String personId);

	public abstract boolean isRecentChanges();

	public abstract String getHistoryVersions();

	public abstract void setHistoryVersions(String historyVersions);

	public abstract void setRecentChanges(boolean recentChanges);

	/**
	 * Empty by default, like putCheckable and onSignInSucceeded; subclasses override these hooks
	 * to add behavior.
	 */
	public void merge()
	{

	}

	public abstract void setKeepScreenOnAllGame(boolean keepScreenOnAllGame);

	public abstract void setSoundOnAllGame(boolean soundOnAllGame);

	public abstract void setMoveByClickOnlyAllGame(boolean moveByClickOnlyAllGame);

	public abstract boolean getAcquiredContent(String id);

	public abstract Bundle getAcquiredContents();

	public abstract void setAcquiredContent(String name, boolean value);

	public abstract boolean isECOMode();

	public abstract void setECOMode(boolean eco);

	public abstract String saveStringSetting(String key, String value);

	public abstract boolean saveBooleanSetting(String key, boolean value);

	public abstract String getLanguage();

	public abstract void setLanguage(String lang);

	public abstract String getTheme();
	
	public abstract void setTheme(String theme);
	
	public abstract String getLogLevel();

	public abstract void setLogLevel(String logLevel);

	public abstract void addCredits(int i);

	public abstract int getCredits();

	public abstract int getSelectedGame();

	public abstract void setSelectedGame(int selectedGame);

	public void putCheckable(String key, Checkable v)
	{

	}

	public abstract boolean isLandActionBarStart();

	public abstract void setLandActionBarStart(boolean landActionBarStart);

	public abstract boolean existTheme();

	public abstract int getThemeId();

	public abstract int getThemeDialogId();

	public abstract void onPreferencesUpdated(String key);

	public void onSignInSucceeded()
	{

	}

	public GameConfig getGameConfig(int gameTypeId)
	{
		return gameConfigs.get(gameTypeId);
	}

	public void putGameConfig(int gameTypeId, GameConfig gameConfig)
	{
		gameConfigs.put(gameTypeId, gameConfig);
	}

	/**
	 * Keeps only the given type's config. If that type had none, the map ends up with a null entry
	 * under that key, so getGameConfig still returns null for it.
	 */
	public void removeAllGameConfigExcluding(int exclType)
	{
		GameConfig exclGameConfig = getGameConfig(exclType);

		gameConfigs.clear();

		putGameConfig(exclType, exclGameConfig);
	}

	public AccumulatedStatistics getAccumulatedStatistics(int gameTypeId)
	{
		return accumulatedStatistics.get(gameTypeId);
	}

	/**
	 * Prunes statistics the same way, including the null entry left when the kept type has no
	 * statistics.
	 */
	public void removeAllAccumulatedStatisticsExcluding(int exclType)
	{
		AccumulatedStatistics as = getAccumulatedStatistics(exclType);

		accumulatedStatistics.clear();

		accumulatedStatistics.put(exclType, as);
	}
}
