/*
 * Represents a card move as an aima DynamicAction named by the treatment passed in. The source and
 * destination XYLocation are stored as named attributes, and the getters read them back and split
 * them into coordinates.
 */
package ru.belnotra.cardsdk.aima.environment;

import aima.core.agent.impl.DynamicAction;
import aima.core.util.datastructure.XYLocation;

public class CardAction extends DynamicAction {

	public static final String ATTRIBUTE_CARD_FROM = "fromPackField";
	public static final String ATTRIBUTE_CARD_TO = "toName";
	public static final String MOVE_CARD = "moveCardTo";

	public CardAction(String aTreatment, XYLocation aFrom, XYLocation aTo) {
		super(aTreatment);
		setAttribute(ATTRIBUTE_CARD_FROM, aFrom);
		setAttribute(ATTRIBUTE_CARD_TO, aTo);
	}

	public XYLocation getFrom() {
		return (XYLocation) getAttribute(ATTRIBUTE_CARD_FROM);
	}

	public int getFromX() {
		return getFrom().getXCoOrdinate();
	}

	public int getFromY() {
		return getFrom().getYCoOrdinate();
	}

	public XYLocation getTo() {
		return (XYLocation) getAttribute(ATTRIBUTE_CARD_TO);
	}

	public int getToX() {
		return getTo().getXCoOrdinate();
	}

	public int getToY() {
		return getTo().getYCoOrdinate();
	}

}
