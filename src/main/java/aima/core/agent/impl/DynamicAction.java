package aima.core.agent.impl;

import aima.core.agent.Action;

/**
 * Represents an action on an object where the actual action required will only
 * be known at runtime.<br>
 * That is, it is agnostic as to the actual action it represents.
 * 
 */
public class DynamicAction extends ObjectWithDynamicAttributes implements
		Action {

	//
	// PUBLIC CONSTANTS
	//
	public static final String ATTRIBUTE_NAME = "name";

	//
	// START-Action
	@Override
	public boolean isNoOp() {
		// A named action is never a no-op, whatever its name.
		return false;
	}

	// END-Action
	//

	//
	// PUBLIC METHODS
	//
	public DynamicAction(String name) {
		// The name is kept as an ordinary attribute under "name", next to any others a subclass
		// adds.
		setAttribute(ATTRIBUTE_NAME, name);
	}

	public String getName() {
		return (String) getAttribute(ATTRIBUTE_NAME);
	}

	@Override
	public String describeType() {
		// Every subclass, CardAction included, reports its type as "Action".
		return Action.class.getSimpleName();
	}
}
