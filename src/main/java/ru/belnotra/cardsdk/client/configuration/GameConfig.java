/*
 * Contract for per-game settings: display, input, sound, chat, difficulty, animation and deck
 * design values. It also offers generic key–value access and hooks to save game state and
 * statistics. Configuration stores one instance per game type id.
 */
package ru.belnotra.cardsdk.client.configuration;

import java.io.Serializable;

import ru.belnotra.cardsdk.util.Streaming;

public interface GameConfig {
    /**
     * Named difficulty levels, from 1 to 3.
     */
    public static final int DIFFICULTY_LEVEL_MIN = 1;
    public static final int DIFFICULTY_LEVEL_MID = 2;
    public static final int DIFFICULTY_LEVEL_MAX = 3;

    String getNameRefDeck();

    String getNameRefBackground();

    int getBgGame();

    String getBgGameId();

    int getOrientation();

    int getPlayersSize();

    boolean isFullScreen();

    boolean isHiddenScreenMenu();

    boolean isLeftHanded();

    boolean isKeepScreenOn();

    void setKeepScreenOn(boolean keepScreenOn);

    boolean isSound();

    void setSoundOn(boolean isSoundOn);

    boolean isVibrate();

    boolean isCardSound();

    boolean isMoveByTapping();

    boolean isMoveByClickOnly();

    void setMoveByClickOnly(boolean moveByClickOnly);

    /**
     * Background number, string id and reference name are set together in one call, and deck
     * design and its reference name are set the same way below.
     */
    void setBgGame(int bgGame, String bgGameId, String nameRefBackground);

    void setDesignDeck(int designDeck, String nameRefDeck);

    boolean isChatNotification();

    void setChatLevel(int chatLevel);

    int getChatLevel();

    int getConnectionTechnology();

    void setConnectionTechnology(int connectionTechnology);

    int getDifficultyLevel();

    float getFactorSizeCards();

    boolean isAutoMove();

    boolean isPagingGameScreen();

    boolean isChatNotificationSound();

    boolean isChatNotificationVibrate();

    void putBoolean(String key, boolean value);

    /**
     * Takes a default for missing keys, unlike getInt, which has no default.
     */
    boolean getBoolean(String key, boolean def);

    int getOrderSortedCards();

    void saveGameSpace(Streaming gameSpaceKeeper);

    Object loadStatistic();

    void saveStatistic(Serializable statisticBuilder);

    boolean isIlluminationMoves();

    boolean isBackButtonUndo();

    boolean showDialogueRoundCompleted();

    int getAnimationDealing();

    int getAnimationMove();

    boolean isFlagDialogEndGameExit();

    void setFlagDialogEndGameExit(boolean flagDialogEndGameExit);

    void putInt(String key, int value);

    int getInt(String key);

    /**
     * TransitionCardsUiTask reads this value when adding cards to layouts.
     */
    int getDesignDeck();
}
