/*
 * A Durak player that holds a sorted hand and also picks its own moves from it. leadAttack and
 * leadDefense collect candidate cards from the hand against the cards on the table (the attack and
 * struggle homes). Nested expert classes then give each candidate points and keep the highest, and
 * a second expert votes on whether to withhold the chosen card. Results go into the response
 * fields for other code to read. Scratch lists shared by all these steps are refilled on each call
 * and emptied by release().
 */
package ru.belnotra.thousandplus.android.game.durak;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.SortedCardsComparatorWeight;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.client.configuration.DurakConfig;

public class PlayerSmart extends DurakSmart
{
	private static final long serialVersionUID = -6510668140597293259L;

	/**
	 * Codes stored in responseCode; clearResponce resets to NO_RESPONSE, leadAttack leaves
	 * ATTACK_READY or PASS, and leadDefense sets TRANSLATED.
	 */
	public static final int NO_RESPONSE = 0;
	public static final int PASS = 1;
	public static final int ATTACK_READY = 3;
	public static final int ATTACK_PROGRESS = 4;
	public static final int TRANSLATED = 5;
	
	private static final String TAG = "PlayerSmart";
	
	/**
	 * Transient, like the lists below, so after deserialization it is null until init runs again.
	 */
	private transient Referee referee;
	
	private int responseCode;
	private Card responseCard;
	/**
	 * Scratch candidate lists: with trumps allowed, trumps only, and (passing 0 as the trump suit)
	 * without trumps; filled by the fill methods and emptied by release().
	 */
	private transient List<Card> responseIncludeTrumpCards;
	private transient List<Card> responseOnlyTrumpCards;
	private transient List<Card> responseCards;
	
	private boolean responseReady;
	/**
	 * Scratch pool the experts fill with trash, table and marked cards to count how many of a type
	 * are already out.
	 */
	private transient List<Card> universalCollection;
	private transient List<Card> homeCards;
	private transient DurakConfig durakConfig;
	private transient DurakGameManager gameManager;
	
	@Override
	public void init(int id, GameManager manager)
	{
		super.init(id, manager);
		// Must be assigned before createCardComparator runs, because manual mode reads the sort
		// order from this config.
		durakConfig = (DurakConfig) manager.getGameConfig();
		// Only a non-TreeSet hand is swapped for a new, empty TreeSet; renewCardsCollection is the
		// variant that copies existing cards across.
		if (!(getCards() instanceof TreeSet<?>))
		{
			setCards(new TreeSet<Card>(createCardComparator()));
		}
		gameManager = (DurakGameManager) manager;
		referee = gameManager.getReferee();
		universalCollection = new ArrayList<Card>();
		responseIncludeTrumpCards = new ArrayList<Card>();
		responseOnlyTrumpCards = new ArrayList<Card>();
		responseCards = new ArrayList<Card>();
		homeCards = new ArrayList<Card>();
	}
	
	/**
	 * A TreeSet fixes its order when built, so the hand is rebuilt with a fresh comparator to
	 * apply a changed sort setting or trump suit.
	 */
	public void renewCardsCollection()
	{
		Log.d(TAG, "renewCardsCollection()");
		Collection<Card> oldCards = getCards();
		TreeSet<Card> newCards = new TreeSet<Card>(createCardComparator());
		newCards.addAll(oldCards);
		setCards(newCards);
	}

	@Override
	public void addCard(Card card)
	{
		super.addCard(card);
		// Tags the card with location 1 after the base class has added it.
		card.setWhere(1);
	}
	
	@Override
	public List<Card> getSubCards(Card card)
	{
		// Reuses one shared list, so each call overwrites the list returned by the previous call.
		cardsAvailableForExp.clear();
		cardsAvailableForExp.add(card);
		return cardsAvailableForExp;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card traget)
	{
		return null;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int humanResponse)
	{
		this.responseCode = humanResponse;
	}

	public Card getResponceCard()
	{
		return responseCard;
	}

	public boolean isResponseReady()
	{
		return responseReady;
	}

	public void setResponseReady(boolean responseReady)
	{
		this.responseReady = responseReady;
	}

	public void setResponceCard(Card responceCard)
	{
		this.responseCard = responceCard;
	}
	
	public void clearResponce()
	{
		responseReady = false;
		responseCode = NO_RESPONSE;
		responseCard = null;
	}

	public Card leadAttack()
	{
		DurakStatus status = referee.getStatus();
		Collection<Card> attackHomeCards = getAttackHomeSmart().getCards();
		Collection<Card> struggleHomeCards = getStruggleHomeSmart().getCards();
		// homeCards collects every card on the table, attack and defense, so candidates can be
		// matched by type.
		homeCards.clear();
		homeCards.addAll(attackHomeCards);
		homeCards.addAll(struggleHomeCards);
		
		fillAvailableToAttackCards(responseIncludeTrumpCards, homeCards, true, status.getSuitTrump());
		fillAvailableToAttackCards(responseCards, homeCards, false, 0);
		
		ExpertAttack expertAttack = new ExpertAttack();
		expertAttack.run();
		// ExpertAttack yields null when there is no candidate, otherwise the top-scoring card.
		Card cardRespone = (Card) expertAttack.responce;
		boolean attackStop = false;
		if(cardRespone != null)
		{
			ExpertAttackStop expertAttackStop = new ExpertAttackStop();
			expertAttackStop.attackCard = cardRespone;
			expertAttackStop.run();
			if(expertAttackStop.responce != null)
			{
				attackStop = (Boolean) expertAttackStop.responce;
			}
		}
		
		// The stop vote only counts while the table already has cards; an opening attack card is
		// never withheld.
		if(homeCards.size() > 0 && attackStop)
		{
			cardRespone = null;
			responseCode = PASS; 
		}

		// Scratch lists are emptied first; the final code is ATTACK_READY with a card, or PASS
		// when the card is null.
		release();
		responseCode = ATTACK_READY; 
		if(cardRespone == null)
		{
			responseCode = PASS;
		}
		setResponseReady(true);
		responseCard = cardRespone;
		
		return cardRespone;
	}
	
	public Card leadDefense()
	{
		Card cardRespone = null;
		DurakStatus status = referee.getStatus();
		List<Card> attackHomeCards = (List<Card>) getAttackHomeSmart().getCards();
		List<Card> defenseHomeCards = (List<Card>) getStruggleHomeSmart().getCards(); 
		// Defense cards pair with attack cards in order, so the next card to beat sits at the
		// index equal to the defense count. Example: 3 attack and 2 defense cards select index 2.
		// This needs more attack than defense cards, and both homes must return Lists for the
		// casts.
		Card attackCard = attackHomeCards.get(defenseHomeCards.size());
		if(status.canTranslated)
		{
			// Translation uses the first non-trump card of the attack card's type in hand order,
			// and returns at once with TRANSLATED.
			fillAvailableToTranslatedCards(responseCards, attackCard, false, status.getSuitTrump());
			if(responseCards.size() > 0)
			{
				setResponseReady(true);
				responseCode = TRANSLATED;
				cardRespone = responseCards.get(0);
				release();
				return cardRespone;
			}
		}
		
		fillAvailableToResistCards(responseIncludeTrumpCards, attackCard, true, status.getSuitTrump());
		fillAvailableToResistCards(responseCards, attackCard, false, 0);
		fillAvailableOnlyTrampToResistCards(responseOnlyTrumpCards, attackCard, status.getSuitTrump());
		
		homeCards.clear();
		homeCards.addAll(attackHomeCards);
		homeCards.addAll(defenseHomeCards);
		
		// With no card able to beat the attack this returns null. Unlike leadAttack, a beat or a
		// null result sets neither responseCode nor responseReady.
		if(responseIncludeTrumpCards.size() != 0)
		{
			ExpertDefense leadExpert = new ExpertDefense();
			leadExpert.run();
			cardRespone = (Card) leadExpert.responce;
			
			boolean defenseStop = false;
			if(cardRespone != null)
			{
				ExpertDefenseStop expertAttackStop = new ExpertDefenseStop();
				expertAttackStop.defenseCard = cardRespone;
				expertAttackStop.run();
				if(expertAttackStop.responce != null)
				{
					defenseStop = (Boolean) expertAttackStop.responce;
				}
			}
			
			// A true stop vote replaces the chosen card with null.
			if(defenseStop)
			{
				cardRespone = null;
			}
			
			release();
		}
		
		return cardRespone;
	}
	
	public boolean isAvailableToAttackCards()
	{
		boolean isAvailable = true;
		Collection<Card> attackHomeCards = getAttackHomeSmart().getCards();
		// An empty table with cards in hand allows any card. An empty hand falls through, finds no
		// candidates and returns false.
		if (attackHomeCards.size() == 0 && getCardsSize() > 0)
		{
			return isAvailable;
		}
		Collection<Card> defenseHomeCards = getStruggleHomeSmart().getCards();
		homeCards.clear();
		homeCards.addAll(attackHomeCards);
		homeCards.addAll(defenseHomeCards);
		DurakStatus status = referee.getStatus();
		fillAvailableToAttackCards(responseIncludeTrumpCards, homeCards, true, status.getSuitTrump());
		isAvailable = responseIncludeTrumpCards.size() > 0 ? true : false;
		release();
		return isAvailable;
	}
	
	@Override
	protected Comparator<Card> createCardComparator()
	{
		Comparator<Card> csc = null;
		// Automatic players always sort by weight; in manual mode config values 0 to 3 choose the
		// comparator, and any other value falls back to weight.
		if (!isManualControl())
		{
			csc = new SortedCardsComparatorWeight();
		}
		else
		{
			int key = durakConfig.getOrderSortedCards();
			switch (key)
			{
				case 0:
					csc = new SortedCardsComparatorWeight();
					break;
				case 1:
					csc = new OrderSortedCardsComparator1();
					break;
				case 2:
					csc = new OrderSortedCardsComparator2();
					break;
				case 3:
					csc = new OrderSortedCardsComparater3();
					break;
				default:
					csc = new SortedCardsComparatorWeight();
			}
		}

		return csc;
	}
	
	private void release()
	{
		universalCollection.clear();
		responseIncludeTrumpCards.clear();
		responseCards.clear();
		responseOnlyTrumpCards.clear();
		homeCards.clear();
	}
	
	/**
	 * Candidates are cards of the attack's suit with greater weight, plus every trump when the
	 * attack card is not a trump.
	 */
	private void fillAvailableToResistCards(Collection<Card> cards, Card attackCard, boolean includeTrump, int suitTrump)
	{
		cards.clear();
		for (Card card : getCards())
		{
			if (card.getSuit() == attackCard.getSuit() && card.getWeight() > attackCard.getWeight())
			{
				cards.add(card);
			}
		}

		if (includeTrump)
		{
			if (attackCard.getSuit() != suitTrump)
			{
				for (Card card : getCards())
				{
					if (card.getSuit() == suitTrump)
					{
						cards.add(card);
					}
				}
			}
		}
	}

	/**
	 * Collects cards of the same type as the attack card; without includeTrump, cards of the trump
	 * suit are skipped.
	 */
	private void fillAvailableToTranslatedCards(Collection<Card> cards, Card attackCard, boolean includeTrump, int suitTrump)
	{
		cards.clear();
		for (Card card : getCards())
		{
			if(card.getType() == attackCard.getType())
			{
				if(includeTrump)
				{
					cards.add(card);
					continue;
				}
				if(card.getSuit() != suitTrump)
				{
					cards.add(card);
				}
			}
		}
	}
	
	private void fillAvailableToAttackCards(Collection<Card> cards, Collection<Card> homeCards, boolean includeTrump, int suitTrump)
	{
		cards.clear();
		// On an empty table every card (or every non-trump) can lead; otherwise a card qualifies
		// only if its type is already on the table. Example: two cards of type 8 on the table
		// admit each 8 in hand.
		if (homeCards.size() == 0)
		{
			if (includeTrump)
			{
				cards.addAll(getCards());
			}
			else
			{
				for (Card card : getCards())
				{
					if (card.getSuit() != suitTrump)
					{
						cards.add(card);
					}
				}
			}
		}
		else
		{
			for (Card card : getCards())
			{
				if (includeTrump == false && card.getSuit() == suitTrump)
				{
					continue;
				}

				int cardCount = Util.calculateCardTypeSize(homeCards, card.getType());
				if (cardCount > 0)
				{
					cards.add(card);
				}
			}
		}
	}
		
	/**
	 * Every trump beats a non-trump attack; against a trump attack only trumps of greater weight
	 * qualify.
	 */
	private void fillAvailableOnlyTrampToResistCards(Collection<Card> cards, Card attackCard, int suitTrump)
	{
		cards.clear();
		for(Card card : getCards())
		{
			if(card.getSuit() == suitTrump)
			{
				if(suitTrump == attackCard.getSuit())
				{
					if(card.getWeight() > attackCard.getWeight())
					{
						cards.add(card);
					}
					continue;
				}
				cards.add(card);				
			}
		}
	}
	
	private class OrderSortedCardsComparator1 extends SortedCardsComparatorWeight
	{
		private static final long serialVersionUID = -893551838491239791L;

		@Override
		public int compare(Card c1, Card c2)
		{
			int t1 = c1.getType();
			int s1 = getConverSuit(c1.getSuit());
			int t2 = c2.getType();
			int s2 = getConverSuit(c2.getSuit());
			
			// Type dominates, then converted suit, assuming converted suits stay below 100.
			// Example: type 10 with suit 2 gives 1002, which sorts before type 11 with suit 1
			// (1101).
			int k1 = t1 * 100 + s1;
			int k2 = t2 * 100 + s2;
			
			return k1 < k2 ? -1 : k1 > k2 ? 1 : 0;
		}
	}

	private class OrderSortedCardsComparator2 extends SortedCardsComparatorWeight
	{
		private static final long serialVersionUID = 3428835565350638656L;
		
		/**
		 * Read once at construction, so later trump changes need a new comparator.
		 */
		private int suitTrump;
		
		public OrderSortedCardsComparator2()
		{
			if (referee != null && referee.getStatus() != null)
			{
				suitTrump = referee.getStatus().suitTrump;
			}
		}

		@Override
		public int getConverSuit(int suit)
		{
			if(suitTrump == 0 || referee == null || referee.getStatus() == null)
			{
				if(App.i().DEBUG)
				{
					Log.d(TAG, "getConverSuit referee == null");
				}
				return super.getConverSuit(suit);
			}
			
			// rotate suit order so that the trump suit comes first
			int delta = super.getConverSuit(suitTrump) - 1;
			// Assumes base conversions 1 to 4. Example: trump converting to 3 gives delta 2, so
			// 3→1, 4→2, 1→-1+4=3 and 2→0+4=4.
			int converSuit = super.getConverSuit(suit) - delta;
			if(converSuit < 1)
			{
				converSuit += 4;
			}
			return converSuit;
		}
	}

	private class OrderSortedCardsComparater3 extends OrderSortedCardsComparator2
	{
		private static final long serialVersionUID = -6817665126079242976L;

		@Override
		public int getConverSuit(int suit)
		{
			if(suit == 0)
			{
				return suit;
			}
			// 5 minus the rotated value turns 1..4 into 4..1, putting the trump suit last; suit 0
			// passes through unchanged.
			return 5 - super.getConverSuit(suit);
		}
	}

	private class ExpertDefense implements Runnable
	{
		Object responce;
		/**
		 * Maps each candidate (a Card, or a Boolean in the stop experts) to its score; subclasses
		 * reuse this map and calculate().
		 */
		HashMap<Object, Integer> votes = new HashMap<Object, Integer>();
		
		public void putVote(Object cards, int seen)
		{
			votes.put(cards, seen);
		}

		public void calculate()
		{
			// Since the best score starts at -1, any entry wins over an empty result. Only a
			// strictly greater score replaces the leader, so ties go to whichever key HashMap
			// iteration meets first. An empty map leaves responce unchanged.
			int maxVoic = -1;
			for(Object cs : votes.keySet())
			{
				int record = votes.get(cs);
				if(record > maxVoic)
				{
					maxVoic = record;
					responce = cs;
				}
			}
		}
		
		@Override
		public void run()
		{
			// A single beating card is returned without scoring.
			if (responseIncludeTrumpCards.size() == 1)
			{
				responce = responseIncludeTrumpCards.get(0);
				return;
			}
			votes.clear();
			// Same indexing as leadDefense: the first attack card not yet covered.
			Card attackCard = ((List<Card>) getAttackHomeSmart().getCards()).get(getStruggleHomeSmart().getCards().size());
			Collection<Card> trashCards = gameManager.getTrashSmart().getCards();
			Collection<Card> struggleHomeCards = getStruggleHomeSmart().getCards();
			DurakStatus status = referee.getStatus();
			Card minCard = Util.getCardMin(responseIncludeTrumpCards, true, status.suitTrump);
			for (Card card : responseIncludeTrumpCards)
			{
				int seen = 0;
				if (App.i().DEBUG)
				{
					Log.d(TAG, "StruggleExpert card=" + card.getImageName());
				}
				if(card.getSuit() != status.suitTrump)
				{
					seen++;
					if (App.i().DEBUG)
					{
						Log.d(TAG, "StruggleExpert 1 vote");
					}
				}
				
				int c = Util.calculateCardTypeSize(homeCards, card.getType());
				if(c > 0)
				{
					seen++;
					if (App.i().DEBUG)
					{
						Log.d(TAG, "StruggleExpert 2 vote");
					}
				}
				
				{
					universalCollection.clear();
					universalCollection.addAll(trashCards);
					universalCollection.addAll(homeCards);
					// Adds cards carrying attribute 128 from other players whose getName is 1,
					// besides this player.
					for (Smart s : gameManager.getSmartsMap().values())
					{
						if (s.getName() == 1 && s.getId() != getId())
						{
							for (Card c1 : s.getCards())
							{
								if (c1.isAttr(128))
								{
									universalCollection.add(c1);
								}
							}
						}
					}
					
					if(Util.calculateCardTypeSize(universalCollection, card.getType()) > 2)
					{
						seen++;
					}
				}
				
				// Scores a point when the candidate is the next type up in the attack card's suit.
				if(card.getSuit() == attackCard.getSuit())
				{
					if(card.getType() == (attackCard.getType()+1))
					{
						seen++;
					}
				}
				
				if(card.equals(minCard))
				{
					seen++;
				}

				// Rewards a single card of this type in hand when five cards are already defended,
				// or a repeated type when fewer are.
				c = Util.calculateCardTypeSize(getCards(), card.getType());
				if(c == 1 && struggleHomeCards.size() == 5)
				{
					seen++;
				}
				else if(c > 1 && struggleHomeCards.size() < 5)
				{
					seen++;
				}
				
				if (attackCard.getSuit() == card.getSuit())
				{
					seen++;
				}
				
				// Depends only on the attack card, so it adds the same point to every candidate.
				if(attackCard.getSuit() != status.suitTrump && attackCard.getType() != 14)
				{
					seen++;
				}
				
				putVote(card, seen);
			}
			calculate();
		}		
	}

	private class ExpertAttack extends ExpertDefense
	{		
		@Override
		public void run()
		{
			// Without trumps-included candidates there is nothing to lead, so the result is null.
			if(responseIncludeTrumpCards.size() == 0)
			{
				responce = null;
				return;
			}
			
			votes.clear();
			
			int playersCount = Util.calculateCurrentPlayerSize(gameManager.getSmartsMap());
			Collection<Card> trashCards = gameManager.getTrashSmart().getCards();
			Collection<Card> deckCards = gameManager.getDeckSmart().getCards();
			DurakStatus status = referee.getStatus();
			Card minCard = Util.getCardMin(responseIncludeTrumpCards, true, status.suitTrump);
			for (Card card : responseIncludeTrumpCards)
			{
				int seen = 0;
				if(card.getSuit() != status.suitTrump)
				{
					// Non-trumps get two points. Holding two of a type adds one more, and three or
					// more add another.
					seen += 2;
				}
				
				int c = Util.calculateCardTypeSize(getCards(), card.getType());
				if(c > 1)
				{
					++seen;
					if(c > 2)
					{
						seen++;
					}
				}
				
				if(playersCount > 2)
				{
					// c still holds the hand count of this type; the trash count is added to it,
					// and a total under 4 scores a point.
					c += Util.calculateCardTypeSize(trashCards, card.getType());
					if(c < 4)
					{
						seen++;
					}
				}
				
				if(card.equals(minCard))
				{
					seen++;
				}
				
				// Non-trumps within one type of the minimum card score a point.
				if(card.getSuit() != status.suitTrump && card.getType() < minCard.getType()+2)
				{
					seen++;
				}
				
				if(Util.calculateCardSuitSize(getCards(), card.getSuit())>1)
				{
					seen++;
				}
				
				// Example: type 8 gives c = 8, and a point is scored when exactly 8 trash cards
				// have a lower type; types 6 and below always score.
				c = (card.getType()-6)*4;
				if (c > 0)
				{
					int count = 0;
					for (Card trash : trashCards)
					{
						if (trash.getType() < card.getType())
						{
							count++;
						}
					}
					
					if (c == count)
					{
						seen++;
					}
				}
				else
				{
					seen++;
				}
				
				if(card.getType() < 11)
				{
					seen++;
				}

				// Endgame case: two players, empty deck, two cards in hand. The highest trump left
				// after trash and table cards gets five points.
				if (playersCount == 2 && deckCards.size() == 0 && getCardsSize() == 2)
				{
					if (card.getSuit() == status.suitTrump)
					{
						universalCollection.clear();
						universalCollection.addAll(trashCards);
						universalCollection.addAll(homeCards);
						boolean isLargest = Util.isCardLargestTrump(universalCollection, card, status.suitTrump);
						if (isLargest)
						{
							seen += 5;
						}
					}
				}
				
				putVote(card, seen);
			}
			calculate();
		}
	}
	
	private class ExpertDefenseStop extends ExpertDefense
	{
		Card defenseCard;
		@Override
		public void run()
		{
			if(App.i().DEBUG)
			{
				Log.d(TAG, "ExpertStruggleStop run playerId="+getId());
			}
			// voicRejected stays 0 unless the tie rule raises it, so any accepted point makes true
			// win. Example: 0 accepted against 0 rejected becomes 1 rejected, and the vote is
			// false.
			int voicAccepted = 0;
			int voicRejected = 0;
			
			DurakStatus status = referee.getStatus();
			Collection<Card> deckCards = gameManager.getDeckSmart().getCards();
			Collection<Card> attackHomeCards = getAttackHomeSmart().getCards();
			Collection<Card> struggleHomeCards = getStruggleHomeSmart().getCards();
			
			int c = Util.calculateCardSuitSize(attackHomeCards, status.suitTrump);
			// With two players, a trump among the attack cards and more than 6 deck cards add a
			// vote to stop.
			if(durakConfig.getPlayersSize() == 2 && c> 0)
			{
				if(deckCards.size() > 6)
				{
					voicAccepted++;
				}
			}
			
			c = Util.calculateCardSuitSize(struggleHomeCards, status.suitTrump);
			if(c > 1 && deckCards.size() > 6)
			{
				if(struggleHomeCards.size() < 4)
				{
					voicAccepted++;
				}
			}
			
			if(durakConfig.getPlayersSize() == 2 && defenseCard.getSuit() == status.suitTrump)
			{
				if(defenseCard.getType() > 11 && deckCards.size() > 6)
				{
					voicAccepted++;
				}
			}
			
			if(durakConfig.getPlayersSize() == 2 && defenseCard.getSuit() == status.suitTrump && deckCards.size() > 6)
			{
				if(struggleHomeCards.size() < 4)
				{
					voicAccepted++;
				}
			}
			
			if(voicRejected == voicAccepted)
			{
				voicRejected++;
			}
			
			putVote(false, voicRejected);
			putVote(true, voicAccepted);
			calculate();
		}
	}
	
	private class ExpertAttackStop extends ExpertDefense
	{
		Card attackCard;
		@Override
		public void run()
		{
			int voicAccepted = 0;
			int voicRejected = 0;
			
			DurakStatus status = referee.getStatus();
			Collection<Card> deckCards = gameManager.getDeckSmart().getCards();
			Collection<Card> trashCards = gameManager.getTrashSmart().getCards();
			Collection<Card> defenseHomeCards = getStruggleHomeSmart().getCards();
			
			// The defender must be a PlayerSmart for this cast and the later getResponseCode call.
			PlayerSmart struggleSmart = (PlayerSmart) gameManager.getSmartsMap().get(status.playerIdDefense);
			// Finds the attacker after the defender, then the one after that; a vote is added when
			// that second id is this player.
			int nextAttackSmartId = Util.getNextAttackSmartId(status.playerIdDefense, 0, durakConfig.getPlayersSize(), gameManager.getSmartsMap(), true);
			int firstAttackSmartId = Util.getNextAttackSmartId(nextAttackSmartId, 0, durakConfig.getPlayersSize(), gameManager.getSmartsMap(), true);
			if(firstAttackSmartId == getId())
			{
				voicAccepted++;
			}
			
			// With two players and more than 12 deck cards, a high (type above 10) or trump card
			// adds a vote. Otherwise only a trump card adds one.
			if(durakConfig.getPlayersSize() == 2 && deckCards.size() > 12
					&& (attackCard.getType() > 10 || attackCard.getSuit() == status.suitTrump))
			{
				voicAccepted++;
			}
			else if(attackCard.getSuit() == status.suitTrump)
			{
				voicAccepted++;
			}
			
			int c = Util.calculateCardSuitSize(defenseHomeCards, status.suitTrump);
			if(c > 2)
			{
				voicAccepted++;
			}
			
			// A defender whose code is PASS adds votes for a type above 12 and for a trump attack
			// card.
			if(struggleSmart.getResponseCode() == PASS)
			{
				if(attackCard.getType() > 12)
				{
					voicAccepted++;
				}
				
				if(attackCard.getSuit() == status.suitTrump)
				{
					voicAccepted++;
				}
			}

			if(attackCard.getSuit() != status.suitTrump)
			{
				// Same lower-type count as ExpertAttack, but here it adds a vote to keep
				// attacking; applied only to non-trumps.
				c = (attackCard.getType()-6)*4;
				if (c > 0)
				{
					int count = 0;
					for (Card trash : trashCards)
					{
						if (trash.getType() < attackCard.getType())
						{
							count++;
						}
					}
					
					if (c == count)
					{
						voicRejected++;
					}
				}
				else
				{
					voicRejected++;
				}
			}
			
			c = Util.calculateCardSuitSize(getCards(), status.suitTrump);
			if(c < 3 && attackCard.getSuit() != status.suitTrump)
			{
				voicRejected++;
			}
			
			// Unlike ExpertDefenseStop there is no tie rule, so equal counts resolve by HashMap
			// iteration order.
			putVote(false, voicRejected);
			putVote(true, voicAccepted);
			calculate();
		}
	}
	
}
