/*
 * Describes a card move as an action whose name is kept by the parent class and whose source and
 * target board locations are kept as attributes. Typed getters read these back and split each
 * location into its column (x) and position (y).
 */
package aima.core.environment.freecell;

import aima.core.agent.impl.DynamicAction;
import aima.core.util.datastructure.XYLocation;

/**
 * Action on a card (move a card) in an environment.
 * 
 */
public class CardAction extends DynamicAction {

	public static final String ATTRIBUTE_CARD_FROM = "from";
	public static final String ATTRIBUTE_CARD_TO = "to";

	public static final String MOVE_CARD = "moveCardTo";

	/**
	 * The type becomes the action name; FreecellBoard passes MOVE_CARD here.
	 */
	public CardAction(String type, XYLocation from, XYLocation to) {
		super(type);
		setAttribute(ATTRIBUTE_CARD_FROM, from);
		setAttribute(ATTRIBUTE_CARD_TO, to);
	}

	// From
	//
	public XYLocation getFrom() {
		return (XYLocation) getAttribute(ATTRIBUTE_CARD_FROM);
	}

	public int getFromX() {
		return getFrom().getXCoOrdinate();
	}

	public int getFromY() {
		return getFrom().getYCoOrdinate();
	}

	// To
	//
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
