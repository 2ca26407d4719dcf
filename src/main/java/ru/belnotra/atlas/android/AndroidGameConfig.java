/*
 * Backs the game's settings with one SharedPreferences store taken from the parent configuration,
 * and uses app resources for most key names and default values. Getters read a key and fall back
 * to a resource or literal default; some parse stored strings into ints, floats or orientation
 * constants. Setters write through one editor created in the constructor: most finish with commit,
 * while the generic putBoolean and putInt use apply. Game snapshots and statistics go to storage
 * names built from the preferences name, through the parent's streaming and serializable helpers.
 */
package ru.belnotra.atlas.android;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.Serializable;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.util.Streaming;

public abstract class AndroidGameConfig extends AndroidConfiguration implements GameConfig
{
  /**
   * "Вибрация" (вкл./выкл.)
   */
  public static final String CONFIG_KEY_VIBRATE              = "vibrate";

  /**
   * Key for save status player's name: equal with sign in name or custom
   * name
   */
  public static final String KEY_PLAYER_NAME_FROM_SN         = "KeyPlayerNameFromSN";

  /**
   * Default value for KEY_PLAYER_NAME_FROM_SN flag: by default use
   * sign in name
   */
  public static final boolean DEF_PLAYER_NAME_FROM_SN        = true;

  /**
   * "Звук" (вкл./выкл.)
   */
  public static final String CONFIG_KEY_SOUND                = "config_key_sound";

  /**
   * "Звук карт"
   */
  public static final String CONFIG_KEY_CARD_SOUND           = "keyCardSound";

  /**
   * Ключ для статистики результатов игры с учетом вариации правил
   */
  public static final String KEY_VARIANT_STATS               = "keyVariantStats";

  /**
   * Store from the parent configuration; every getter here reads from it.
   */
  private SharedPreferences  mPreferences;
  /**
   * Single editor shared by all setters: a put stays pending until the next commit or apply on
   * this editor writes it, whichever setter issues that call.
   */
  private SharedPreferences.Editor mEditor;

  /**
   * Resources used to look up preference key names and defaults, so most keys come from string
   * resources and most boolean defaults from bool resources.
   */
  private Resources          mRes;
  
  private Context mContext;

  /**
   * Lint's commit check is silenced because edit() is called once here, while commit or apply run
   * later in the setters.
   */
  @SuppressLint("CommitPrefEdits")
  public AndroidGameConfig(Context context, String preferencesName, int preferencesMode)
  {
    super(context, preferencesName, preferencesMode);
    mPreferences = getSharedPreferences();
    mEditor = mPreferences.edit();

    this.mContext = context;
    mRes = context.getResources();    
  }

  /**
   * Maps the stored string to an ActivityInfo constant by comparing it, in order, with the sensor,
   * portrait, landscape and user resource strings. Each mismatch moves on to the next candidate,
   * and no match falls back to sensor. For example, a value equal to the landscape string fails
   * the first two checks and returns SCREEN_ORIENTATION_LANDSCAPE. A missing key uses the
   * def_value_orientation string.
   */
  @Override public int getOrientation()
  {
    int orientation = SCREEN_ORIENTATION_SENSOR;
    String key = mRes.getString(R.string.config_key_orientation);
    String defValue = mRes.getString(R.string.def_value_orientation);
    String strOrientation = mPreferences.getString(key, defValue);

    String curValue = mRes.getString(R.string.settings_orientation_sensor);
    if (!strOrientation.equals(curValue))
    {
      orientation = SCREEN_ORIENTATION_PORTRAIT;
      curValue = mRes.getString(R.string.settings_orientation_portrait);
      if (!strOrientation.equals(curValue))
      {
        orientation = SCREEN_ORIENTATION_LANDSCAPE;
        curValue = mRes.getString(R.string.settings_orientation_landscape);
        if (!strOrientation.equals(curValue))
        {
          orientation = SCREEN_ORIENTATION_USER;
          curValue = mRes.getString(R.string.settings_orientation_user);
          if (!strOrientation.equals(curValue))
          {
            // неизвестное значение - по датчику
            orientation = SCREEN_ORIENTATION_SENSOR;
          }
        }
      }
    }
    return orientation;
  }

  @Override
  public int getPlayersSize()
  {
    return 0;
  }

  /**
   * Background index, id and name reference sit under three separate literal keys that setBgGame
   * writes together; each reader supplies its own default when nothing is stored.
   */
  @Override
  public int getBgGame()
  {
    return mPreferences.getInt("config_key_design_bggame_from_market", 0);
  }
  
  @Override
  public String getBgGameId()
  {
    return mPreferences.getString("config_key_id_bggame_from_market", "bg_game_tile_0");
  }

  @Override
  public String getNameRefBackground()
  {
    return mPreferences.getString("config_key_name_ref_bggame_from_market", "atlas_market_background_name_b0");
  }

  @Override
  public void setBgGame(int bgGame, String nameRef, String id)
  {
    // All three puts are written by the single commit below, so the index, name and id change
    // together.
    mEditor.putInt("config_key_design_bggame_from_market", bgGame);
    mEditor.putString("config_key_name_ref_bggame_from_market", nameRef);
    mEditor.putString("config_key_id_bggame_from_market", id);
    mEditor.commit();
  }

  /**
   * The value is stored as a string and parsed here; a stored value that is not an integer makes
   * parseInt throw NumberFormatException.
   */
  @Override
  public int getAnimationDealing()
  {
    String key = mRes.getString(R.string.config_key_anim_dealing);
    String defValue = mRes.getString(R.string.def_value_nine_anim_dealing);
    String strValue = mPreferences.getString(key, defValue);
    return Integer.parseInt(strValue);
  }

  /**
   * Same string-to-int parse as getAnimationDealing, with its own key and default.
   */
  @Override
  public int getAnimationMove()
  {
    String key = mRes.getString(R.string.config_key_anim_move);
    String defValue = mRes.getString(R.string.def_value_anim_move);
    String strValue = mPreferences.getString(key, defValue);
    return Integer.parseInt(strValue);
  }

  @Override
  public int getDesignDeck()
  {
    return mPreferences.getInt("config_key_design_deck_from_market", 0);
  }
  
  @Override
  public String getNameRefDeck()
  {
    return mPreferences.getString("config_key_name_ref_deck_from_market", "atlas_market_deck_name_d0");
  }

  @Override
  public void setDesignDeck(int designDeck, String nameRef)
  {
    mEditor.putInt("config_key_design_deck_from_market", designDeck);
    // The commit on this chained put also writes the design index put just before it, because both
    // go through the shared editor.
    mEditor.putString("config_key_name_ref_deck_from_market", nameRef).commit();
  }

  /**
   * The size factor is stored as text and parsed with parseFloat, which throws
   * NumberFormatException on non-numeric text.
   */
  @Override
  public float getFactorSizeCards()
  {
    String key = mRes.getString(R.string.config_key_size_deck);
    String defValue = mRes.getString(R.string.def_value_size_deck);
    String strValue = mPreferences.getString(key, defValue);
    return Float.parseFloat(strValue);
  }

  @Override
  public void saveGameSpace(Streaming streaming)
  {
    // Removes the file named with the config_key_game_snapshot suffix, then writes the stream
    // under the _snapshot suffix, which is the name loadGameSpace reads.
    mContext.deleteFile(getPreferencesName() + "config_key_game_snapshot");
    saveStreaming(getPreferencesName() + "_snapshot", streaming);
  }

  public Streaming loadGameSpace()
  {
    StringBuilder buffer = new StringBuilder(getPreferencesName());
    buffer.append("_snapshot");
    return loadStreaming(buffer.toString());
  }

  /**
   * Statistics are stored under the preferences name followed by the config_key_statistic resource
   * string; loadStatistic builds the same key, so the two must stay in step.
   */
  @Override
  public void saveStatistic(Serializable serializable)
  {
    StringBuilder buffer = new StringBuilder(getPreferencesName());
    buffer.append(mRes.getString(R.string.config_key_statistic));
    saveSerializableKey(buffer.toString(), serializable);
  }

  @Override
  public Object loadStatistic()
  {
    StringBuilder buffer = new StringBuilder(getPreferencesName());
    buffer.append(mRes.getString(R.string.config_key_statistic));
    return loadSerializableKey(buffer.toString());
  }

  /**
   * Falls back to the resource default when no name has been saved under the player-name key.
   */
  public String getPlayerName()
  {
    String defValue = mRes.getString(R.string.def_value_player_name);
    return mPreferences.getString(mRes.getString(R.string.config_key_player_name), defValue);
  }

  @Override
  public int getDifficultyLevel()
  {
    return 0;
  }

  @Override
  public int getOrderSortedCards()
  {
    return 0;
  }

  /**
   * Both the key and the default for the end-of-round dialog flag come from resources.
   */
  @Override
  public boolean showDialogueRoundCompleted()
  {
    String key = mRes.getString(R.string.configKeyPauseRoundFinish);

    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.defValPauseRoundFinish));
  }

  /**
   * Technology is a plain int that reads as 0 when unset; setConnectionTechnology writes the same
   * resource key with commit.
   */
  @Override
  public int getConnectionTechnology()
  {
    String key = mRes.getString(R.string.config_key_connection_technology);
    return mPreferences.getInt(key, 0);
  }

  @Override
  public void setConnectionTechnology(int technology)
  {
    mEditor.putInt(mRes.getString(R.string.config_key_connection_technology), technology).commit();
  }

  /**
   * Sound and card sound are separate flags under the literal keys declared above; in this class
   * only the general sound flag has a setter.
   */
  @Override
  public boolean isSound()
  {
    return mPreferences.getBoolean(CONFIG_KEY_SOUND, mRes.getBoolean(R.bool.def_value_sound));
  }

  @Override
  public boolean isCardSound()
  {
    return mPreferences.getBoolean(CONFIG_KEY_CARD_SOUND, mRes.getBoolean(R.bool.def_value_card_sound));
  }

  /**
   * commit writes to storage before returning, unlike the apply used by putBoolean and putInt
   * below.
   */
  @Override
  public void setSoundOn(boolean sound)
  {
    mEditor.putBoolean(CONFIG_KEY_SOUND, sound).commit();
  }

  @Override
  public boolean isVibrate()
  {
    return mPreferences.getBoolean(CONFIG_KEY_VIBRATE, mRes.getBoolean(R.bool.def_value_vibrate));
  }

  /**
   * This flag and the ones that follow use one pattern: a key from a string resource, read with a
   * default from a bool resource.
   */
  @Override
  public boolean isFullScreen()
  {
    String key = mRes.getString(R.string.config_key_full_screen);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.def_value_full_screen));
  }

  @Override
  public boolean isHiddenScreenMenu()
  {
    return false;
  }

  @Override
  public boolean isBackButtonUndo()
  {
    String key = mRes.getString(R.string.config_key_back_button_undo);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.def_value_back_button_undo));
  }

  @Override
  public boolean isMoveByTapping()
  {
    String key = mRes.getString(R.string.config_key_move_by_tapping);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.def_value_move_by_tapping));
  }

  @Override
  public boolean isMoveByClickOnly()
  {
    String key = mRes.getString(R.string.config_key_move_by_click_only);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.def_value_move_by_click_only));
  }

  @Override
  public void setMoveByClickOnly(boolean moveByClickOnly)
  {
    String key = mRes.getString(R.string.config_key_move_by_click_only);
    mEditor.putBoolean(key, moveByClickOnly).commit();
  }

  @Override
  public boolean isChatNotification()
  {
    String key = mRes.getString(R.string.config_key_chat_notification_enabled);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.def_value_chat_notification_enabled));
  }

  @Override public boolean isChatNotificationVibrate()
  {
    String key = mRes.getString(R.string.config_key_chat_notification_vibrate);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.def_value_chat_notification_vibrate));
  }

  @Override
  public boolean isChatNotificationSound()
  {
    String key = mRes.getString(R.string.config_key_chat_notification_sound);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.def_value_chat_notification_sound));
  }

  /**
   * Chat level is an int under a literal key, read with default 0 and written by setChatLevel with
   * commit.
   */
  @Override
  public int getChatLevel()
  {
    return mPreferences.getInt("config_key_chat_merssage_level", 0);
  }

  @Override
  public void setChatLevel(int chatLevel)
  {
    mEditor.putInt("config_key_chat_merssage_level", chatLevel).commit();
  }

  @Override
  public boolean isPagingGameScreen()
  {
    return false;
  }

  @Override
  public boolean isAutoMove()
  {
    String key = mRes.getString(R.string.config_key_auto_move);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.def_value_auto_move));
  }

  @Override
  public boolean isKeepScreenOn()
  {
    String key = mRes.getString(R.string.config_key_keep_screen_on);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.def_value_keep_screen_on));
  }
  
  /**
   * Writes the same resource key that isKeepScreenOn reads.
   */
  @Override
  public void setKeepScreenOn(boolean keepScreenOn)
  {
    String key = mRes.getString(R.string.config_key_keep_screen_on);
    mEditor.putBoolean(key, keepScreenOn).commit();
  }

  @Override
  public boolean isLeftHanded()
  {
    String key = mRes.getString(R.string.configKeyLefthanded);
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.defValueLefthanded));
  }

  /**
   * The key is a literal rather than a resource string, while the default still comes from a bool
   * resource.
   */
  @Override
  public boolean isIlluminationMoves()
  {
    String key = "configKeyIlluminationMoves";
    return mPreferences.getBoolean(key, mRes.getBoolean(R.bool.defValueIlluminationMoves));
  }

  /**
   * Stored under a literal key that isFlagDialogEndGameExit reads with default false.
   */
  @Override public void setFlagDialogEndGameExit(boolean _new)
  {
    mEditor.putBoolean("configKeyFlagDialogEndGameExit", _new).commit();
  }

  @Override public boolean isFlagDialogEndGameExit()
  {
    return mPreferences.getBoolean("configKeyFlagDialogEndGameExit", false);
  }

  @Override
  public boolean getBoolean(String key, boolean defValue)
  {
    return mPreferences.getBoolean(key, defValue);
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk in the background, so reads
   * through mPreferences see the value right away.
   */
  @Override
  public void putBoolean(String key, boolean value)
  {
    mEditor.putBoolean(key, value).apply();
  }

  /**
   * Returns 0 for a missing key, so a stored 0 and an absent key look the same.
   */
  @Override
  public int getInt(String key)
  {
    return mPreferences.getInt(key, 0);
  }

  /**
   * Asynchronous write via apply, as in putBoolean.
   */
  @Override
  public void putInt(String key, int value)
  {
    mEditor.putInt(key, value).apply();
  }
}
