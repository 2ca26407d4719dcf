/*
 * Ends a deal by opening every hand and scoring the cards still held. run first animates the other
 * players' cards to each player not under AI control. It then sums card weights from all hand
 * columns, plus marriage bonuses for the moving player, into that player's score. Finally it
 * reports the new score to the listener, sets the all-mine flag and pushes the calculation billet.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;

import java.util.ArrayList;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.search.ContractExplain;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.cardsdk.aima.environment.NumericList;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;

/** Вскрытие оставшихся на руках карт */
public final class AllMy extends Phase
{
	private static final boolean DEBUG = App.i().DEBUG;
	private static final String TAG = "AllMy";
	/**
	 * Marks an empty slot in a hand column; openPlayerCards tests the same -1 value.
	 */
	private static final byte EMPTY = -1;
	
	private TPlayMechanics mPm;
	private GameSpace gs;
	private Contract mContract;
	
	private ThousandConfig mGameConfig;
	private transient TGameListener mGameListener;
	
	/**
	 * Reused target list, refilled with a single viewer before each relocatePack call.
	 */
	private ArrayList<Integer> toPlayers = new ArrayList<Integer>();
	
	public AllMy(final IActivityController gsc, final TPlayMechanics pm)
	{
		mGameConfig = (ThousandConfig) gsc.getGameConfig();
		mGameListener = (TGameListener) gsc;
		mPm = pm;
		gs = mPm.gs;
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
		return TPlayMechanics.ALL_MY_PID;
	}
	
	@Override
	public void run()
	{
		openPlayerCards();
		// Считаем сколько наиграно очков
		final int curPlayer = gs.playerMove;
		final PackList pack = PacksFactory.getPlayerList(gs.packs);
		int card, player, pi, val, suit;
		int sum = 0;
		String column;
		boolean allTrumps3 = mContract.hasTrumps3();
		for(player = 0; player < gs.playerSize; player++)
		{
			pack.setColumn(player);
			
			// Собранный марьяж тузов
			if(allTrumps3 && (player == curPlayer))
			{
				if(NumericList.calculateValue(pack, 0) == 4)
				{
					// Besides calculateValue(pack, 0) being 4, the ace marriage bonus needs one
					// of: a row move above zero, a contract with hasTrumps1, or a positive
					// calculateValue(pack, 9).
					if((gs.rowMove > 0) || (mContract.hasTrumps1()) || (NumericList.calculateValue(pack, 9) > 0))
					{
						sum += ContractExplain.getCardTrumpWeight(mContract, UCard.getCard(0, 2));
						TStatistics.update(gs, curPlayer, "sum_ace_marriages", 1);
					}
				}
			}
			
			for(int i = 0; i < pack.size(); i++)
			{
				pi = pack.get(i);
				if(EMPTY == pi)
					continue;
				card = Pack.getCard(pi);
				
				suit = UCard.getSuit(card);
				val = UCard.getValue(card);
				
				// Card weights from every player's column add to the one sum credited to
				// curPlayer.
				sum += UCard.getThousandWeight(card);
				
				// Король с дамой той же масти на руках у ходящего игрока дают марьяж
				if((val == 11) && (player == curPlayer))
				{
					if(EMPTY != NumericList.getPack(pack, 12, suit))
					{
						sum += ContractExplain.getSuitTrumpWeight(mContract, suit);
						column = TStatistics.totalTrumpsColumn(suit);
						TStatistics.update(gs, curPlayer, column, 1);
					}
				}
			}
		}
		// For example, card weights totalling 90 plus one suit bonus of 40 raise the score by 130.
		gs.playerScore[curPlayer] += sum;
		
		Bundle args = prepareArgs(curPlayer);
		args.putInt("value", gs.playerScore[curPlayer]);
		mGameListener.onSystemMessage(args);
		
		// Marks that the hands were opened and scored before control passes to the calculation
		// phase through the pushed billet.
		gs.flags.set(GameSpace.GF_ALLMY);
		mPm.pushBilletToStack(new Billet(TPlayMechanics.CALC_PID));
	}
	
	/**
	 * Раскрытие карт, оставшихся на руках игроков.
	 */
	private void openPlayerCards()
	{
		// карты других игроков открываются только игрокам, которыми управляет не компьютер
		final PackList pack = PacksFactory.getPlayerList(gs.packs);
		final ArrayList<FlyAction> actions = new ArrayList<FlyAction>();
		FlyAction action;
		
		for(int fp = 0; fp < gs.playerSize; fp++)
		{
			// AI-controlled seats get no reveal animation; only human viewers see the other hands.
			if(mPm.isAIControl(fp))
				continue;
			actions.clear();
			for(int i = 0; i < gs.playerSize; i++)
			{
				if(i == fp)
					continue;
				pack.setColumn(i);
				int e = pack.size();
				// Slots are walked from last to first, and empty ones add no action.
				for(int el = e - 1; el > -1; el--)
				{
					if(pack.get(el) != -1)
					{
						action = new FlyAction(i, 0);
						action.fromY = el;
						actions.add(action);
					}
				}
			}
			toPlayers.clear();
			toPlayers.add(fp);
			// Each viewer gets a separate relocatePack call with only that player as target, using
			// the configured move animation and the flip sound.
			mPm.relocatePack(toPlayers, actions, 1, mGameConfig.getAnimationMove(), 0, false, R.raw.get_card_flip);
		}
	}
	
}
