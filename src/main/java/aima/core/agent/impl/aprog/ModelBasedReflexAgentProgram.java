package aima.core.agent.impl.aprog;

import aima.core.agent.Action;
import aima.core.agent.AgentProgram;
import aima.core.agent.Model;
import aima.core.agent.Percept;
import aima.core.agent.impl.DynamicState;
import aima.core.agent.impl.NoOpAction;
import aima.core.agent.impl.aprog.simplerule.Rule;

import java.util.Set;

/**
 * A model-based reflex agent. It keeps track of the current state of
 * the world using an internal model. It then chooses an action in the same
 * way as the reflex agent.
 * 
 * <code>
 * function Model - Based - Reflex - Agent( percept) returns an action
 *      persistent: state, the agent’s current conception of the world state
 *      transition model, a description of how the next state depends
 *                on the current state and action
 *      sensor model, a description of how the current world state is
 *                reflected in the agent’s percepts
 *      rules, a set of condition–action rules
 *      action, the most recent action, initially none
 *    state ← UPDATE - STATE( state, action, percept) -- agent does this.
 *    rule ← RULE - MATCH ( state, rules)
 *    action ← RULE - ACTION [ rule]
 *    return action
 * </code>
 * 
 */
public abstract class ModelBasedReflexAgentProgram implements AgentProgram {

	private DynamicState state = null;

	private Model model = null;

	private Set<Rule> rules = null;

	/**
	 * Last action returned, passed to the next updateState; null before the first call.
	 */
	private Action action = null;

	public ModelBasedReflexAgentProgram() {
		// Runs before subclass field initializers, so an overriding init must not depend on
		// subclass fields, and initializers may overwrite what init sets.
		init();
	}

	public void setState(DynamicState state) {
		this.state = state;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public void setRules(Set<Rule> ruleSet) {
		rules = ruleSet;
	}

	//
	// START-AgentProgram
	@Override
	public Action execute(Percept percept) {
		// state <- UPDATE - STATE( state, action, percept)
		state = updateState((DynamicState) state, action, percept, model);

		// rule <- RULE - MATCH ( state, rules)
		Rule rule = ruleMatch(state, rules);

		// action <- RULE - ACTION [ rule]
		action = ruleAction(rule);

		// Stored before returning so the next call's state update sees it.
		return action;
	}

	// END-AgentProgram
	//

	//
	// PROTECTED METHODS
	//
	protected Rule ruleMatch(DynamicState state, Set<Rule> rules) {
		// First rule that matches in the set's iteration order wins, so with several matches the
		// choice depends on the set; a null set throws NullPointerException.
		for (Rule rule : rules) {
			if (rule.evaluate(state)) {
				return rule;
			}
		}
		// No match is reported as null, which ruleAction turns into NO_OP.
		return null;
	}

	protected Action ruleAction(Rule r) {
		// Without a matching rule the agent does nothing rather than failing.
		return null == r ? NoOpAction.NO_OP : r.getAction();
	}

	protected abstract void init();

	protected abstract DynamicState updateState(DynamicState state,
			Action action, Percept percept, Model model);
}
