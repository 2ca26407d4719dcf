/*
 * Judges a card placed on the attack pile through chekLead, and getCardsAvailableForImp turns the
 * verdict into a one-card list, an empty list, or an empty list plus a wrong-move toast. Attackers
 * may lead on an empty table or add a type already on any smart named 2. The defender may only
 * translate, matching this pile's last card.
 */
package ru.belnotra.thousandplus.android.game.durak;

import android.util.Log;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;

/**
 * Коллекция карт атаки на столе. Проверяет, можно ли положить в неё карту
 * ({@link #chekLead(Card)}).
 */
public class AttackHomeSmart extends DurakSmart {

	private static final long serialVersionUID = -7070914959855473206L;

	protected static final String TAG = "AttackSmart";

	/**
	 * chekLead returns one of these three codes: 0 drops the card silently, 1 admits it, and 2
	 * rejects it with a toast.
	 */
	protected static final int CHEKLEAD_NOT_AVAILABLE = 0;

	protected static final int CHEKLEAD_AVAILABLE = 1;

	protected static final int CHEKLEAD_WRONG = 2;

	@Override
	public void addCard(Card card) {
		super.addCard(card);
		// Runs after super.addCard so the pile's where value 2 is what sticks;
		// PackOfCards.checkCard tests it as a bit, so searches with where 2 find cards lying here.
		card.setWhere(2);
	}

	@Override
	public List<Card> getSubCards(Card card) {

		return null;
	}

	/**
	 * Не используется для этой коллекции: очищает список и возвращает
	 * <code>null</code>, который нужно учитывать
	 */
	@Override
	public TreeSet<Card> getCardsAvailableForExp() {
		cardsAvailableForExp.clear();

		return null;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card card, Card diffCard) {
		if (App.i().DEBUG)
			Log.d(TAG, "getCardsAvailableForImp");

		// The same inherited list is cleared and refilled on every call, so a caller must not hold
		// it across calls.
		cardsAvailableForImp.clear();
		DurakGameManager manager = (DurakGameManager) getGameManager();

		// Outside phase 1 the check runs only for a multiplayer client; otherwise an empty list is
		// returned.
		if (manager.getFaze() == 1 || manager.isMpClient()) {
			int resultCheck = chekLead(card);

			switch (resultCheck) {
			case AttackHomeSmart.CHEKLEAD_AVAILABLE:
				cardsAvailableForImp.add(card);
				break;
			case AttackHomeSmart.CHEKLEAD_NOT_AVAILABLE:
				break;
			case AttackHomeSmart.CHEKLEAD_WRONG:
				Log.d(TAG, "getCardsAvailableForImp tost_wrong_move card= " + card.getImageName()
						+ " getWhose() = " + card.getWhose());

				manager.getGameListener().showToast(R.string.thousand_game_tost_wrong_move);
				break;
			}
		}

		return cardsAvailableForImp;
	}

	protected int chekLead(Card cardMove) {
		int result = 0;
		DurakGameManager manager = (DurakGameManager) getGameManager();
		DurakStatus status = manager.getReferee().getStatus();

		if (status.getPlayerIdDefense() != cardMove.getWhose()) {// карта не защищающегося
			boolean isTypeCard = false;
			int sizeCard = 0;
			int cardMoveType = cardMove.getType();

			// подкинуть можно только карту того же достоинства, что уже на столе
			l1: for (Smart smart : manager.getSmartsMap().values()) {
				if (smart.getName() == 2) {
					for (Card card : smart.getCards()) {
						if (cardMoveType == card.getType()) {
							isTypeCard = true;
							break l1;
						}
					}

					sizeCard += smart.getCardsSize();
				}
			}

			if ((sizeCard == 0) || (isTypeCard)) {
				return AttackHomeSmart.CHEKLEAD_AVAILABLE;
			} else
				return AttackHomeSmart.CHEKLEAD_WRONG;
		} else {// карта защищающегося
			// Without translation allowed the result stays 0, so the defender's card is silently
			// refused here.
			if (status.canTranslated) {// разрешён перевод
				Card lastCard = getLastCard();
				if (lastCard.getType() == cardMove.getType())
					result = AttackHomeSmart.CHEKLEAD_AVAILABLE;
				else
					result = AttackHomeSmart.CHEKLEAD_WRONG;

				if (App.i().DEBUG)
					Log.d(TAG, "chekLead LastCard =" + lastCard.getImageName() + " cardMove ="
							+ cardMove.getImageName() + " result =" + result);
			}
		}

		if (App.i().DEBUG)
			Log.d(TAG, "chekLead2 result=" + result);

		return result;
	}

	/**
	 * Reports every pair of cards as equal.
	 */
	public static final class BlankCardComparator implements Comparator<Card> {

		@Override
		public int compare(Card obj1, Card obj2) {
			return 0;
		}
	}
}
