/*
 * Runs one turn of the widow auction each time it executes, and in most branches re-pushes itself
 * to run the next turn. The first run, with no winner recorded, gives the current player the widow
 * at the existing bid and passes the turn. Once more than one pass has been counted, the last
 * winner starts drawing and the round, and WIDOW_OPEN follows. A player whose stored bid is 0 has
 * passed and is skipped. Any other player bids: a bot through Search.widow, a human through
 * manualWidow. Under the gold flag no bid is asked for, and the turn counts as a pass.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;

import java.util.Arrays;

import ru.belnotra.atlas.android.game.thousand.TGameDialog;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.hints.TenderWidowHint;
import ru.belnotra.atlas.android.game.thousand.search.ContractExplain;
import ru.belnotra.atlas.android.game.thousand.search.Search;
import ru.belnotra.atlas.android.game.thousand.search.Tools;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.MPPlayDialog;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.util.Utilites;

public final class TenderWidow extends Phase
{
  private static final String TAG = "TenderWidow";

  protected TPlayMechanics mPm;
  protected GameSpace gameSpace;

  private transient TGameListener mGameListener;
  private Contract mContract;
  /**
   * Holds the limit when a human's turn is forced to pass because the bid already reached their
   * maximum. It is reset at the start of each run and reported in the system message.
   */
  private int mAutoPassValue;

  public TenderWidow(IActivityController aGameSpaceController, TPlayMechanics playMechanics)
  {
    super();
    mGameListener = (TGameListener) aGameSpaceController;
    mPm = playMechanics;
    gameSpace = mPm.gs;
    mContract = mPm.getContract();
  }

  @Override
  public boolean isInvisible()
  {
    return false;
  }

  @Override
  public int getId()
  {
    return TPlayMechanics.TENDER_WIDOW_PID;
  }

  @Override
  public void run()
  {
    mAutoPassValue = 0;
    gameSpace.gameHint = null;
    Arrays.fill(TPlayMechanics.directMoveBlanks, false);
    mGameListener.showTypeYourMove(gameSpace.playerMove, getId(), TPlayMechanics.directMoveBlanks);

    int player = gameSpace.playerMove;

    // A value of -1 means nobody holds the widow yet, so the current player takes it at
    // valueTender without bidding, and the turn passes to the next seat.
    if (gameSpace.playerWinWidow == -1) // TENDER
    {
      gameSpace.playerWinWidow = player;
      mGameListener.showPlayerTenderValue(gameSpace.playerWinWidow, gameSpace.valueTender, gameSpace.flags.get(GameSpace.GF_GOLD),
          gameSpace.flags.get(GameSpace.GF_HIDDEN_GAME));
      Bundle args = prepareArgs(player);
      args.putInt("playerWinWidow", -1);
      args.putInt("valueTender", gameSpace.valueTender);
      mGameListener.onSystemMessage(args);
      mPm.pushBilletToStack(new Billet(TPlayMechanics.TENDER_WIDOW_PID));
      gameSpace.numMove++;
      gameSpace.playerMove = Utilites.nextPlayer(gameSpace.playerSize, player);
    }
    else
    if (gameSpace.countPass > 1) // bidding is over, the last bidder wins the widow
    {
      gameSpace.playerMove = gameSpace.playerWinWidow;
      gameSpace.playerBeginDrawing = gameSpace.playerWinWidow;
      gameSpace.playerBeginRound = gameSpace.playerWinWidow;
      if (gameSpace.valueTender == 100)
        TStatistics.update(gameSpace, gameSpace.playerMove, "sum_hidden_cards_100", 1);
      mPm.pushBilletToStack(new Billet(TPlayMechanics.WIDOW_OPEN_PID));
    }
    else
    if (gameSpace.playerValueTender[player] == 0) // player has already passed
    {
      mPm.pushBilletToStack(new Billet(TPlayMechanics.TENDER_WIDOW_PID));
      gameSpace.numMove++;
      gameSpace.playerMove = Utilites.nextPlayer(gameSpace.playerSize, player);
    }
    else
    {
      boolean tenderGolden = gameSpace.flags.get(GameSpace.GF_GOLD);
      int tenderValue = 0;
      if (!tenderGolden)
      {
        if (mPm.isAIControl(player))
        {
          gameSpace.stopwatch.start(2);
          tenderValue = Search.widow(mPm, player, gameSpace.valueTender);
        }
        else
        {
          tenderValue = manualWidow(player, gameSpace.valueTender);
          // A result of -1 means a dialog is waiting for the human. The phase returns without
          // re-pushing itself, and the dialog billets decide what runs next.
          if (tenderValue == -1)
          {
            gameSpace.stopwatch.start(2);
            return;
          }
        }
        gameSpace.stopwatch.stop(2);
        TStatistics.update(gameSpace, player, "long_sum_stopwatch_lead", gameSpace.stopwatch.getTime(2));
      }
      // A positive bid takes the widow. For example, if getDark4 returns 120, a bid of 125 clears
      // both hidden-game flags. A bid of 0, including every gold turn, counts as a pass.
      if (tenderValue > 0)
      {
        if (tenderValue > mContract.getDark4())
        {
          gameSpace.flags.clear(GameSpace.GF_HIDDEN_GAME);
          gameSpace.flags.clear(GameSpace.GF_DECLINE_HIDDEN_GAME);
        }
        gameSpace.playerWinWidow = player;
        gameSpace.valueTender = tenderValue;
      }
      else
      {
        gameSpace.countPass++;
      }
      // The stored 0 is what the pass branch at 281 tests on later turns.
      gameSpace.playerValueTender[player] = (short) tenderValue;
      mGameListener.showPlayerTenderValue(player, tenderValue, tenderGolden,
          gameSpace.flags.get(GameSpace.GF_HIDDEN_GAME));

      Bundle args = prepareArgs(player);
      args.putInt("playerWinWidow", gameSpace.playerWinWidow);
      args.putInt("valueTender", tenderValue);
      if (mAutoPassValue > 0)
        args.putInt("autoPassValue", mAutoPassValue);
      mGameListener.onSystemMessage(args);

      gameSpace.numMove++;
      gameSpace.playerMove = Utilites.nextPlayer(gameSpace.playerSize, gameSpace.playerMove);
      mPm.pushBilletToStack(new Billet(TPlayMechanics.TENDER_WIDOW_PID));
    }
  }

  /**
   * Returns the human's bid, or -1 while a dialog awaits input. The stored response is consumed
   * once: it is reset to -1, so the next call opens a dialog again. A response of 0 or more is
   * returned as the bid.
   */
  private int manualWidow(int player, int valueTender)
  {
    int tenderValue;
    tenderValue = gameSpace.humanResponse[player];
    gameSpace.humanResponse[player] = -1;
    if (tenderValue <= -1)
    {
      // The hidden-game offer comes first, only on the first move, when neither hidden-game flag
      // is set and ContractExplain allows it for this player.
      if (gameSpace.numMove == 1 && !gameSpace.flags.get(GameSpace.GF_DECLINE_HIDDEN_GAME) && !gameSpace.flags.get(GameSpace.GF_HIDDEN_GAME) && ContractExplain.hasHiddenGame(gameSpace, mContract, gameSpace.numRound - 1, player))
      {
        gameSpace.gameDialog = new MPPlayDialog(11, player);
        tenderValue = -1;
        mPm.putDialogBillet(-1, new Billet(TPlayMechanics.HIDDEN_GAME_PID));
        mPm.putDialogBillet(-2, new Billet(TPlayMechanics.DECLINE_HIDDEN_GAME_PID));
        mGameListener.showGameDialog(gameSpace.gameDialog);
      }
      else
      {
        int maxLimit = Tools.getMaxWordLimitations(gameSpace, mContract, gameSpace.scoreSheet, player);
        // If the current bid has already reached this player's maximum, a toast shows the limit
        // and the turn becomes an automatic pass.
        if (valueTender >= maxLimit)
        {
          MPPlayArgsDialog gameToast = new MPPlayArgsDialog(12, player);
          gameToast.setArg1(maxLimit);
          mGameListener.showGameToast(gameToast);
          tenderValue = 0;
          mAutoPassValue = maxLimit;
        }
        else
        {
          boolean limit5 = mContract.hasLimit5();
          // Under limit5 the dialog's ceiling is one step above the current bid: with a bid of 120
          // and a limit of 200, the maximum becomes 125.
          if (limit5 && maxLimit > gameSpace.valueTender)
          {
            maxLimit = gameSpace.valueTender + 5;
          }
          gameSpace.gameHint = new TenderWidowHint(player, valueTender);
          TGameDialog.DialogTenderWidow dtw = new TGameDialog.DialogTenderWidow();
          gameSpace.gameDialog = dtw;
          dtw.player = player;
          dtw.currentTenderValue = valueTender;
          dtw.maxTenderValue = maxLimit;
          dtw.step = 5;
          Billet billetTenderWidow = new Billet(TPlayMechanics.TENDER_WIDOW_PID);
          tenderValue = -1;
          // Both dialog answers lead back to this phase, which then reads the new humanResponse.
          mPm.putDialogBillet(-1, billetTenderWidow);
          mPm.putDialogBillet(-2, billetTenderWidow);
          mGameListener.showGameDialog(dtw);
        }
      }
    }
    return tenderValue;
  }
}
