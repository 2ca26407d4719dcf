/*
 * Card orderings for the durak game, built on CardWeightComparator. The base class weighs cards
 * with UCard.getDurakWeight. Variants 1 and 4 replace compare with a key of value times 100 plus
 * the converted suit, and variant 1 adds 13 to the value of trump cards. Variant 2 rotates the
 * suit ranks so that the trump suit gets rank 1, and variant 3 mirrors that rotated rank.
 */
package ru.belnotra.atlas.android.game.durak;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.game.CardWeightComparator;

public class DurakCardComparator
	extends CardWeightComparator {
	@Override protected int getCardWeight(int card) {
		return UCard.getDurakWeight(card);
	}
	
	public static class DurakCardComparator1
		extends DurakCardComparator {
		int suitTrump;
		
		public DurakCardComparator1(int suitTrump) {
			this.suitTrump = suitTrump;
		}
		
		public int compare(Integer t0, Integer t1) {
			// Each compared value is mapped to a card code through Pack.getCard before its suit
			// and value are read.
			int card0 = Pack.getCard(t0);
			int suit0 = UCard.getSuit(card0);
			int w0 = UCard.getValueQKA(card0) + (suit0 == suitTrump ? 13 : 0);
			suit0 = getConvertSuit(suit0);
			
			int card1 = Pack.getCard(t1);
			int suit1 = UCard.getSuit(card1);
			int w1 = UCard.getValueQKA(card1) + (suit1 == suitTrump ? 13 : 0);
			suit1 = getConvertSuit(suit1);
			
			// Value dominates and suit only breaks ties while converted suits stay below 100; for
			// example, value 5 with suit 2 gives 502, and value 6 with suit 1 gives 601.
			int a = w0 * 100 + suit0;
			int b = w1 * 100 + suit1;
			
			return a < b ? -1 : a > b ? 1 : 0;
		}
		
		/**
		 * Returns 0 because this class's compare never calls getCardWeight.
		 */
		@Override protected int getCardWeight(int card) {
			return 0;
		}
	}
	
	public static class DurakCardComparator2
		extends DurakCardComparator {
		int suitTrump;
		
		public DurakCardComparator2(int suitTrump) {
			this.suitTrump = suitTrump;
		}
		
		/**
		 * Rotates the base suit rank so that the trump suit gets 1: offset is the trump's rank
		 * minus 1, and results below 1 wrap around by adding 4. With trump rank 3 the offset is 2,
		 * so 3 becomes 1, 4 becomes 2, 1 becomes 3 and 2 becomes 4. A negative trump means the
		 * base rank is used unchanged.
		 */
		@Override public int getConvertSuit(int suit) {
			int nSuit = suit;
			if (suitTrump < 0)
				nSuit = super.getConvertSuit(suit);
			else {
				int offset = super.getConvertSuit(suitTrump) - 1;
				nSuit = super.getConvertSuit(suit) - offset;
				if (nSuit < 1) nSuit += 4;
			}
			return nSuit;
		}
	}
	
	public static class DurakCardComparator3
		extends DurakCardComparator2 {
		public DurakCardComparator3(int suitTrump) {
			super(suitTrump);
		}
		
		/**
		 * Mirrors the rank as 5 minus the rotated rank, so trump moves from 1 to 4 and rank 2
		 * becomes 3. Negative suits pass through unchanged.
		 */
		@Override public int getConvertSuit(int suit) {
			if (suit >= 0) suit = 5 - super.getConvertSuit(suit);
			return suit;
		}
	}
	
	public static class DurakCardComparator4
		extends DurakCardComparator {
		/**
		 * Uses the same value*100 + suit key as DurakCardComparator1 but adds no trump bonus, so
		 * order depends only on value, then suit.
		 */
		public int compare(Integer t0, Integer t1) {
			int card0 = Pack.getCard(t0);
			int suit0 = UCard.getSuit(card0);
			int w0 = UCard.getValueQKA(card0);
			suit0 = getConvertSuit(suit0);
			
			int card1 = Pack.getCard(t1);
			int suit1 = UCard.getSuit(card1);
			int w1 = UCard.getValueQKA(card1);
			suit1 = getConvertSuit(suit1);
			
			int a = w0 * 100 + suit0;
			int b = w1 * 100 + suit1;
			
			return a < b ? -1 : a > b ? 1 : 0;
		}
		
		@Override protected int getCardWeight(int card) {
			return 0;
		}
	}
}
