/*
 * Settles a finished trick and, once the round is over, the whole round of the card game. While
 * fewer than eight tricks have been played and neither GF_ALLMY nor a distribution is set, run
 * finds the trick winner, stores the trick, adds its card weights to the winner's playerScore and
 * makes that player lead. It then queues MOVE_TRICK, either behind a tap dialog or after a short
 * sleep. After the last trick, or when settlement is skipped, it hands round scoring to a
 * CalcRoundListener, which writes its results into the same GameSpace. Depending on the outcome it
 * either settles rates against 1000 and ends the game, or advances the round and dealer and queues
 * DEALING.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.CalculateRound;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.search.Tools;
import ru.belnotra.atlas.android.statistics.TDBTools;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Trick;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Производит расчет результатов игрового раунда.
 *
 */
public final class Calc extends Phase {
	private static final String TAG = "Calc";

	/** Отладочный вывод в лог. */
	private static final boolean DEBUG = App.i().DEBUG;
	/**
	 * Milliseconds the thread running this phase blocks before queueing the next trick when no tap
	 * dialog is configured.
	 */
	private static final int TIME_BEFORE_MOVE_TRICK = 400;

	private transient TGameListener mGameListener;
	private ThousandConfig mGameConfig;
	private TPlayMechanics mPm;
	/**
	 * Shared game state taken from the play mechanics. The CalcRoundListener built below mutates
	 * the same object.
	 */
	private GameSpace gs;
	private Contract mContract;
	private RateManager mRm;
	/**
	 * Built once in the constructor. It receives the scoring callbacks fired by calculate and
	 * writes them into gs.
	 */
	private CalculateRound calculateRound;

	/**
	 * Both casts assume the controller is a TGameListener whose config is a ThousandConfig;
	 * otherwise a ClassCastException is thrown here. The contract and rate manager are read once
	 * and kept for the phase's lifetime.
	 */
	public Calc(IActivityController gsc, TPlayMechanics playMechanics) {
		this.mGameListener = (TGameListener) gsc;
		this.mGameConfig = (ThousandConfig) gsc.getGameConfig();
		this.mPm = playMechanics;

		this.gs = mPm.gs;
		this.mContract = mPm.getContract();
		this.mRm = mPm.getRateManager();

		// Passes this phase so the listener can build message bundles through prepareArgs.
		calculateRound = new CalcRoundListener(mGameListener, gs, mContract, this);
	}

	/**
	 * Вернет признак невидимости.
	 *
	 * @return true - невидимая фаза <br>false - видимая фаза
	 */
	@Override
	public boolean isInvisible() {
		return false;
	}

	/**
	 * Вернет уникальный идентификатор фазы.
	 *
	 * @return уникальный идентификатор фазы
	 */
	@Override
	public int getId() {
		return TPlayMechanics.CALC_PID;
	}

	/**
	 * Произведет расчет результатов раунда.
	 */
	@Override
	public void run() {
		// Read before any branch because it both skips per-trick settlement and chooses how
		// DEALING is queued at the end.
		boolean isDistribute = gs.flags.get(GameSpace.GF_DISTRIBUTION);

		if(DEBUG) Log.d(TAG, "numRound=" + gs.numRound + " gs.playerBeginRound=" + gs.playerBeginRound);

		// With GF_ALLMY set, trick settlement is skipped and control goes straight to round
		// scoring. The flag is cleared further down.
		if(!gs.flags.get(GameSpace.GF_ALLMY)) {
			if(DEBUG) Log.d(TAG, "calc 1");

			// rowMove indexes the current trick. A value of 8 or more, or a distribution round,
			// goes directly to round scoring.
			if(gs.rowMove < 8 && !isDistribute) {
				int playerIdWinTrick = Tools.whsTrick(gs);								// узнаем у кого взятка
				TStatistics.update(gs, playerIdWinTrick, "sum_trick", 1);	// статистика
				Tools.updateExcludedCards(gs);
				int c_rowMove = gs.rowMove;

				Trick trick = gs.tricks[c_rowMove];
				// Creates the trick slot on first use so fixingLastTrick always gets a non-null
				// Trick.
				if(trick == null) {
					trick = new Trick();
					gs.tricks[c_rowMove] = trick;
				}

				TPlayMechanics.fixingLastTrick(gs,
												trick,
												gs.playerBeginDrawing,
												playerIdWinTrick,
												gs.suitTrump,
												c_rowMove,
												true);

				// Card weights of, say, 11, 10 and 0 give 21, which is added to the winner's
				// playerScore.
				int valueTrick = calTrick();	// value взятки

				gs.playerScore[playerIdWinTrick] += valueTrick;
				// The winner both moves next and starts the next trick, and the card counter for
				// that trick restarts at 0.
				gs.playerMove = playerIdWinTrick;		// игрок который делает ход
				gs.playerBeginDrawing = playerIdWinTrick;	// игрок начинающий взятку
				gs.numCardDrawing = 0;
				gs.numMove++;

				mGameListener.setPlayerBar(playerIdWinTrick, gs);
				// Message code 5 announces the winner, with the trick value added to the bundle.
				Bundle b = prepareArgs(5, playerIdWinTrick);
				b.putInt("valueTrick", valueTrick);
				mGameListener.onSystemMessage(b);

				// взятка не последняя в раунде
				if(gs.rowMove + 1 < 8) {
					// With the tap dialog, the billet is held until the user taps. Otherwise it is
					// pushed at once, after the pause.
					if(mGameConfig.isDialogTrickFinish()) {
						mPm.putDialogBillet(-1, new Billet(TPlayMechanics.MOVE_TRICK_PID));
						gs.flags.set(GameSpace.GF_VISIBLE_TAP_DIALOG);
						mGameListener.showTapDialog();
					}
					else { // через паузу перейти к след. взятке
						pauseBeforeMoveTrick();
						mPm.pushBilletToStack(new Billet(TPlayMechanics.MOVE_TRICK_PID));
					}

					if(DEBUG) Log.d(TAG, "calc 2");
					return;
				}

				if(DEBUG) Log.d(TAG, "calc 3");
			}
		}

		// The finished round's moves are discarded, so undo and redo are switched off.
		gs.moveLog.removeAllMoves();
		mGameListener.setEnableUndoRedo(false, false);
		mGameListener.setPlayerBar(-1, gs);
		// Cleared so the next round settles its tricks normally.
		gs.flags.clear(GameSpace.GF_ALLMY);

		// calculate fires the listener callbacks, which set scores, flags and statistics in gs and
		// may already increment gs.numRound.
		boolean isGameOver = calculateRound.calculate(mContract,
														gs.scoreSheet,
														gs.numRound,
														gs.playerScore,
														gs.playerValueTender,
														isDistribute,
														gs.flags.get(GameSpace.GF_GOLD),
														gs.flags.get(GameSpace.GF_HIDDEN_GAME));

		if(isGameOver) {
			// Incremented before doGameOver, which reads final totals from row numRound - 1.
			++gs.numRound;
			doGameOver();
		}
		else {
			if(mContract.hasDark1()) {
				// Called before numRound is incremented below, so any extra round inserted there
				// is skipped over by that increment.
				incGoldRound();
			}

			++gs.numRound;
			gs.playerDealing = Utilites.nextPlayer(gs.playerSize, gs.playerDealing);

			// обновляем таблицу результатов
			mGameListener.fillScoresheet(gs.scoreSheet, gs.numRound, gs.numGoldRound);

			// The array is static and shared, so it is reset before being shown for this phase.
			Arrays.fill(TPlayMechanics.directMoveBlanks, false);
			mGameListener.showTypeYourMove(gs.playerMove, getId(), TPlayMechanics.directMoveBlanks);

			Billet dealingBillet = new Billet(TPlayMechanics.DEALING_PID);
			dealingBillet.put(20, 1);
			// After a distribution, DEALING is pushed at once with message 7. Otherwise it is held
			// behind a dialog that reports whether the bidder's round score reached the tender.
			if(isDistribute) {
				Bundle b = prepareArgs(7, gs.playerBeginRound);
				mGameListener.onSystemMessage(b);
				mPm.pushBilletToStack(dealingBillet);
			}
			else {
				mPm.putDialogBillet(-1, dealingBillet);
				int pn = gs.playerBeginRound;
				boolean ph = mContract.roundScorePlayerPlay(gs.playerScore[pn]) >= gs.valueTender;
				gs.gameDialog = new MPPlayArgsDialog(7, pn).setArg1(ph);
				mGameListener.showGameDialog(gs.gameDialog);
				Bundle b = prepareArgs(8, pn);
				b.putShortArray("playerScore", gs.playerScore);
				mGameListener.onSystemMessage(b);
			}
		}
	}

	/**
	 * Acts only while GF_GOLD is set, and only once numRound is at least two past numGoldRound.
	 * Without dark2 that simply ends gold mode. With dark2, GF_END_GOLD ends it; otherwise an
	 * extra round is inserted. Example: numRound 5 and numGoldRound 3 give numRound 6 and
	 * numGoldRound 7, then run advances numRound to 7. Each player's extra row scores 0, and flags
	 * move 3→4, 5→6 and 7→8.
	 */
	private void incGoldRound() {
		if(!gs.flags.get(GameSpace.GF_GOLD)) {
			return;
		}

		if(mContract.hasDark2()) {
			if(gs.numRound - gs.numGoldRound >= 2) {
				if(gs.flags.get(GameSpace.GF_END_GOLD)) {
					gs.flags.set(GameSpace.GF_GOLD, false);
				}
				else {
					// дополнительный раунд и +1 для следующего
					++gs.numRound;
					gs.numGoldRound = gs.numRound + 1;
					for(int j = 0; j < mPm.getPlayersSize(); j++)	{
						gs.scoreSheet.setScore(gs.numRound, j, 0);
						gs.scoreSheet.moveFlags(j, 3, 4);
						gs.scoreSheet.moveFlags(j, 5, 6);
						gs.scoreSheet.moveFlags(j, 7, 8);
					}
				}
			}
		}
		else if(gs.numRound - gs.numGoldRound >= 2) {
			gs.flags.set(GameSpace.GF_GOLD, false);
		}
	}

	void pauseBeforeMoveTrick() {
		// An interruption ends the pause early and is only printed.
		try { Thread.sleep(TIME_BEFORE_MOVE_TRICK); } catch(InterruptedException ie) {ie.printStackTrace();}
	}

	/**
	 * Вычислит значение взятки. Значение взятки = сумма значений карт во взятке.
	 *
	 * @return значение взятки
	 */
	private int calTrick() {
		// Sums UCard weights of one card per player, taken from column rowMove of the moves pack
		// list.
		int sum = 0;
		PackList pl = PacksFactory.getMovesList(gs.packs);
		int pk;
		for(int j = 0; j < mPm.getPlayersSize(); j++) {
			pk = pl.get(j, gs.rowMove);
			int uc = Pack.getCard(pk);
			int cardValue = UCard.getThousandWeight(uc);
			sum += cardValue;
		}

		return sum;
	}

	/**
	 * Произведет подсчет итоговых результатов по завершении игры и выведет сообщение о завершении игры.
	 */
	private void doGameOver() {
		// Treats playerBeginRound as the winner. Each other player's rate delta is minus their
		// shortfall from 1000, and the winner's bonus is the sum of those shortfalls. Example:
		// losers at 820 and 640 get -180 and -360, and the winner gets 540. Each delta is added to
		// that player's previous totalScore when a previous rate exists.
		mPm.onFinishGame();
		int playerSize = mPm.getPlayersSize();
		TStatistics.doGameOver(gs, playerSize);

		int bonus = 0;
		int wp = gs.playerBeginRound;	// winner play
		for(int j = 0; j < playerSize; j++) {
			if(j == wp) {
				continue;
			}

			int sumV = 1000 - gs.scoreSheet.getScore(gs.numRound - 1, j);
			bonus += sumV;
			RateManager.Rate rate = mRm.getRate(j, null);
			int ts = 0;
			sumV *= -1;
			if(rate != null) {
				ts = rate.totalScore;
				ts += sumV;
			}
			rate = new RateManager.Rate(j, ts, sumV);
			mRm.putRate(rate);
			TStatistics.set(gs, j, "sum_score_v0", sumV);
		}
		TStatistics.set(gs, wp, "sum_score_v0", bonus);

		RateManager.Rate rate = mRm.getRate(wp, null);
		int ts = 0;
		if(rate != null) {
			ts = rate.totalScore;
			ts += bonus;
		}
		rate = new RateManager.Rate(wp, ts, bonus);
		// The winner's rate also carries the order accuracy kept up by
		// CalcRoundListener.onPostCalculate.
		rate.rating = gs.playerAccuracyOfOrders[wp];
		mRm.putRate(rate);

		// Rates are saved and database statistics committed only outside multiplayer games.
		if(!mPm.isMPGame()) {
			mRm.save();
			updateStatistics(playerSize);
		}
		mGameListener.fillScoresheet(gs.scoreSheet, gs.numRound, gs.numGoldRound);

		// запрещаем расчет статистики
		gs.setCalculateStatistic(false);

		// GAME_OVER is held until the game dialog is dismissed.
		mPm.putDialogBillet(-1, new Billet(TPlayMechanics.GAME_OVER_PID));
		boolean ph = mContract.roundScorePlayerPlay(gs.playerScore[wp]) >= gs.valueTender;
		gs.gameDialog = new MPPlayArgsDialog(7, wp).setArg1(ph);
		mGameListener.showGameDialog(gs.gameDialog);
		Bundle b = prepareArgs(6, wp);
		mGameListener.onSystemMessage(b);
	}

	private void updateStatistics(int playerSize) {
		// Commits only when statistics exist and are prepared for this player count, using the
		// fixed game id 1.
		if(gs.statistics != null && gs.statistics.isPrepare(playerSize)) {
			final int GAME_ID = 1;
			Map<Integer, ContentValues> players = gs.statistics.getPlayers();
			Log.d(TAG, "До апдейта\n" + TDBTools.toString(players));
			TDBTools.updateAndCommit(
					mPm.getGameListener().getActivity(),
					mPm.getController().getConfiguration().getPersonId(),
					GAME_ID,
					players);
		}
	}
}	// Calc
