/*
 * Runs one step of trick play for the player in gs.playerMove, and repeats by pushing its own
 * billet back onto the stack after each card. The first branch offers the "all my" dialog once,
 * while the GF_IGNORE_ALLMY flag stays set. The second branch ends the round by queuing CALC_PID
 * once numCardDrawing exceeds 2. The third branch plays one card. An AI card comes from
 * Search.searchLead and is animated into row gs.rowMove, while a human card is read from the moves
 * list, or the phase waits for it. checkTramp then may add a declaration score before the turn
 * passes to the next player.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.LeadLogStatus;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.hints.LeadHint;
import ru.belnotra.atlas.android.game.thousand.search.ContractExplain;
import ru.belnotra.atlas.android.game.thousand.search.Search;
import ru.belnotra.atlas.android.game.thousand.search.Tools;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.cardsdk.aima.environment.NumericList;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Фаза набора очков игроком.
 */
public final class Lead
extends Phase
{
  private static final String TAG = "Lead";
  private static final boolean DEBUG = App.i().DEBUG;
  private transient TGameListener mGameListener;
  private GameSpace gs;
  private Contract mContract;
  private TPlayMechanics mPm;
  private static final byte EMPTY = -1;

  public Lead(IActivityController gsc, TPlayMechanics playMechanics)
  {
    mGameListener = (TGameListener) gsc;
    mPm = playMechanics;
    gs = mPm.gs;
    mContract = mPm.getContract();
  }

  public boolean isInvisible()
  {
    return false;
  }

  public int getId()
  {
    return TPlayMechanics.LEAD_PID;
  }

  public void run()
  {
    // Captured before gs.playerMove is advanced near the end, so every later step refers to the
    // player who is moving now.
    int beginMove = gs.playerMove;

    PackList playerList = PacksFactory.getPlayerList(gs.packs, beginMove);
    PackList movesList = PacksFactory.getMovesList(gs.packs, beginMove);

    // Clears every player's direct-move flag, so at most the current player is marked below.
    Arrays.fill(TPlayMechanics.directMoveBlanks, false);

    // The offer needs all of these: the flag is not set, no card has been drawn in this trick, the
    // player holds more than one pack, the player's slot at rowMove in the moves list is empty
    // (-1), and Tools.checkAllMy agrees.
    if(!gs.flags.get(GameSpace.GF_IGNORE_ALLMY) && gs.numCardDrawing == 0 && playerList.getPackCount() > 1 && movesList.get(gs.rowMove) == -1
        && Tools.checkAllMy(mPm, beginMove))
    {

      mGameListener.showTypeYourMove(gs.playerMove, 0, TPlayMechanics.directMoveBlanks);
      // The stack is emptied so nothing runs while the dialog waits; the follow-up phases are
      // registered as dialog billets under keys -1 and -2 instead.
      mPm.getBilletStack().clear();

      // Setting the flag keeps this branch from firing again on the next run while the flag stays
      // set.
      gs.flags.set(GameSpace.GF_IGNORE_ALLMY);
      gs.gameDialog = new MPPlayArgsDialog(9, beginMove).setArg1(mPm.isAIControl(beginMove));
      mPm.putDialogBillet(-1, new Billet(TPlayMechanics.ALL_MY_PID));
      mPm.putDialogBillet(-2, new Billet(TPlayMechanics.LEAD_PID));
      mGameListener.showGameDialog(gs.gameDialog);

      if(DEBUG)
        Log.d(TAG, "Lead 4");
    }
    else if(gs.numCardDrawing > 2)
    {
      // конец круга
      mPm.pushBilletToStack(new Billet(TPlayMechanics.CALC_PID));
      if(DEBUG)
        Log.d(TAG, "Lead 3");
    }
    else
    {
      // Only a human player gets direct input; for an AI player the flag stays false.
      TPlayMechanics.directMoveBlanks[beginMove] = !mPm.isAIControl(beginMove);
      mGameListener.showTypeYourMove(gs.playerMove, getId(), TPlayMechanics.directMoveBlanks);
      int moveCard = -1;

      if(mPm.isAIControl(beginMove))
      {
        // Stopwatch slot 2 times the lead and is stopped after either kind of player has a card.
        gs.stopwatch.start(2);

        int card = Search.searchLead(mPm);

        FlyAction flyAction = new FlyAction();
        // getPackLocation fills in where the chosen card currently lies; the destination is this
        // player's column in trick row gs.rowMove.
        mPm.getPackLocation(flyAction, card, true);
        flyAction.toName = 1;
        flyAction.toX = beginMove;
        flyAction.toY = gs.rowMove;
        flyAction.toFace = 1;

        Move move = new Move();
        move.moveActions = new ArrayList<FlyAction>(1);
        move.moveActions.add(flyAction);

        // The move is recorded for undo only outside multiplayer, and only when the log already
        // holds entries.
        if(!mPm.isMPGame() && gs.moveLog.size() > 0)
        {
          move.currentStatus = new LeadLogStatus(gs);
          gs.moveLog.add(move);
        }
        boolean redo = gs.moveLog.isUndo();
        mGameListener.setEnableUndoRedo(redo, false);

        mPm.relocatePack(move.moveActions, 0, false, R.raw.put_card_flip);

        moveCard = card;
      }
      else
      {
        // A -1 result means the human has not placed a card yet. The phase then sets LEAD_PID as
        // billetAfterMove and returns without advancing anything, so it runs again after the
        // player moves.
        int card = manualLead(beginMove);
        if(card == -1)
        {
          gs.stopwatch.start(2);
          gs.billetAfterMove = new Billet(TPlayMechanics.LEAD_PID);
          return;
        }
        moveCard = card;
      }

      gs.stopwatch.stop(2);
      TStatistics.update(gs, beginMove, "long_sum_stopwatch_lead", gs.stopwatch.getTime(2));

      // The card is checked before playerMove changes, because checkTramp reads gs.playerMove as
      // the player who played it.
      int score = checkTramp(moveCard);
      if(score > 0)
      {
        gs.playerScore[beginMove] += score;
        mGameListener.showDeclaringTrump(gs.playerSetTramp, gs.playerSetAceTrump, gs.suitTrump, gs.playerScore, false);

        Bundle args = prepareArgs(beginMove);
        args.putInt("scoreFromTrump", score);
        mGameListener.onSystemMessage(args);
      }

      // These counters drive the branch choice on the next run; after the third increment,
      // numCardDrawing is 3 and the round-end branch fires.
      gs.numCardDrawing++;
      gs.numMove++;
      gs.playerMove = Utilites.nextPlayer(gs.playerSize, gs.playerMove);
      mPm.pushBilletToStack(new Billet(TPlayMechanics.LEAD_PID));
      if(DEBUG)
        Log.d(TAG, "Lead 6");
    }
  }

  /**
   * Reads the pack in the player's column at the current trick row and returns its card, or -1
   * with a LeadHint set when the slot is empty.
   */
  private int manualLead(int playerId)
  {
    PackList list = PacksFactory.getMovesList(gs.packs);

    int pack = list.get(playerId, gs.rowMove);
    int playerCard = Pack.getCard(pack);

    if(playerCard == -1)
    {
      gs.gameHint = new LeadHint();
    }

    return playerCard;
  }

  /**
   * Returns a score only for the first card of a trick, played by gs.playerBeginDrawing, and only
   * after the first row or when the contract has hasTrumps1. A card of value 11 or 12 scores when
   * the hand holds a value 12 or 11 card of that suit; it then sets the trump suit and clears the
   * ace declaration. A card of value 0 scores under hasTrumps3 when calculateValue(tmp, 0) is 3;
   * it then clears the suit trump and records playerSetAceTrump. The score is getCardTrumpWeight
   * in both cases, and 0 otherwise.
   */
  private int checkTramp(int card)
  {
    int playerBeginMove = gs.playerMove;
    int score = 0;

    if(card != -1 && gs.playerBeginDrawing == playerBeginMove && (gs.rowMove > 0 || mContract.hasTrumps1()))
    {
      card = Pack.getCard(card);

      int value = UCard.getValue(card);
      int suit = UCard.getSuit(card);

      PackList tmp = PacksFactory.getPlayerList(gs.packs, playerBeginMove);

      // заявка козырей
      if(value == 11 || value == 12)
      {
        if(Tools.containsORCards(tmp, 12, suit, 11, suit))
        {
          score = ContractExplain.getCardTrumpWeight(mContract, card);
          gs.suitTrump = suit;
          gs.playerSetTramp = playerBeginMove;
          gs.playerSetAceTrump = -1;

          String col = TStatistics.totalTrumpsColumn(suit);
          TStatistics.update(gs, playerBeginMove, col, 1);
        }
      }
      else if(value == 0 && mContract.hasTrumps3())
      {
        if(NumericList.calculateValue(tmp, 0) == 3)
        {
          score = ContractExplain.getCardTrumpWeight(mContract, card);
          gs.suitTrump = -1;
          gs.playerSetTramp = -1;
          gs.playerSetAceTrump = playerBeginMove;
          TStatistics.update(gs, playerBeginMove, "sum_ace_marriages", 1);
        }
      }
    }

    return score;
  }
}
