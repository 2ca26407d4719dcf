/*
 * Callback interface through which game logic reaches the UI layer. It exposes the Activity and
 * the card containers, fills and relocates card views, shows toasts and game dialogs, plays sounds
 * and vibration, and toggles undo and redo. It also prepares multiplayer peers and locks or
 * unlocks the UI. The _MID constants are fixed integer ids.
 */
package ru.belnotra.cardsdk.game;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collection;

import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;

public interface GameListener
{
    int INIT_CLIENT_MID = 0;
    int FILL_CARDCONT_MID = 1;
    int MOVE_MID = 3;
    int REFRESH_CARDCONTAINER_MID = 4;
    int SET_PROFILES_MID = 5;
    int CHANGED_PROFILE_MID = 6;
    int SHOW_GAMETOAST_MID = 8;
    int RELOCATE_CARD_VIEWS_MID = 11;

    Activity getActivity();
    void fillCardCont( GameFields gameFields, Runnable callback );
    void vibrate();
    void refreshCardIllumination();

    // Gameplay Callbacks
    void setPlayerBar( int player, GameFields gameFields );

    void relocateCardViews( Collection<Integer> targetPlayers, RelocateData relocateData );

    void showToast(int messageId, int toastLength);
    void showToast(CharSequence text, int toastLength);
    void showToast(CharSequence text);

    void showGameDialog( GameDialog d );
    void showGameToast(GameDialog d);
    void playSound( int soundId, float tempo );
    void setEnableUndoRedo( boolean undo, boolean redo );

    boolean isMPServer();
    boolean prepareRemoteClient();
    void prepareRemoteProfiles();
    CContainers getCardContainers();

    void onLockUi( int typeLock, int typeFastRun, boolean lock, boolean fastRun );
    void onSystemMessage( Bundle data );
}
