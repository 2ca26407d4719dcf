/*
 * Builds the appearance settings screen from a preference XML and wires each entry to the game
 * config or to configuration. Deck and background entries launch a selection activity when the
 * services check returns 0. onActivityResult routes the answers by request code 2 or 1 into the
 * apply methods, which update the config, the summary and the live background or card drawables.
 * Theme, locale and action-bar side write straight to configuration. onPause refreshes the menu
 * once if the side changed since creation.
 */
package ru.belnotra.atlas.android.preference;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.atlas_market.AtlasMarketResult;
import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.util.Utilites;

public class PreferenceAppearance extends PreferenceBaseFragment {
	private ListPreference mSizePreference;
	private Preference mDesignDecksPreference;
	private Preference mDesignPreference;
	/**
	 * Action-bar side as read in onCreate; onPause compares against it.
	 */
	private boolean mInActionBarLeft;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		PreferenceManager manager = getPreferenceManager();

		// The resource comes from getPreferencesResource, so a subclass can swap the XML while the
		// lookups below stay the same; every key found here except locale is used without a null
		// check.
		addPreferencesFromResource(getPreferencesResource());

		final GameConfig gameConfig = gameScreenController.getGameConfig();
		mDesignDecksPreference = manager.findPreference("config_key_atlas_market_decks");
		setSummaryPreferenceDeck(getActivity(), mDesignDecksPreference,
				gameConfig.getDesignDeck(), gameConfig.getNameRefDeck());
		mDesignDecksPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Activity activity = getActivity();
						int code = AtlasServicesUtil.isAtlasServicesAvailable(activity);
						// Code 0 means the services are available; any other code goes to the
						// error dialog with request code 2, the same code used for the deck
						// result.
						if (code == 0) {
							Intent i = AtlasServicesUtil.getSelectDeckIntent(configuration.getCredits(),
									gameConfig.getDesignDeck(), configuration.getAcquiredContents());
							startActivityForResult(i, 2);
						} else {
							Dialog errorDialog = AtlasServicesUtil.getErrorDialog(code, activity, 2);
							errorDialog.show();
						}
						return true;
					}
			});

		mSizePreference = (ListPreference) manager.findPreference(res.getString(R.string.config_key_size_deck));
		// Shows the current choice as summary and keeps it in step on change by mapping the new
		// value to its entry text.
		CharSequence animMoveEntry = mSizePreference.getEntry();
		mSizePreference.setSummary(animMoveEntry);
		mSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int ixValue = mSizePreference
								.findIndexOfValue((String) newValue);
						CharSequence entry = mSizePreference.getEntries()[ixValue];
						mSizePreference.setSummary(entry);
						return true;
					}
				});

		mDesignPreference = manager.findPreference(res.getString(R.string.config_key_backgrounds_game));
		setSummaryPreferenceDeck(getActivity(), mDesignPreference,
				gameConfig.getBgGame(), gameConfig.getNameRefBackground());
		mDesignPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Activity activity = getActivity();
						int code = AtlasServicesUtil.isAtlasServicesAvailable(activity);
						// Same flow as the deck entry, but request code 1 routes the result to
						// applyResultFromMarketBackground.
						if (code == 0) {
							Intent i = AtlasServicesUtil.getSelectBackgroundIntent(configuration.getCredits(),
									gameConfig.getBgGame(), configuration.getAcquiredContents());
							startActivityForResult(i, 1);
						} else {
							Dialog errorDialog = AtlasServicesUtil.getErrorDialog(code, activity, 1);
							errorDialog.show();
						}
						return true;
					}
				});

		final ListPreference themes = (ListPreference) manager
				.findPreference(res.getString(R.string.config_key_themes));
		// The list is set from configuration before its entry is read, so the summary shows the
		// stored theme rather than the XML's value.
		themes.setValue(configuration.getTheme());
		CharSequence themesEntry = themes.getEntry();
		themes.setSummary(themesEntry);
		themes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						int ixValue = themes.findIndexOfValue((String) newValue);
						CharSequence entry = themes.getEntries()[ixValue];
						themes.setSummary(entry);
						configuration.setTheme((String) newValue);
						return true;
					}
				});

		final ListPreference locale = (ListPreference) manager
				.findPreference(res.getString(R.string.config_key_locale));
		// This entry may be absent from the XML in use, so it is only wired when found. A change
		// also updates the locale on the application context.
		if (locale != null) {
			locale.setValue(configuration.getLanguage());
			CharSequence localeEntry = locale.getEntry();
			locale.setSummary(localeEntry);
			locale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							final String localeValue = (String) newValue;
							int ixValue = locale.findIndexOfValue(localeValue);
							CharSequence entry = locale.getEntries()[ixValue];
							locale.setSummary(entry);
							configuration.setLanguage(localeValue);
							Context applicationContext = getActivity().getApplicationContext();
							Utilites.updateLocale(applicationContext, localeValue);
							return true;
						}
					});
			
		}

		CheckBoxPreference actionBarLeftPreference = (CheckBoxPreference) manager
				.findPreference("configKeyLandActionBarStart");
		 // Changes reach configuration at once, but the menu is rebuilt only in onPause.
		 mInActionBarLeft  = configuration.isLandActionBarStart();
		actionBarLeftPreference.setChecked(mInActionBarLeft);
		actionBarLeftPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						configuration.setLandActionBarStart((Boolean) newValue);
						return true;
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passes the current orientation; nothing happens if the box was toggled back to its
		// starting value.
		if(mInActionBarLeft != configuration.isLandActionBarStart())
			gameScreenController.getMenuManager().updateConfiguration(getResources().getConfiguration().orientation);
	}
	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = getActivity().getActionBar();
		if(actionBar != null)
			actionBar.setIcon(R.drawable.icon_12_brushandpencil_01);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are ignored.
		switch(requestCode) {
		case 1: applyResultFromMarketBackground(data); break;
		case 2: applyResultFromMarketDecks(data); break;
		}
	}

	/**
	 * Null data is ignored. Acquired contents are recorded for every result, but config, summary
	 * and shown background change only when the design number differs; a null nameRef keeps the
	 * current name.
	 */
	protected void applyResultFromMarketBackground(Intent data) {
		if(data != null) {
			final GameConfig gameConfig = gameScreenController.getGameConfig();
			AtlasMarketResult result = new AtlasMarketResult(data);
			String nameRef = result.nameRef;
			if(nameRef == null) nameRef = gameConfig.getNameRefBackground();
			setAcquiredContents(result);
			if(gameConfig.getBgGame() != result.design) {
				gameConfig.setBgGame(result.design, nameRef, result.id);
				setSummaryPreferenceDeck(getActivity(), mDesignPreference, result.design, nameRef);
				BackgroundGameTools.setBackgroundGame(getActivity(), gameScreenController);
			}
		}

	}

	protected void applyResultFromMarketDecks(Intent data) {
		if(data != null) {
			final GameConfig gameConfig = gameScreenController.getGameConfig();
			AtlasMarketResult result = new AtlasMarketResult(data);
			String nameRef = result.nameRef;
			if(nameRef == null) nameRef = gameConfig.getNameRefDeck();
			setAcquiredContents(result);
			if(gameConfig.getDesignDeck() != result.design) {
				gameConfig.setDesignDeck(result.design, nameRef);
				setSummaryPreferenceDeck(getActivity(), mDesignDecksPreference,
						result.design, nameRef);
				// Cached card drawables are cleared before the refresh, so images from the
				// previous design are not reused.
				PackWrapper.sCashCardDrawable.evictAll();
				PackWrapper.refreshDesignDeck(App.i().getSw(), result.design, 0);
			}
		}

	}
	@Override
	protected int getPreferencesResource() {
		return R.xml.preference_appearence;
	}

	/**
	 * A null nameRef clears the summary; otherwise nameRef is looked up as a string resource in
	 * the given design's package, so the text comes from that design.
	 */
	private void setSummaryPreferenceDeck(Context context, Preference preference, int design,
			String nameRef) {
		
		if(nameRef == null) {
			preference.setSummary("");
		} else {
			AtlasServicesUtil.CurrentResources currentRes = AtlasServicesUtil
					.getCurrentResources(context, design);
			int resId = currentRes.res.getIdentifier(nameRef, "string",
					currentRes.packageName);
			preference.setSummary(currentRes.res.getString(resId));
		}
	}

}
