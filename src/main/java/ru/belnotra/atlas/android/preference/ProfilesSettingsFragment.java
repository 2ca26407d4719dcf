/*
 * Edits one player's profile and writes it back on pause: the name, an avatar picked from a
 * gallery, and whether an avatar is shown at all. onCreate reads the player index and flags from
 * the fragment arguments, loads or creates the profile through gameScreenController, and wires up
 * the preferences. It marks each avatar locked unless Shop reports it acquired. Tapping a locked
 * avatar opens Shop's purchase dialog, which unlocks the item and calls invalidate to redraw the
 * gallery. onPause turns the gallery choice into the profile's picture_normal_id and saves the
 * profile.
 */
package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

@SuppressWarnings("deprecation")
public class ProfilesSettingsFragment extends PreferenceBaseFragment {

	private Shop mShop;
	private ProfileManager.Profile mProfile;
	private int mPlayer;
	private boolean mEnabled;
	/**
	 * Gallery position at creation time, used in onPause to restore the choice when a locked
	 * avatar is still selected.
	 */
	private int mInAvatarValue;
	private GalleryPreference mGalleryPreference;
	private List<ListMenuItem> mPhotoItems;

	private CheckBoxPreference mAvatarEnabledPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceManager pm = getPreferenceManager();

		Bundle args = getArguments();
		boolean manualPlayer = args.getBoolean("manualPlayer", false);
		boolean isSignedIn = args.getBoolean("isSignedIn", false);
		// The fuller layout is used only when the player is both manual and signed in; otherwise
		// the local layout loads.
		addPreferencesFromResource(manualPlayer && isSignedIn ? R.xml.profiles_settings : R.xml.profiles_local_settings);

		Resources res = getResources();

		mPlayer = getArguments().getInt("player");
		// A player of -1 closes the host activity and leaves mProfile null and mEnabled false,
		// which onPause checks.
		if (mPlayer == -1) {
			getActivity().finish();

		} else {
			mEnabled = gameScreenController.allowedEditProfile(mPlayer);
			
			// имя
			final EditTextPreference name = (EditTextPreference) pm.findPreference(res.getString(R.string.config_key_profile_name));
			name.setEnabled(mEnabled);
			
			ProfileManager.Profile profileFromStore = gameScreenController.getProfile(mPlayer);
			if (profileFromStore == null) {
				// A missing profile is created with only its id field, the player index as text,
				// and is stored right away.
				mProfile = new ProfileManager.Profile();
				mProfile.fields.put("id", String.valueOf(mPlayer));
				gameScreenController.setProfile(mPlayer, mProfile);
				
			} else {
				mProfile = profileFromStore;
				
			}
			name.setText(mProfile.fields.get("first_name"));
			name.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(
			    res.getInteger(R.integer.name_smart_edit_length)) });
			name.setSummary(name.getText());
			
			name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String newValueStr = (String) newValue;
					name.setSummary(newValueStr);
					// Returning true lets the preference keep the new value; the profile map
					// changes now but is saved only in onPause.
					mProfile.fields.put("first_name", newValueStr);

					return true;
				}
				
			});
			
			CheckBoxPreference nameFromSN = (CheckBoxPreference) pm.findPreference("KeyPlayerNameFromSN");
			if (nameFromSN != null) {
				nameFromSN.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						AndroidMpActivityController.prepareSrcPlayerName(gameScreenController, (Boolean) newValue);
						name.setSummary(gameScreenController.getPlayerNameById(mPlayer));
						
						return true;
					}
					
				});
			}
			
			// изображение
			final String key = res.getString(R.string.config_key_profile_photo);
			
			int localSmartId = mPlayer;
			// On a multiplayer client, the local manual player's gallery key uses 0 instead of its
			// own index. For player 2 in that case, the key is the photo key plus "0".
			if (gameScreenController.isMPClient() &&
					gameScreenController.getGamePlayMechanics().getManualPlayer() == mPlayer) {
				localSmartId = 0;
			}
			
			mPhotoItems = getPhotoItems(getActivity());
			
			mShop = new Shop(this, gameScreenController);
			for (ListMenuItem item : mPhotoItems) {
				Shop.Content content = (Shop.Content) item.getTag();
				item.lock = ! mShop.acquired(content.contentId);
			}

			mGalleryPreference = (GalleryPreference) pm.findPreference(key);
			mGalleryPreference.setEnabled(mEnabled);
			mGalleryPreference.setKey(key + localSmartId);
			mGalleryPreference.setItems(mPhotoItems);
			
			mGalleryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The gallery value is a position in mPhotoItems, which matches each item's
					// index in the avatar order.
					int position = mGalleryPreference.getValue();
					ListMenuItem item = mPhotoItems.get(position);
					if (item.lock) {
						mShop.showPaidDialog(getActivity(), item);
					}
					
					return true;
				}
				
			});

			mInAvatarValue = mGalleryPreference.getValue();

			// аватар
			final String key_avatar = res.getString(R.string.config_key_profile_avatar_enabled);

			mAvatarEnabledPreference = (CheckBoxPreference) pm.findPreference(key_avatar);
			String pictureNormalIdKey = mProfile.fields.get("picture_normal_id");
			// The checkbox shows whether the profile already names an avatar: null or empty leaves
			// it unchecked.
			mAvatarEnabledPreference.setChecked((pictureNormalIdKey == null || pictureNormalIdKey.length() <= 0) ? false : true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Only editable profiles are written, and this also skips the case where onCreate closed
		// early.
		if (mEnabled && gameScreenController != null && mProfile != null) {
			if (mAvatarEnabledPreference.isChecked()) {
				ListMenuItem outAvatarItem = mPhotoItems.get(mGalleryPreference.getValue());
				// A locked selection is rolled back to the starting position, and
				// picture_normal_id keeps its old value.
				if (outAvatarItem == null || outAvatarItem.lock) {
					// не допустим отключения блокированного аватара
					mGalleryPreference.setValue(mInAvatarValue);
					
				} else {
					int mAvatarResId = outAvatarItem.getIcon();
					Shop.Content content = (Shop.Content) outAvatarItem.getTag();
					// An item whose icon is 0 clears the avatar; any other item stores its content
					// id.
					String s = (mAvatarResId == 0) ? "" : content.contentId;
					mProfile.fields.put("picture_normal_id", s);
				}
				
			} else {
				mProfile.fields.put("picture_normal_id", "");

			}

			gameScreenController.setProfile(mPlayer, mProfile);
			gameScreenController.onProfileChanged();
		}
	}

	@Override
	public void invalidate() {
		mGalleryPreference.invalidate();
	}
	
	/**
	 * Builds the avatar list from the names in content_avatars_order. Each name is resolved by
	 * reflection to a static int field of R.drawable, and the item is tagged with a Shop.Content
	 * for that name. The first name with no such field ends the loop and returns the items built
	 * so far; other failures are logged and also return the partial list. Indexes count from 0 in
	 * that order, so they match list positions.
	 */
	public static List<ListMenuItem> getPhotoItems(Context ctx) {
		List<ListMenuItem> items = new ArrayList<ListMenuItem>();

		try {
			Class<R.drawable> drawableClass = R.drawable.class;

			String[] order = ctx.getResources().getStringArray(R.array.content_avatars_order);

			if (drawableClass != null) {
				
				int index = 0;
				for (String key : order) {
					
					Field field;
					try {
						field = drawableClass.getField(key);
						
					} catch (Exception ex) {
						Log.i("PreferenceBaseFragment", "Cannot copyTo drawable named: " + key);
						return items;
					}
					
					if (field != null) {
						Integer id = (Integer) field.get(null);
						ListMenuItem item = new ListMenuItem(index, null, id);
						items.add(item);

						Shop.Content content = new Shop.Content(key);
						item.setTag(content);
					}

					index++;
				}
			}

		} catch (Exception e) {
			Log.e("PreferenceBaseFragment", "Cannot copyTo drawable bg_game_tile", e);
		}

		return items;
	}

}
