/*
 * Turns the scoring callbacks of CalculateRound into changes to the shared GameSpace: score sheet
 * values, tenders and numbered per-cell flags, barrel flags, statistics counters and, for some
 * events, a system message built through the owning phase's prepareArgs. Every override calls
 * super first, then applies its side effects. onIncNumRound advances gs.numRound mid-calculation,
 * so later callbacks and Calc see the new round. onPostCalculate keeps the bidder's running
 * order-accuracy rating, which Calc attaches to the winner's rate at game over.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;
import android.util.Log;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.CalculateRound;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.cardsdk.game.Phase;

public class CalcRoundListener extends CalculateRound {
	private static final String TAG = "CalcRoundListener";
	private static final boolean DEBUG = App.i().DEBUG;

	private transient TGameListener mGameListener;
	private GameSpace gs;
	private Contract mContract;
	private Phase mPhase;

	/**
	 * Keeps references, not copies, so writes land in the state Calc reads afterwards.
	 */
	CalcRoundListener(TGameListener gameListener, GameSpace gs, Contract contract, Phase phase) {
		mGameListener = gameListener;
		this.gs = gs;
		mContract = contract;
		mPhase = phase;
	}

	@Override
	protected void onSetTender(int numRound, int player, int tender) {
		super.onSetTender(numRound, player, tender);

		gs.scoreSheet.setTender(numRound, player, tender);

		// The sign picks the counter and the magnitude is added. A tender of -120 adds 120 to
		// sum_not_taken_orders_score, and only a positive tender counts as realized.
		String field = tender > 0 ? "sum_taken_orders_score" : "sum_not_taken_orders_score";
		TStatistics.update(gs, player, field, Math.abs(tender));
		TStatistics.update(gs, player, "sum_orders", 1);

		if(tender > 0) {
			TStatistics.update(gs, player, "sum_realized_orders", 1);
		}
	}

	@Override
	protected void onPassScore(int numRound, int player, int passScore) {
		super.onPassScore(numRound, player, passScore);
		TStatistics.update(gs, player, "sum_pass_score", passScore);
	}

	@Override
	protected void onTipper(int numRound, int player, int resultId, int score) {
		super.onTipper(numRound, player, resultId, score);

		// Flag 9 marks this cell before the message for resultId is sent.
		gs.scoreSheet.setFlag(numRound, player, 9, true);

		Bundle b = mPhase.prepareArgs(resultId, player);
		b.putInt("value", score);
		mGameListener.onSystemMessage(b);

		String field;
		// resultId 9 counts as a plus and also adds the absolute score to penalties. Any other id
		// counts as a minus.
		if(resultId == 9) {
			field = "sum_555_plus";
			TStatistics.update(gs, player, "sum_penalties_score", Math.abs(score));
		}
		else field = "sum_555_minus";

		TStatistics.update(gs, player, field, 1);
	}

	@Override
	protected void onIncNumRound(int numRound) {
		super.onIncNumRound(numRound);

		// Advances the shared round counter during calculation. Calc increments it again after
		// calculate returns.
		++gs.numRound;
	}

	@Override
	protected void onCopy(int prevNumRound, int numRound, int player) {
		super.onCopy(prevNumRound, numRound, player);

		// Carries both the score and the barrel flag, flag 0, from the previous row into row
		// numRound.
		int score = gs.scoreSheet.getScore(prevNumRound, player);
		gs.scoreSheet.setScore(numRound, player, score);

		boolean barrel = gs.scoreSheet.getFlag(prevNumRound, player, 0);
		gs.scoreSheet.setFlag(numRound, player, 0, barrel);
	}

	@Override
	protected void onDistribute(int numRound, int player) {
		super.onDistribute(numRound, player);

		// Flag 7 marks a distribution. On the third one in the player's column, if the contract
		// has painting4, the column's flags move from 7 to 8.
		gs.scoreSheet.setFlag(numRound, player, 7, true);
		int balls4 = gs.scoreSheet.calculateColumnSum(player, 7);
		if(balls4 > 2 && mContract.hasPainting4()) {
			gs.scoreSheet.moveFlags(player, 7, 8);
		}

		TStatistics.update(gs, player, "sum_distributions", 1);
	}

	@Override
	protected void onBoltCount(int numRound, int player, int bolltCount) {
		super.onBoltCount(numRound, player, bolltCount);

		// Case 2 falls through into case 1, so two bolts set flags 5 and 3. Values above 2 only
		// log a warning, but are still added to sum_bolts.
		switch(bolltCount) {
		case 0:
			break;
		case 2:
			gs.scoreSheet.setFlag(numRound, player, 5, true);
			// далее ставится и флаг одного нолика
		case 1:
			gs.scoreSheet.setFlag(numRound, player, 3, true);
			break;
		default:
			Log.w(TAG, "Calc onBoltCount warning!!!");
		}

		TStatistics.update(gs, player, "sum_bolts", bolltCount);
	}

	@Override
	protected void onBoltPenalty(int numRound, int player, int penalty) {
		super.onBoltPenalty(numRound, player, penalty);

		// Once flags 3 and 5 in the column total three or more, flags move 3→4 with a limit of 3.
		// The value returned by that move is subtracted from 3 to limit the 5→6 move.
		int countBolts = gs.scoreSheet.calculateColumnSum(player, 3);
		int newCountBolts = countBolts + gs.scoreSheet.calculateColumnSum(player, 5);
		if(newCountBolts >= 3) {
			int a4 = gs.scoreSheet.moveFlags(player, 3, 4, 3);
			gs.scoreSheet.moveFlags(player, 5, 6, 3-a4);
		}

		TStatistics.update(gs, player, "sum_penalties_score", Math.abs(penalty));
	}

	@Override
	protected void onJumpToBarrel(int numRound, int player) {
		super.onJumpToBarrel(numRound, player);

		// Unlike onJumpOnBarrel, this path also counts the barrel in statistics.
		gs.scoreSheet.setFlag(numRound, player, 0, true);
		gs.playerFlags[player].set(GameSpace.PF_BARREL, true);

		TStatistics.update(gs, player, "sum_barrel", 1);
	}

	@Override
	protected void onJumpOnBarrel(int numRound, int player) {
		super.onJumpOnBarrel(numRound, player);

		gs.scoreSheet.setFlag(numRound, player, 0, true);
		gs.playerFlags[player].set(GameSpace.PF_BARREL, true);
	}

	@Override
	protected void onLoseBarrel(int numRound, int player, int resultId) {
		super.onLoseBarrel(numRound, player, resultId);

		// Clears flag 0 for this round, moves the column's flags from 0 to 1 and sets flag 2
		// before dropping PF_BARREL.
		gs.scoreSheet.setFlag(numRound, player, 0, false);
		gs.scoreSheet.moveFlags(player, 0, 1);
		gs.scoreSheet.setFlag(numRound, player, 2, true);

		gs.playerFlags[player].set(GameSpace.PF_BARREL, false);

		Bundle b = mPhase.prepareArgs(resultId, player);
		mGameListener.onSystemMessage(b);
	}

	@Override
	protected void onLoseBarrelToZero(int numRound, int player, int score) {
		super.onLoseBarrelToZero(numRound, player, score);

		// Fills column 2 with false and sends message 11. The penalty score is added without
		// taking its absolute value.
		gs.scoreSheet.fillBoll(player, 2, false);
		Bundle b = mPhase.prepareArgs(11, player);
		mGameListener.onSystemMessage(b);

		TStatistics.update(gs, player, "sum_penalties_score", score);
	}

	@Override
	protected void onGoldPlayed() {
		super.onGoldPlayed();

		// Read by Calc.incGoldRound, which then ends gold mode instead of inserting another round.
		gs.flags.set(GameSpace.GF_END_GOLD, true);
	}

	@Override
	protected void onSetTotalScore(int numRound, int player, int score) {
		super.onSetTotalScore(numRound, player, score);

		gs.scoreSheet.setScore(numRound, player, score);

		// The sheet keeps the real score, but the statistic is capped, so 1040 is recorded as
		// 1000.
		int scoreForStat = score < 1000 ? score : 1000;
		if(DEBUG) Log.d(TAG, "onSetTotalScore " + score);
		TStatistics.set(gs, player, "sum_score", scoreForStat);
	}

	@Override
	protected void onSetFlag(int numRound, int player, int flagIndex, boolean flag) {
		super.onSetFlag(numRound, player, flagIndex, flag);

		gs.scoreSheet.setFlag(numRound, player, flagIndex, flag);
	}

	@Override
	protected void onWin(int numRound, int player) {
		super.onWin(numRound, player);

		TStatistics.set(gs, player, "sum_wins", 1);
	}

	@Override
	protected void onPostCalculate(int numRound, int player) {
		super.onPostCalculate(numRound, player);

		// Only the player who began the round updates the game count and the accuracy.
		if(player == gs.playerBeginRound) {

			++gs.playerOwnGameCount[player];
			// рейтинг исполнения заказа
			float currentAccuracyOfOrders = (float) Math.abs(gs.valueTender - gs.playerScore[player]) / gs.valueTender;
			currentAccuracyOfOrders = (1.0f - currentAccuracyOfOrders) * 1000;
			if(DEBUG) Log.d(TAG, "accuracyOfOrders=" + gs.playerAccuracyOfOrders[player]);
			if(gs.playerAccuracyOfOrders[player] > 0) {
				gs.playerAccuracyOfOrders[player] = (int) ((gs.playerAccuracyOfOrders[player] + currentAccuracyOfOrders) / 2);
			}
			else {
				gs.playerAccuracyOfOrders[player] = (int) currentAccuracyOfOrders;
			}
			if(DEBUG) Log.d(TAG, "accuracyOfOrders=" + gs.playerAccuracyOfOrders[player] + " currentAccuracyOfOrders=" + currentAccuracyOfOrders);
		}
	}
}
