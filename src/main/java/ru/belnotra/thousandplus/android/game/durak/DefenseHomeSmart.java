/*
 * Overrides only chekLead, accepting the defender's card when it beats the first unbeaten attack
 * card; cards of other players always get 0.
 */
package ru.belnotra.thousandplus.android.game.durak;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

/**
 * Коллекция карт защиты: проверяет, может ли защищающийся побить текущую
 * карту атаки.
 */
public class DefenseHomeSmart extends AttackHomeSmart {

	private static final long serialVersionUID = 3364117461023506366L;

	protected static final String TAG = "DefenseHomeSmart";

	@Override
	protected int chekLead(Card cardMove) {
		int result = 0;
		DurakGameManager manager = (DurakGameManager) getGameManager();
		DurakStatus status = manager.getReferee().getStatus();

		if (status.getPlayerIdDefense() == cardMove.getWhose()) {
			List<Card> attackHomeCards = (List<Card>) getAttackHomeSmart().getCards();

			List<Card> defenseHomeCards = (List<Card>) getStruggleHomeSmart().getCards();
			// Attack and defense cards pair by position, so the defense count indexes the first
			// unbeaten attack card: with 3 attack and 2 defense cards, index 2 is checked; with
			// equal counts the result stays 0.
			final int DEF_ARRAY_SIZE = defenseHomeCards.size();

			// первая ещё не побитая карта атаки
			Card attackCard = DEF_ARRAY_SIZE < attackHomeCards.size() ? attackHomeCards.get(DEF_ARRAY_SIZE) : null;

			if (attackCard != null) {

				// A trump attack is beaten only by a heavier trump; a plain card falls to any
				// trump or a heavier card of its suit.
				if (attackCard.getSuit() == status.getSuitTrump()) {
					if (cardMove.getSuit() == attackCard.getSuit()
							&& cardMove.getWeight() > attackCard.getWeight()) {

						result = AttackHomeSmart.CHEKLEAD_AVAILABLE;
					} else {
						result = AttackHomeSmart.CHEKLEAD_WRONG;
					}
				} else {
					if ((cardMove.getSuit() == status.getSuitTrump())
							|| (cardMove.getSuit() == attackCard.getSuit() && cardMove.getWeight() > attackCard
									.getWeight())) {

						result = AttackHomeSmart.CHEKLEAD_AVAILABLE;
					} else {
						result = AttackHomeSmart.CHEKLEAD_WRONG;
					}
				}
			}
		}

		return result;
	}

}
