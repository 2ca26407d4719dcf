/*
 * Reveals the three widow cards and decides what follows. run animates the cards face up, pauses
 * briefly, then checks two contract reshuffle rules in turn: a low total weight of the widow, then
 * two or more cards of value 8. If a rule applies and is accepted, the phase opens a reshuffle
 * dialog through createDialogReshuffle and ends there. A human player accepts by default, and for
 * an AI seat Search decides. Otherwise a widow-move billet and a play dialog are set up. All state
 * is read and written through the GameSpace taken from the play mechanics.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameDialog;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.hints.ReshuffleHint;
import ru.belnotra.atlas.android.game.thousand.search.Search;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.Phase;

/**
 * Класс хода игрового процесса игры Тысяча.<br>
 * Открываются карты прикупа.
 */
public final class WidowOpen extends Phase {

    /** Подпись для лога */
    private static final String TAG = "WidowOpen";

    /** Переключатель режимов */
    private static final boolean DEBUG = App.i().DEBUG;

    /**
     * Время, в милисекундах, которое ожидает логика во время действий на игровом поле, при открытой карт
     */
    private static final int TIME_PAUSE_PHASE = 50;

    /** Ссылка на игровое поле */
    private GameSpace gs;

    /**
     * Механика хода
     */
    private TPlayMechanics mPm;

    /** Контракт */
    private Contract mContract;

    /** Экземпляр слушателя игры */
    private transient TGameListener mGameListener;


    /**
     * The controller must also implement TGameListener, otherwise this cast throws
     * ClassCastException.
     */
    public WidowOpen(IActivityController gsc, TPlayMechanics playMechanics) {
        mGameListener = (TGameListener) gsc;
        mPm = playMechanics;
        gs = mPm.gs;
        mContract = mPm.getContract();
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    /**
     * Возращает идентификатор фазы.
     * 
     * @return идентификатор фазы
     */
    @Override
    public int getId() {
        return TPlayMechanics.WIDOW_OPEN_PID;
    }

    @Override
    public void run() {
        if (DEBUG) {
            Log.d(TAG, "Run phase WidowOpen");
        }

        // Any hint left from an earlier phase is dropped; a reshuffle hint may be set again below
        // for a human player.
        gs.gameHint = null;

        int id;

        // col holds the widow cards; both checks below read them as col.get(cid, 0) for cid 0 to
        // 2.
        PackList col = PacksFactory.getMovesList(gs.packs);

        // Создаем три экшена, под каждую открытую карту
        ArrayList<FlyAction> actions = new ArrayList<FlyAction>();

        // One FlyAction per widow card, each starting at y 0, so relocatePack moves all three in
        // one call with the flip sound.
        for (id = 0; id < 3; id++) {
            FlyAction action = new FlyAction(id, 1);
            action.fromY = 0;
            actions.add(action);
        }

        mPm.relocatePack(actions, 1, false, R.raw.get_card_flip);

        // An interrupt during the 50 ms pause is printed and ignored; the phase continues.
        try {
            Thread.sleep(TIME_PAUSE_PHASE);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // With the retake5 rule on, the reshuffle checks apply only when the mover is the player
        // who began the drawing; without it they always apply.
        boolean allow = (mContract.hasRetake5() && gs.playerMove != gs.playerBeginDrawing) ? false : true;

        int cid;

        int playerMove = gs.playerMove;
        // manual is true when the mover is not AI-controlled; it chooses between a hint for the
        // human and an automatic Search decision.
        boolean manual = !mPm.isAIControl(playerMove);

        // Фокус
        if (allow && mContract.hasRetake1()) {
            int sum = 0;
            int v;

            // Example: widow weights 2, 3 and 4 give a sum of 9; with getRetake1() returning 14, 9
            // < 14 and the reshuffle offer is made.
            for (cid = 0; cid < 3; cid++) {
                v = Pack.getCard(col.get(cid, 0));
                sum += UCard.getThousandWeight(v);
            }

            int c1 = mContract.getRetake1();

            if (sum < c1) {
                if (DEBUG)
                    Log.d(TAG, "WidowOpen 1");

                GameDialog dialog;
                String key = "reshuffle1";

                boolean allowing = manual;

                // For an AI seat Search.reshuffle decides whether to take the offer; a human
                // always gets the dialog, with a ReshuffleHint attached.
                if (!manual) {
                    allowing = Search.reshuffle(mPm, playerMove, key);
                } else {
                    gs.gameHint = new ReshuffleHint(playerMove, key);
                }

                if (allowing) {
                    dialog = createDialogReshuffle(playerMove, key, manual, c1);

                    mGameListener.showGameDialog(dialog);

                    // The system message carries rule number 1, with the threshold stored as
                    // retake1_int.
                    Bundle bun = prepareArgs(1, playerMove);
                    bun.putInt("retake1_int", c1);

                    mGameListener.onSystemMessage(bun);

                    // Returning skips the retake3 check and the normal widow-move setup, leaving
                    // the billets registered in createDialogReshuffle in place.
                    return;
                }
            }
        }

        // Reached when retake1 is off, was not triggered, or was declined by the AI. Two or three
        // widow cards of value 8 trigger the offer.
        if (allow && mContract.hasRetake3()) {
            int count = 0;
            for (cid = 0; cid < 3; cid++) {
                int v = Pack.getCard(col.get(cid, 0));
                if (UCard.getValue(v) == 8)
                    count++;
            }

            if (count > 1) {
                if (DEBUG)
                    Log.d(TAG, "WidowOpen 2");

                boolean allowing = manual;

                GameDialog dialog;
                String key = "reshuffle3";
                if (!manual) {
                    allowing = Search.reshuffle(mPm, playerMove, key);
                } else {
                    gs.gameHint = new ReshuffleHint(playerMove, key);
                }

                if (allowing) {
                    // Value 0 is passed because this rule has no threshold, and the system message
                    // carries only rule number 3.
                    dialog = createDialogReshuffle(playerMove, key, manual, 0);

                    mGameListener.showGameDialog(dialog);

                    Bundle bun = prepareArgs(3, playerMove);

                    mGameListener.onSystemMessage(bun);

                    return;
                }
            }
        }

        // No reshuffle: the widow move is registered as the next phase, and a play dialog of type
        // 5 for the mover, flagged with manual, is shown.
        mPm.putDialogBillet(-1, new Billet(TPlayMechanics.WIDOW_MOVE_PID));
        gs.gameDialog = new MPPlayArgsDialog(5, playerMove).setArg1(manual);

        mGameListener.showGameDialog(gs.gameDialog);

        // allHidden is false only when both the dark5 rule and the hidden-game flag hold; it goes
        // to fixingLastTrick with the hidden cards and current row.
        boolean allHidden = (!mContract.hasDark5() || !gs.flags.get(GameSpace.GF_HIDDEN_GAME));
        TPlayMechanics.fixingLastTrick(gs, gs.hiddenCards, -1, -1, -1, gs.rowMove, allHidden);
    }

    /**
     * Here cid is the player index, not a card. Clears earlier next-phase billets, registers a
     * widow-move billet under -2 and a dealing billet with entry 20 set to 1 under -1, and records
     * the player in gs.playerReshuffle. It then stores the new dialog in gs.gameDialog and returns
     * it.
     */
    private GameDialog createDialogReshuffle(int cid, String key, boolean manual, int value) {

        mPm.clearNextPhaseBillets();

        Billet billet;

        billet = new Billet(TPlayMechanics.WIDOW_MOVE_PID);
        Billet b1 = new Billet(TPlayMechanics.DEALING_PID);
        b1.put(20, 1);

        mPm.putDialogBillet(-2, billet);
        mPm.putDialogBillet(-1, b1);

        gs.playerReshuffle = cid;

        TGameDialog.DialogReshuffle dialog = new TGameDialog.DialogReshuffle();
        gs.gameDialog = dialog;

        dialog.player = cid;
        dialog.key = key;
        dialog.manual = manual;
        dialog.value = value;
        return dialog;
    }
}
