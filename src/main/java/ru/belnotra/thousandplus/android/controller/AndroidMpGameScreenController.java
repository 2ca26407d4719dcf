/*
 * Replaces the new-game flow for multiplayer-capable screens. Confirmation is needed when either a
 * local game or a multiplayer game is in progress, and the dialog text and Yes action depend on
 * the player's role. A server sees the disconnect message; a client's Yes stops the multiplayer
 * service before starting a local game. When no multiplayer game is in progress it behaves like
 * the base version. It keeps its own dm and res because the base class fields are private.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.thousandplus.android.R;

public abstract class AndroidMpGameScreenController extends AndroidGameScreenController
{
    private final DisplayManager dm;
    
    private Resources res;
    
    public AndroidMpGameScreenController(Controller controller, GameScreen gameScreen)
    {
        super(controller, gameScreen);
        dm = controller.getDisplayManager();
        res = ((Context) gameScreen).getResources();
    }
    
    public void newGameSelected()
    {
        final GameManager manager = getGameManager();
        // Queries the multiplayer controller only in multiplayer mode; otherwise isMpGame is
        // false.
        final boolean isMpGame = isMultiPlayer() ? getMultiPlayerController().isMuliplayerGameInProgress() : false;
        
        if (!manager.isGameInProgress() && !isMpGame)
        {
            startGaming(0);
        }
        else
        {
            Runnable runnable;
            AlertDialogCreator newGameCreator = new AlertDialogCreator();
            if (isMpGame)
            {
                newGameCreator.setMessage(isMPServer() ? res.getText(R.string.mp_dialog_do_disconnect)
                    : res.getText(R.string.mp_dialog_client_confirm_newgame));
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The role is checked when Yes is pressed, not when the dialog is built;
                        // only a client stops the service first.
                        if (isMPClient())
                        {
                            getMultiPlayerController().stopService(0);
                        }
                        
                        startGaming(0);
                    }
                };
            }
            else
            {
                newGameCreator.setMessage(res.getText(R.string.dialog_confirm_newgame));
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startGaming(0);
                    }
                };
            }
            newGameCreator.setPositiveButton(res.getText(R.string.dialog_yes), runnable);
            newGameCreator.setNegativeButton(res.getText(R.string.dialog_no), null);
            newGameCreator.setCancelable(true);
            dm.showDialog(getGameScreen(), newGameCreator);
        }
    }
}
