package aima.core.agent.impl;

import aima.core.agent.Action;
import aima.core.agent.Agent;
import aima.core.agent.AgentProgram;
import aima.core.agent.Percept;

/**
 * Implements some common methods and concepts of an agent in an environment.
 * 
 */
public abstract class AbstractAgent implements Agent {

	/**
	 * Agents start alive; only setAlive changes this.
	 */
	private boolean alive = true;

	protected AgentProgram program;

	/**
	 * Leaves program null, so execute returns NO_OP until a subclass assigns one.
	 */
	public AbstractAgent() {
	}

	public AbstractAgent(AgentProgram aProgram) {
		program = aProgram;
	}

	//
	// START-Agent
	@Override
	public Action execute(Percept p) {
		// With no program the agent idles with NO_OP rather than throwing.
		return program != null ? program.execute(p) : NoOpAction.NO_OP;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	// END-Agent
	//

	/**
	 * Sets the agent's alive state.
	 * 
	 * @param alive
	 */
	@Override
	public void setAlive(boolean alive) {
		this.alive = alive;
	}
}
