package aima.core.agent.impl.aprog;

import aima.core.agent.Action;
import aima.core.agent.AgentProgram;
import aima.core.agent.Percept;
import aima.core.agent.impl.DynamicPercept;
import aima.core.agent.impl.NoOpAction;
import aima.core.agent.impl.ObjectWithDynamicAttributes;
import aima.core.agent.impl.aprog.simplerule.Rule;

import java.util.Set;

/**
 * [SIMPLE - REFLEX -AGENT]
 * 
 * Simple reflex agent, where rules are condition–action rules.
 * 
 * <code>
 * function SIMPLE - REFLEX -AGENT( percept) returns an action
 *      persistent: rules, a set of condition–action rules
 *    
 *    state←INTERPRET-INPUT( percept)
 *    rule←RULE-MATCH(state, rules)
 *    action ← RULE - ACTION [ rule]
 *    return action
 * </code>
 *
 */
public class SimpleReflexAgentProgram implements AgentProgram {

	private Set<Rule> rules;

	/**
	 * The set is kept as given, not copied, so later changes to it affect matching.
	 */
	public SimpleReflexAgentProgram(Set<Rule> ruleSet) {
		rules = ruleSet;
	}

	//
	// START-AgentProgram
	@Override
	public Action execute(Percept p) {
		// state <- INTERPRET-INPUT(percept)
		ObjectWithDynamicAttributes state = interpretInput(p);

		// rule <- RULE-MATCH(state, rules)
		Rule rule = ruleMatch(state, rules);

		// action <- RULE-ACTION[rule]
		return ruleAction(rule);
	}

	// END-AgentProgram
	//

	//
	// PROTECTED METHODS
	//
	protected ObjectWithDynamicAttributes interpretInput(Percept p) {
		// Every percept must be a DynamicPercept or this throws ClassCastException; override to
		// interpret other percepts.
		return (DynamicPercept) p;
	}

	protected Rule ruleMatch(ObjectWithDynamicAttributes state,
			Set<Rule> rulesSet) {
		// Returns the first rule that evaluates true in iteration order.
		for (Rule rule : rulesSet) {
			if (rule.evaluate(state)) {
				return rule;
			}
		}
		return null;
	}

	protected Action ruleAction(Rule r) {
		// A null rule, meaning no match, maps to NO_OP.
		return null == r ? NoOpAction.NO_OP : r.getAction();
	}
}
