/*
 * Rule helpers for the card game. They read hands and the current trick from the GameSpace packs
 * and ask Contract which cards are trumps and how much they weigh or score. Hands come from
 * PacksFactory.getPlayerList and the table from getMovesList, where player i's card in the current
 * trick sits at rowMove * playerSize + i and empty slots hold -1. searchLead hands the decision to
 * KozelIDMS, the searchLastTrump methods pick a card by fixed rules, and checkToMove tests whether
 * a proposed card is legal in the given phase.
 */
package ru.belnotra.atlas.android.game.kozel.Search;

import android.util.Log;

import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.kozel.Util;
import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.atlas.android.game.kozel.environment.GameSpace;
import ru.belnotra.atlas.android.game.kozel.environment.LeadGame;
import ru.belnotra.atlas.android.game.kozel.environment.LeadState;
import ru.belnotra.atlas.android.game.kozel.environment.PacksFactory;
import ru.belnotra.cardsdk.aima.environment.MoveAction;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;

public class SearchTools 
{
	private static final String TAG = "SearchTools";
	private static final boolean DEBUG = App.i().DEBUG;
	
	/**
	 * Returns the index of the player whose card wins the current trick, or -1 if none qualifies.
	 * Only cards of weight 10 or more, or of the led suit, compete; the highest weight wins, and
	 * on equal weights the earlier card is kept.
	 */
	public static int whsTrick(GameSpace gs, Contract c)
	{
		int playerSize = gs.playerSize;
		PackList moves = PacksFactory.getMovesList(gs.packs);
		int pack = moves.get(gs.rowMove * playerSize + gs.playerBeginDrawing);
		int card;
		int suitBeginDrawing = UCard.getSuit(Pack.getCard(pack));
		int idWinner = -1;
		int maxWeight=-1;
		for ( int i=0; i<playerSize; ++i )
		{
			card = Pack.getCard(moves.get(gs.rowMove * playerSize + i));
			int w = c.getCardWeight(card, gs.suitTrump);
			int suit = UCard.getSuit(card);
			if ( w>=10 || suitBeginDrawing==suit )
				if ( maxWeight < w )
				{
					maxWeight = w;
					idWinner = i;
				}
		}
		return idWinner;
	}
	
	/**
	 * Infers what players lack from the current trick. A non-trump answer to a trump lead is
	 * recorded with addExcludedTrump, and an off-suit or trump answer to a plain lead with
	 * addExcludedSuit, both writing into gs.excludedCards.
	 */
	public static void updateExcludedCards(GameSpace gs, Contract c)
	{
		int suitTrump = gs.suitTrump;
		int playerSize = gs.playerSize;
		PackList moves = PacksFactory.getMovesList(gs.packs);
		int pack = moves.get(gs.rowMove * playerSize + gs.playerBeginDrawing);
		int card;
		int suitBeginDrawing;
		boolean trumpBeginDrawing;
		
		card = Pack.getCard(pack);
		suitBeginDrawing = UCard.getSuit(card);
		trumpBeginDrawing = c.isTrump(card, suitTrump);
		
		for ( int i=0; i<playerSize; ++i )
		{
			if ( i==gs.playerBeginDrawing )
				continue;
			card = Pack.getCard(moves.get(gs.rowMove * playerSize + i));
			boolean trump = c.isTrump(card, suitTrump);
			if ( trumpBeginDrawing )
			{
				if ( !trump )
					c.addExcludedTrump(i, suitTrump, gs.excludedCards);
			}
			else
			{
				int suit = UCard.getSuit(card);
				if ( suitBeginDrawing!=suit || trump )
					c.addExcludedSuit(i, suitBeginDrawing, suitTrump, gs.excludedCards);
			}
		}
	}

	/**
	 * Runs KozelIDMS with the budget timeLeadScan on a game built from gs and c. Because utilMax
	 * is Integer.MAX_VALUE, only the clock or a fully searched tree ends the deepening.
	 */
	public static int searchLead(GameSpace gs, Contract c, int timeLeadScan)
	{
		LeadGame game = Util.createKozelLeadGame(gs, c);
	    LeadState currState = game.getInitialState();
	    KozelIDMS<LeadState, MoveAction, Integer> search = KozelIDMS.createFor(game, Integer.MAX_VALUE, timeLeadScan);
	    search.setLogEnabled(DEBUG);
	    MoveAction resultAction;
	    List<MoveAction> actionList = currState.getMoveActions();
	    
	    if (DEBUG)
	    {
	    	Log.d(TAG, "SEARCH LEAD STRATEGY " + search.nameStrategy() + " timeLeadScan="+timeLeadScan);
	    	Log.d(TAG, "currState action rowSize " + actionList.size());
	    	Log.d(TAG, gs.playerMove + "  playing ... ");
	    }
	    
	    // With a single legal move the search is skipped; an empty list makes get(0) throw.
	    if ( actionList.size() > 1 )
	    {
	    	long before = System.currentTimeMillis();
	    	resultAction = search.makeDecision(currState);
	    	if (DEBUG)
	    	{
		    	Log.d(TAG, "Metrics=" + search.getMetrics());
		        Log.d(TAG, "Time=" + (System.currentTimeMillis() - before) / 1000.);
	    	}
	    }
	    else resultAction = actionList.get(0); 
	    
	    int result = currState.getCardLocation(resultAction);
	    
	    if (DEBUG)
	    {
	    	String nameCard = UCard.getCardName(currState.getCardLocation(resultAction)); 
			Log.d(TAG,"Card = " + nameCard);
			Log.d(TAG, "SEARCH LEAD done");
	    }
		return result;
	}
	
	/**
	 * Returns the first trump in the mover's hand. Without one, idCard ends as the card of the
	 * last non-empty slot scanned, or -1 if every slot is empty.
	 */
	public static int searchLastTrumpLead1(GameSpace gs, Contract c)
	{
		PackList playerPacks = PacksFactory.getPlayerList(gs.packs, gs.playerMove);
	    int idCard = -1;
	    for ( int i=0; i<playerPacks.size(); ++i )
	    {
	    	int pack = playerPacks.get(i);
	    	if ( pack==-1 )
	    		continue;
	    	idCard = Pack.getCard(pack);
	    	if ( c.isTrump(idCard, gs.suitTrump) )
	    	{
	    		return idCard;
	    	}
	    }
		return idCard;
	}
	
	/**
	 * Prefers the non-trump with the most points, keeping the earlier card on ties. If the hand
	 * holds only trumps, it falls back to the card of lowest weight.
	 */
	public static int searchLastTrumpLead2(GameSpace gs, Contract c)
	{
		PackList playerPacks = PacksFactory.getPlayerList(gs.packs, gs.playerMove);
	    int idCard = -1;
	    int card;
	    int point;
	    int maxPoint = Integer.MIN_VALUE;
	    for ( int i=0; i<playerPacks.size(); ++i )
	    {
	    	int pack = playerPacks.get(i);
	    	if ( pack==-1 )
	    		continue;
	    	card = Pack.getCard(pack);
	    	if ( !c.isTrump(card, gs.suitTrump) )
	    	{
	    		point = c.getCardPoint(card);
	    		if ( point > maxPoint )
	    		{
	    			maxPoint = point;
	    			idCard = card;
	    		}
	    	}
	    }
	    
	    if ( idCard==-1 )
	    {
	    	int weight;
		    int minWeight = Integer.MAX_VALUE;
		    for ( int i=0; i<playerPacks.size(); ++i )
		    {
		    	int pack = playerPacks.get(i);
		    	if ( pack==-1 )
		    		continue;
		    	card = Pack.getCard(pack);
		    	weight = c.getCardWeight(card, gs.suitTrump);
	    		if ( weight < minWeight )
	    		{
	    			minWeight = weight;
	    			idCard = card;
	    		}
		    }
	    }
		return idCard;
	}
	
	/**
	 * True if player id holds a non-trump card of the given suit; entries whose card is -1 are
	 * skipped.
	 */
	public static boolean checkSuitExcTrump( GameSpace gs, Contract c, int id, int suit )
	{
	    PackList playerPacks = PacksFactory.getPlayerList(gs.packs, id);
	    int testCard;
	    for ( int i=0; i<playerPacks.size(); ++i )
	    {
	    	testCard = Pack.getCard(playerPacks.get(i));
	    	if ( testCard==-1 )
	    		continue;
	    	if ( !c.isTrump(testCard, gs.suitTrump) && UCard.getSuit(testCard)==suit )
	    		return true;
	    }
	    return false;
	}
	
	/**
	 * True if player id holds any non-trump card.
	 */
	public static boolean checkSimple(GameSpace gs, Contract c, int id)
	{
	    PackList playerPacks = PacksFactory.getPlayerList(gs.packs, id);
	    int testCard;
	    for ( int i=0; i<playerPacks.size(); ++i )
	    {
	    	testCard = Pack.getCard(playerPacks.get(i));
	    	if ( testCard==-1 )
	    		continue;
	    	if ( !c.isTrump(testCard, gs.suitTrump) )
	    		return true;
	    }
	    return false;
	}
	
	/**
	 * True if player id holds any trump card.
	 */
	public static boolean checkTrump(GameSpace gs, Contract c, int id)
	{
	    PackList playerPacks = PacksFactory.getPlayerList(gs.packs, id);
	    int testCard;
	    for ( int i=0; i<playerPacks.size(); ++i )
	    {
	    	testCard = Pack.getCard(playerPacks.get(i));
	    	if ( testCard==-1 )
	    		continue;
	    	if ( c.isTrump(testCard, gs.suitTrump) )
	    		return true;
	    }
	    return false;
	}
	
	/**
	 * Picks the suit 0 to 3 with the most cards counted by calculateSimpleCard, passing -1 as the
	 * trump suit. Ties keep the lower suit, and if no cards are counted, suit 0 is returned.
	 */
	public static int chooseTrump(GameSpace gs, Contract c, int id)
	{
		int suitTrump = 0;
	 	int maxSuit = 0;
	    for ( int i=0; i<4; ++i )
	    {
	    	int sm = calculateSimpleCard(gs, c, id, i, -1);
	    	if ( sm > maxSuit )
	    	{
	    		maxSuit = sm;
	    		suitTrump = i;
	    	}
	    }
	    return suitTrump;
	}
	
	/**
	 * Counts the cards of player id that Contract treats as trumps when suit is the trump suit.
	 */
	public static int calculateTrumpCard(GameSpace gs, Contract c, int id, int suit)
	{
		PackList playerPacks  = PacksFactory.getPlayerList(gs.packs, id);
	    int testCard;
	    int count = 0;
	    for ( int i=0; i<playerPacks.size(); ++i )
	    {
	    	int pack = playerPacks.get(i);
	    	if ( pack==-1 )
	    		continue;
	    	testCard = Pack.getCard(pack);
	    	if ( c.isTrump(testCard, suit) )
	    		++count;
	    }
	    return count;
	}
	
	/**
	 * Counts the cards of the given suit that are not trumps under suitTrump.
	 */
	public static int calculateSimpleCard(GameSpace gs, Contract c, int id, int suit, int suitTrump)
	{
		PackList playerPacks  = PacksFactory.getPlayerList(gs.packs, id);
	    int testCard;
	    int count = 0;
	    for ( int i=0; i<playerPacks.size(); ++i )
	    {
	    	int pack = playerPacks.get(i);
	    	if ( pack==-1 )
	    		continue;
	    	testCard = Pack.getCard(pack);
	    	if ( suit==UCard.getSuit(testCard) && !c.isTrump(testCard, suitTrump) )
	    		++count;
	    }
	    return count;
	}
	
	/**
	 * Phases 3, 16 and 17 have their own checks; any other phase allows every card.
	 */
	public static boolean checkToMove(GameSpace gs, Contract c, int packMove, int player, int phase)
	{
		boolean result;
		switch (phase)
		{
		case 3: result = checkLead(gs, c, packMove, player); break;
		case 16: result = checkLastTrumpLead1(gs, c, packMove, player); break;
		case 17: result = checkLastTrumpLead2(gs, c, packMove, player); break;
		default:
			result = true;
		}
		return result;
	}
	
    private static boolean checkLead(GameSpace gs, Contract c, int packMove, int player)
	{
	    boolean result = true;
	    int cardMove = Pack.getCard(packMove);
	    int suitMove = UCard.getSuit(cardMove);
	    int valueMove = UCard.getValue(cardMove);
	    
	    // The very first card of the game must be suit 1, value 0 when general3 is 1 and the player
	    // still holds it (as in State). Otherwise it is unrestricted.
	    if ( gs.numRound==0 && gs.rowMove==0 && gs.numCardDrawing==0 )
	    {
	    	if ( c.getGeneral3()==1 )
	    	{
	    		boolean held = false;
	    		// Scans the whole hand, so the restriction applies only while that exact card is
	    		// still held.
	    		for ( int pack : PacksFactory.getPlayerList(gs.packs, player) )
	    			held |= Pack.getCard(pack)==UCard.getCard(0, 1);
	    		if ( held && ( suitMove!=1 || valueMove!=0 ) )
	    			result = false;
	    	}
	    }
	    else
	    {
	    	int suitTrump = gs.suitTrump;
	    	// When a player leads a new trick, the dealer and the player that nextTeamPlayer
	    	// returns for the dealer may lead anything. Other players may not lead a trump while
	    	// they hold a non-trump.
	    	if ( gs.numCardDrawing==0 )
	    	{
	    		if ( gs.playerDealing == player || c.nextTeamPlayer(gs.playerDealing)==player )
	    			return true;
	    		if ( checkSimple(gs, c, player) && c.isTrump(cardMove, suitTrump) )
			    	result = false;
	    	}
	    	else
	    	{
	    		PackList moves = PacksFactory.getMovesList(gs.packs);
	    	    int pack = moves.get(gs.rowMove * gs.playerSize + gs.playerBeginDrawing);
	    	    int cardBeginDrawing = Pack.getCard(pack);
	    	    int suitBeginDrawing = UCard.getSuit(cardBeginDrawing);
	    	    // After a trump lead, a player who holds a trump must play one. After a plain
	    	    // lead, a player who holds a non-trump of that suit must play such a card.
	    	    if ( c.isTrump(cardBeginDrawing, suitTrump) )
	    	    {
	    	        if ( checkTrump(gs, c, player) )
	    	            result = c.isTrump(cardMove, suitTrump);
	    	    }
	    	    else
	    	    {
	    	        if ( checkSuitExcTrump(gs, c, player, suitBeginDrawing) )
	    	            if ( suitBeginDrawing!=suitMove || c.isTrump(cardMove, suitTrump) )
	    	                result = false;
	    	    }
	    	}
	    }
	    return result;
	}

    /**
     * Legal when the player has no trump left or plays a trump.
     */
    private static boolean checkLastTrumpLead1(GameSpace gs, Contract c, int packMove, int player)
	{
	    //if true then ok, else contract breaking
		return !checkTrump(gs, c, player) || c.isTrump(Pack.getCard(packMove), gs.suitTrump);
	}

    /**
     * Legal when the player holds only trumps or plays a non-trump.
     */
    private static boolean checkLastTrumpLead2(GameSpace gs, Contract c, int packMove, int player)
	{
	    //if true then ok, else contract breaking
		return !checkSimple(gs, c, player) || !c.isTrump(Pack.getCard(packMove), gs.suitTrump);
	}



}
