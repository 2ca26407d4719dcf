/*
 * Computes the outcome of one round for every player: it turns each player's round points and
 * tender into a new running total, then applies the table rules in a fixed order. That order is
 * the win check and barrel clamping, fines, knock-offs by a jumper, simultaneous jumps, the
 * three-round limit and the flag-count reset. Totals stay in a local array until all rules have
 * run, then go out through onSetTotalScore and onPostCalculate. calculate calls no ScoreSheet
 * setter; every outcome is reported through the protected on* hooks, which here only log.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.util.Log;

import java.util.ArrayList;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.search.Tools;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Declared abstract with no abstract methods, so a subclass adds behaviour only by overriding the
 * on* hooks.
 */
public abstract class CalculateRound {

	private static final String TAG = "CalculateRound";
	
	/**
	 * Read once when the class is initialised; when it is false, every hook below does nothing.
	 */
	static final boolean DEBUG = App.i().DEBUG;

	/**
	 * Подсчитать результат раунда (true - игра окончена)
	 */
	public boolean calculate(
			Contract contract,
			ScoreSheet scoresheet,
			int numRound,
			short[] scores,
			short[] tenders,
			boolean skirmish,
			boolean playGold,
			boolean playHidden) {
		
		int playerSize = scoresheet.getPlayerSize();
		int[] resultTotalScore = new int[playerSize];
		// Totals carried in come from the row before numRound; for round 0 that is row -1, which
		// getScore reads as 0.
		int prevNumRound = numRound - 1;
		boolean isGameOver = false;
		boolean tenderIsPlay;

		// получить результат раунда для каждого игрока
		int limit7 = contract.getLimit7();
		for (int player = 0; player < playerSize; player++) {
			// текущий счет
			int totalScore = scoresheet.getScore(prevNumRound, player);

			// торг
			int tender = tenders[player];
			// результат раунда
			int score = calculatePlayScore(contract, scoresheet, numRound, player, scores[player], tenders, skirmish, playGold, playHidden);
			// новый счет
			resultTotalScore[player] = totalScore + score;

			// Passers have tender 0, so only a positive tender marks the player who played the
			// contract.
			tenderIsPlay = tender > 0;
			// The branches are exclusive and ordered. A win needs the old total exactly at limit7
			// plus a tender, and a jump needs an old total below it. Otherwise anything at or
			// above limit7 is clamped back to limit7. A player who drops from limit7 gets
			// onLoseBarrel cause 15 but keeps the lower total.
			if (tenderIsPlay && isWin(contract, totalScore, resultTotalScore[player])) {
				// The total is capped at the win score, 1001 with hasLimit4 and 1000 otherwise,
				// rather than keeping the raw sum.
				resultTotalScore[player] = getWinScore(contract);
				onWin(numRound, player);
				isGameOver = true;

			} else if (isJumpToBarrel(contract, totalScore, resultTotalScore[player])) {
				resultTotalScore[player] = limit7;
				onJumpToBarrel(numRound, player);

			} else if (resultTotalScore[player] >= limit7) {
				resultTotalScore[player] = limit7;
				onJumpOnBarrel(numRound, player);

			} else if (totalScore == limit7 && resultTotalScore[player] < limit7) {
				onLoseBarrel(numRound, player, 15);
			}

			// сохранить результат раунда
			if (tenderIsPlay) {
				// A zero or negative round stores the tender negated, so the stored sign records
				// the outcome; for example, tender 120 with score -120 is reported as -120.
				if (score <= 0) {
					tender *= -1;
				}
				onSetTender(numRound, player, tender);
			} else {
				onPassScore(numRound, player, score);
			}

			int fines2 = contract.getFines2();
			int fines9 = contract.getFines9();
			// Tipper fines apply only when both thresholds lie below limit7. fines2 is tested
			// first, so a total matching both takes cause 9.
			if (fines2 < limit7 && fines9 < limit7) {
				if (contract.hasFines2() && resultTotalScore[player] == fines2) {
					resultTotalScore[player] = 0;
					onTipper(numRound, player, 9, fines2);

				} else if (contract.hasFines9() && resultTotalScore[player] == fines9) {
					resultTotalScore[player] = 0;
					onTipper(numRound, player, 10, fines9);
				}
			}

			// Gold and hidden flags are written for every player each round, whatever their
			// tender.
			onSetFlag(numRound, player, ScoreSheet.GOLD_ALIVE, playGold);
			onSetFlag(numRound, player, ScoreSheet.HIDDEN_GAME_ALIVE, playHidden);
		}

		// вход на бочку сбивает сидящих на ней
		if (contract.hasLimit1()) {
			// Only the first player in index order who jumped this round is handled, because the
			// break ends the scan. The two seats after that player, as given by
			// Utilites.nextPlayer, each lose 120 if they were at limit7 last round and are still
			// there.
			for (int player = 0; player < playerSize; player++) {
				int totalScore = scoresheet.getScore(prevNumRound, player);
				if (isJumpToBarrel(contract, totalScore, resultTotalScore[player])) {
					int player1 = Utilites.nextPlayer(playerSize, player);
					int player2 = Utilites.nextPlayer(playerSize, player1);

					int totalScore1 = scoresheet.getScore(prevNumRound, player1);
					int newTotalScore1 = resultTotalScore[player1];

					int totalScore2 = scoresheet.getScore(prevNumRound, player2);
					int newTotalScore2 = resultTotalScore[player2];

					if (isSittingOnBarrel(contract, totalScore1, newTotalScore1)) {
						resultTotalScore[player1] = newTotalScore1 - 120;
						onLoseBarrel(numRound, player1, 14);
					}

					if (isSittingOnBarrel(contract, totalScore2, newTotalScore2)) {
						resultTotalScore[player2] = newTotalScore2 - 120;
						onLoseBarrel(numRound, player2, 14);
					}
					break;
				}
			}
		}

		// несколько игроков одновременно вошли на бочку
		if (contract.hasLimit2()) {
			// This runs after the knock-offs, but a knocked-off player had limit7 before the
			// round, so it can never count as a jumper.
			ArrayList<Integer> isBarrelPlayers = new ArrayList<Integer>(3);
			for (int player = 0; player < playerSize; player++) {
				int totalScore = scoresheet.getScore(prevNumRound, player);
				if (isJumpToBarrel(contract, totalScore, resultTotalScore[player])) {
					isBarrelPlayers.add(player);
				}
			}

			// With two or more jumpers, the current row is closed with the totals so far and the
			// round number is advanced locally. In the new row each jumper loses 120 (cause 13)
			// while the others are copied. All later steps and the final onSetTotalScore then
			// target this extra row.
			if (isBarrelPlayers.size() > 1) {
				for(int player = 0; player < playerSize; player++) {
					// This is sent before numRound advances, so these totals belong to the row
					// just played.
					onSetTotalScore(numRound, player, resultTotalScore[player]);
				}
				prevNumRound++;
				numRound++;
				onIncNumRound(numRound);
				for(int player = 0; player < playerSize; player++) {
					if (isBarrelPlayers.contains(player)) {
						// The jumpers' totals were already clamped to limit7, so each is left at
						// limit7 minus 120.
						resultTotalScore[player] -= 120;
						onLoseBarrel(numRound, player, 13);
					} else {
						onCopy(prevNumRound, numRound, player);
					}
				}
			}
		}

		// три хода на бочке
		for (int player = 0; player < playerSize; player++) {
			int newTotalScore = resultTotalScore[player];
			// This needs the three rows before this one at limit7 as well as this row; rows before
			// 0 read as 0.
			if (newTotalScore == limit7 && isThreeRoundOnBarrel(contract, scoresheet, numRound, player)) {
				resultTotalScore[player] = newTotalScore - 120;
				onLoseBarrel(numRound, player, 12);
			}
		}

		// три отметки в колонке BARREL_FLAG1 сбрасывают счет в ноль
		if (contract.hasFines5()) {
			for (int player = 0; player < playerSize; player++) {
				// Marks are counted over every row the sheet already holds for the player, not
				// just recent ones. The hook receives the total before it is zeroed.
				if (scoresheet.calculateColumnSum(player, ScoreSheet.BARREL_FLAG1) >= 3) {
					onLoseBarrelToZero(numRound, player, resultTotalScore[player]);
					resultTotalScore[player] = 0;
				}
			}
		}

		for (int player = 0; player < playerSize; player++) {
			onSetTotalScore(numRound, player, resultTotalScore[player]);
		}

		// This runs in a separate pass, so post-processing of any player comes after the totals of
		// all players were sent.
		for (int player = 0; player < playerSize; player++) {
			onPostCalculate(numRound, player);
		}

		// True only when some player won; the extra-row path leaves it unchanged.
		return isGameOver;
	}

	/**
	 * Splits players into passers (tender 0) and the contract player. distribute is calculate's
	 * skirmish argument. Gold or hidden play doubles the result through a non-short-circuit OR of
	 * the two flags.
	 */
	private int calculatePlayScore(
			Contract contract,
			ScoreSheet scoresheet,
			int numRound,
			int player,
			int score,
			short[] tenders,
			boolean distribute,
			boolean playGold,
			boolean hiddenGame) {
		
		int tender = tenders[player];
		int result;
		if (tender == 0) {
			int distrSumma = 0;
			int boltSumma = 0;
			if (distribute) {
				distrSumma = calcDistributeBonus(contract, tenders);
			} else {
				// Bolts are counted only outside skirmish. Their hooks fire only when at least one
				// bolt was scored, and the penalty hook only when the penalty is negative.
				int boltCount = calcBoltCount(contract, scoresheet, numRound, player, score, playGold | hiddenGame);
				if (boltCount > 0) {
					boltSumma = calcBoltPenalty(contract, scoresheet, numRound, player, boltCount);

					onBoltCount(numRound, player, boltCount);
					if (boltSumma < 0) {
						onBoltPenalty(numRound, player, boltSumma);
					}
				}
			}
			result = calculatePass(score, distrSumma, boltSumma, distribute, playGold | hiddenGame);
		} else {
			// дележка
			int distrSumma = 0;
			if (distribute) {
				distrSumma = calcDistributePenalty(contract, scoresheet, player, tender);
				onDistribute(numRound, player);
			}

			// результат игрока
			score = contract.roundScorePlayerPlay(score);

			result = calculateMaster(score, tender, distrSumma, distribute, playGold | hiddenGame);

			// A won doubled result is twice the tender, so this fires for every successful gold
			// contract; failed or skirmish results are zero or negative.
			if (playGold && result >= tender) {
				onGoldPlayed();
			}
		}

		return result;
	}

	/**
	 * Returns 0 or -tender. Mode 1 always charges. Mode 2 counts this round plus every ROSP_ALIVE
	 * mark and charges only on multiples of 3: two earlier marks give count 3 and -tender, while
	 * three give 4 and 0. Any other mode returns 0.
	 */
	private static int calcDistributePenalty(Contract contract, ScoreSheet scoresheet, int player, int tender) {
		int result = 0;
		switch (contract.getDistribution2()) {
			case 1:
				result = tender * -1;
				break;
			case 2:
				int count = 1;
				count += scoresheet.calculateColumnSum(player, ScoreSheet.ROSP_ALIVE);
				if (count > 2) {
					if ((count % 3) == 0) {
						result = tender * -1;
					}
				}
				break;
		}
		return result;
	}

	/**
	 * Passers get a flat 60 with hasPainting1. Otherwise they get half the highest tender by
	 * integer division, so 135 becomes 67 before Tools.roundScore. The maximum starts at 0, so
	 * negative tenders never count.
	 */
	private static int calcDistributeBonus(Contract contract, short[] tenders) {
		int result;
		if (contract.hasPainting1()) {
			result = 60;
		} else {
			int tMaxTender = 0;
			for (int tender : tenders) {
				tMaxTender = Math.max(tender, tMaxTender);
			}
			result = Tools.roundScore(tMaxTender / 2);
		}
		return result;
	}

	/**
	 * A passer scores a bolt for zero or negative points, or two when the round is doubled, but
	 * never while at limit7 in the previous row.
	 */
	private static int calcBoltCount(
			Contract contract,
			ScoreSheet scoresheet,
			int numRound,
			int player,
			int score,
			boolean doubled) {
		int boltCount = 0;
		if (score <= 0 && scoresheet.getScore(numRound - 1, player) != contract.getLimit7()) {
			boltCount = (doubled) ? 2 : 1;
		}
		return boltCount;
	}

	/**
	 * With hasFines4, a penalty of -120 applies when the current bolts plus all BOLT_ALIVE and
	 * BOLT2_ALIVE marks reach 3, for example 1 now plus one earlier mark of each. With hasFines3,
	 * only the two previous rows are checked, one point per flag, and rows before 0 read as false.
	 * Without either option the result is 0.
	 */
	private static int calcBoltPenalty(
			Contract contract,
			ScoreSheet scoresheet,
			int numRound,
			int player,
			int boltCount) {
		// штраф -120 при трех и более болтах
		int boltSumma = 0;
		if (contract.hasFines4()) {
			boltCount += scoresheet.calculateColumnSum(player, ScoreSheet.BOLT_ALIVE);
			int r = boltCount + scoresheet.calculateColumnSum(player, ScoreSheet.BOLT2_ALIVE);
			if (r >= 3) {
				boltSumma = -120;
			}
		} else if (contract.hasFines3()) {
			// учитываются только два предыдущих раунда
			int round = numRound - 1;
			for (int i = 0; i < 2; i++, round--) {
				if (scoresheet.getFlag(round, player, ScoreSheet.BOLT_ALIVE)) {
					boltCount++;
				}
				if (scoresheet.getFlag(round, player, ScoreSheet.BOLT2_ALIVE)) {
					boltCount++;
				}
			}
			if (boltCount >= 3) {
				boltSumma = -120;
			}
		}
		return boltSumma;
	}

	/**
	 * Skirmish replaces the result with the distribution penalty. Otherwise the tender is won or
	 * lost whole: tender 120 with 110 points gives -120, or -240 when doubled.
	 */
	private int calculateMaster(
			int score,
			int tender,
			int distrSumma,
			boolean distribute,
			boolean doubled) {
		int result;
		if (distribute) {
			result = distrSumma;
		} else {
			if (score >= tender) {
				result = tender;
			} else {
				result = tender * -1;
			}
		}
		if (doubled) {
			result *= 2;
		}
		return result;
	}

	/**
	 * A negative bolt penalty replaces the passer's points instead of adding to them. Otherwise
	 * the rounded points are used, and either result is then doubled for gold or hidden play.
	 */
	private static int calculatePass(
			int score,
			int distrSumma,
			int boltSumma,
			boolean distribute,
			boolean doubled) {
		int result;
		if (distribute) {
			result = distrSumma;
		} else {
			if (boltSumma < 0) {
				result = boltSumma;
			} else {
				result = Tools.roundScore(score);
			}
		}
		if (doubled) {
			result *= 2;
		}
		return result;
	}

	private static boolean isThreeRoundOnBarrel(Contract contract,
												ScoreSheet scoresheet,
												int numRound,
												int player) {
		int limit7 = contract.getLimit7();
		return scoresheet.getScore(numRound - 3, player) == limit7
				&& scoresheet.getScore(numRound - 2, player) == limit7
				&& scoresheet.getScore(numRound - 1, player) == limit7;
	}

	private static boolean isJumpToBarrel(Contract contract,
										  int totalScore,
										  int newTotalScore) {
		int limit7 = contract.getLimit7();
		return totalScore < limit7 && newTotalScore >= limit7;
	}

	/**
	 * Because the old total must equal limit7, a jump from below can never win in the same round.
	 */
	private static boolean isWin(Contract contract,
								 int totalScore,
								 int newTotalScore) {
		return totalScore == contract.getLimit7() &&
				newTotalScore >= getWinScore(contract);
	}

	private static int getWinScore(Contract contract) {
		return contract.hasLimit4() ? 1001 : 1000;
	}

	private static boolean isSittingOnBarrel(Contract contract,
											 int totalScore,
											 int newTotalScore) {
		int limit7 = contract.getLimit7();
		return totalScore == limit7 && newTotalScore == limit7;
	}
	
	//////////////////////////////////////////////////////////////////////
	//				передача результатов
	//////////////////////////////////////////////////////////////////////
	
	protected void onSetTender(int numRound, int player, int tender) {
		// The tender arrives signed by outcome: it is negative when the round score was zero or
		// less.
		if (DEBUG) Log.d(TAG, "onSetTender numRound [" + numRound + "] player [" + player + "]");
	}

	/**
	 * Очки пасовавшего игрока за раунд
	 */
	protected void onPassScore(int numRound, int player, int score) {
		if (DEBUG) Log.d(TAG, "onPassScore numRound [" + numRound + "] player [" + player + "] score[" + score + "]");
	}
	
	/**
	 * Штраф
	 */
	protected void onTipper(int numRound, int player, int cause, int value) {
		// cause is 9 for a fines2 hit and 10 for fines9; value is the matched total, which
		// calculate then resets to 0.
		if (DEBUG) Log.d(TAG, "onTipper numRound[" + numRound + "] player[" + player + "] cause[" + cause + "] value[" + value + "]");
	}
	
	protected void onIncNumRound(int newNumRound) {
		// Called only in the simultaneous-jump case after the played row was closed; later hooks
		// in that call receive the new round number.
		if (DEBUG) Log.d(TAG, "onIncNumRound");
	}
	
	protected void onCopy(int prevNumRound, int numRound, int player) {
		// calculate uses this for players who did not jump, to carry their row into the extra row.
		if (DEBUG) Log.d(TAG, "onCopy prevNumRound[" + prevNumRound + "] numRound[" + numRound + "] player[" + player + "]");
	}
	
	/**
	 * Дележка у игрока, взявшего прикуп
	 */
	protected void onDistribute(int numRound, int player) {
		if (DEBUG) Log.d(TAG, "onDistribute numRound[" + numRound + "] player[" + player + "]");
	}
	
	/**
	 * Кол-во бульбасов за ход
	 */
	protected void onBoltCount(int numRound, int player, int boltCount) {
		if (DEBUG) Log.d(TAG, "onBoltCount numRound[" + numRound + "] player[" + player + "] boltCount[" + boltCount + "]");
	}
	
	/**
	 * Штраф за бульбасы
	 */
	protected void onBoltPenalty(int numRound, int player, int value) {
		if (DEBUG) Log.d(TAG, "onBoltPenalty numRound[" + numRound + "] player[" + player + "] value[" + value + "]");
	}
	
	protected void onJumpToBarrel(int numRound, int player) {
		if (DEBUG) Log.d(TAG, "onJumpToBarrel numRound[" + numRound + "] player[" + player + "]");
	}
	
	protected void onJumpOnBarrel(int numRound, int player) {
		if (DEBUG) Log.d(TAG, "onJumpOnBarrel numRound[" + numRound + "] player[" + player + "]");
	}
	
	protected void onLoseBarrel(int numRound, int player, int cause) {
		// calculate passes cause 15 for dropping below limit7, 14 for being knocked off by a
		// jumper, 13 for a simultaneous jump and 12 for three rounds at limit7.
		if (DEBUG) Log.d(TAG, "onLoseBarrel numRound[" + numRound + "] player[" + player + "]");
	}
	
	protected void onLoseBarrelToZero(int numRound, int player, int value) {
		// value is the player's total before calculate sets it to 0.
		if (DEBUG) Log.d(TAG, "onLoseBarrelToZero numRound[" + numRound + "] player[" + player + "]");
	}
	
	protected void onGoldPlayed() {
		if (DEBUG) Log.d(TAG, "onGoldPlayed");
	}
	
	/**
	 * Присвоить общий счет
	 */
	protected void onSetTotalScore(int numRound, int player, int totalScore) {
		if (DEBUG) Log.d(TAG, "onSetTotalScore numRound[" + numRound + "] player[" + player + "] totalScore[" + totalScore + "]");
	}
	
	protected void onSetFlag(int numRound, int player, int flagIndex, boolean value) {
		if (DEBUG) Log.d(TAG, "onSetFlag numRound[" + numRound + "] player[" + player + "] flagIndex[" + flagIndex + "] value[" + value + "]");
	}
	
	protected void onPostCalculate(int numRound, int player) {
		if (DEBUG) Log.d(TAG, "onPostCalculate numRound[" + numRound + "] player[" + player + "]");
	}
	
	protected void onWin(int numRound, int player) {
		if (DEBUG) Log.d(TAG, "onWin numRound[" + numRound + "] player[" + player + "]");
	}
	
}
