/*
 * Chooses a move by iterative deepening over a card game where each state is scored as a vector of
 * per-player shorts rather than as one number. makeDecision raises currDepthLimit by one per pass
 * and scores every root action with the recursive maxValue. At each node, maxValue keeps the child
 * vector that is best for the player to move there. eval sets maxDepthReached whenever it cuts off
 * a non-terminal state, and makeDecision reads that flag to tell whether a deeper pass could
 * change anything. expandedNodes and maxDepth are reset per decision and reported by getMetrics.
 */
package ru.belnotra.atlas.android.game.kozel.Search;

import aima.core.search.adversarial.AdversarialSearch;
import aima.core.search.framework.Metrics;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.aima.scan.CardGame;

public class KozelIDMS<STATE,ACTION,PLAYER> implements AdversarialSearch<STATE,ACTION> 
{
	private static final String TAG = "IterativeDeepMaxScan";
	private boolean logEnabled = false;
	protected CardGame<STATE, ACTION, PLAYER> game;
	protected int currDepthLimit;
	private int expandedNodes;
	private int maxDepth;
	/**
	 * The utility the mover must reach for a pass to end the search early. It is compared with the
	 * mover's short component, so a utilMax above Short.MAX_VALUE never ends the search this way.
	 */
	protected int utilMax;
	protected boolean maxDepthReached;
	/**
	 * The time budget in milliseconds, measured with System.currentTimeMillis from the start of
	 * makeDecision.
	 */
	private long maxTime;

	public KozelIDMS(CardGame<STATE, ACTION, PLAYER> game, int utilMax, int time) 
	{
		this.game = game;
		this.utilMax = utilMax;
		this.maxTime = time;
	}

	public static <STATE, ACTION, PLAYER> 
	KozelIDMS<STATE, ACTION, PLAYER> createFor(CardGame<STATE, ACTION, PLAYER> game, int utilMax, int maxTime) 
	{
		return new KozelIDMS<STATE, ACTION, PLAYER>(game, utilMax, maxTime);
	}

	public void setLogEnabled(boolean b) 
	{
		logEnabled  = b;
	}

	@Override
	public ACTION makeDecision(STATE state) 
	{
		ACTION resultAction = null;
		short[] resultValues = null;
		// The player is used as an index into the value vectors, so PLAYER must be an Integer at
		// runtime.
		int player = (Integer) game.getPlayer(state);
		StringBuffer logText = null;
		this.expandedNodes = 0;
		this.maxDepth = 0;
		this.currDepthLimit = 0;
		boolean exit=false;
		long startTime = System.currentTimeMillis();
		
		ACTION bestAction = resultAction;
		short[] bestResult = null;
		
		while (true) 
		{
			incrementDepthLimit();
			this.maxDepthReached = false;
			resultAction = null;
			resultValues = null;
			if (logEnabled)
				logText = new StringBuffer("depth " + currDepthLimit + ": ");
			Collection<ACTION> actions = orderActions(state, game.getActions(state));
			for (ACTION action : actions) 
			{
				// The clock is checked only once a finished pass has produced bestAction, so the
				// first pass always scores every root action whatever the budget.
				if (bestAction != null && (System.currentTimeMillis() > (startTime+maxTime))) 
				{
					exit = true;
					break;
				}
				
				STATE result = game.getResult(state, action);
				short[] v = maxValue(result, 1);
				// A null means no child below had a value; treating it as all zeros keeps the
				// comparisons below from failing.
				if ( v == null )
					v = new short[ game.getPlayers().length ];
				
				if (logEnabled)
					logText.append(action + "->" + Arrays.toString(v) + " ");
				
				if (resultValues == null) 
				{
					resultValues = v;
					resultAction = action;
				} 
				else 
				{
					int maxValue = v[player];
					int value = resultValues[player];
					if ( maxValue > value ) 
					{
						resultValues = v;
						resultAction = action;
						
					} 
					else if ( maxValue == value ) 
					{
						int sumV = sum(v);
						int sumResult = sum(resultValues);
						// Ties on the mover's value go to the vector with the smaller total. For
						// player 0, [3,1,2] replaces [3,2,2] because 6 is less than 7.
						if ( sumV < sumResult ) 
						{
							resultValues = v;
							resultAction = action;
						}
					}
				}
			}
			if (logEnabled)
				System.out.println(logText);

			//if the time ran out before this depth finished, use the previous results
			if (exit)
			{
				resultAction = bestAction;
				resultValues = bestResult;
			}
			else
			{
				bestAction = resultAction;
				bestResult = resultValues;
			}
			
			if ( resultValues == null )
				resultValues = new short[ game.getPlayers().length ];
			
			// Stop when time ran out, when no cut-off happened so the whole tree was searched, or
			// when the mover's value reaches utilMax.
			if (exit || !maxDepthReached || hasSafeWinner(resultValues[player]))
				break;
		}
		
		
		if (logEnabled)
			Log.d(TAG, "resultValue=" + Arrays.toString(resultValues));
		
		if ( resultAction != null )
			return resultAction;
		else
			throw new NullPointerException("resultAction is null");
	}

	public short[] maxValue(STATE state, int depth) 
	{
		this.expandedNodes++;
		this.maxDepth = Math.max(this.maxDepth, depth);

		// Root children are searched at depth 1, so with currDepthLimit 1 they are evaluated
		// directly without expansion.
		if (game.isTerminal(state) || depth >= this.currDepthLimit) 
			return eval(state);
		else 
		{
			short[] value = null;
			for (ACTION action : game.getActions(state)) 
			{
				STATE result = game.getResult(state, action);
				int player = (Integer) game.getPlayer(state);
				
				short[] v = maxValue(result, depth + 1);
				if ( v != null )
				{
					if ( value == null )
						value = v;
					else 
					{
						int maxValue = v[player];
						int valueMax = value[player];
						if ( maxValue > valueMax )
							value = v;
						else if ( maxValue == valueMax )
						{
							int sumV = sum(v);
							int sumValue = sum(value);
							if ( sumV < sumValue )
								value = v;
						}
					}
				}
			}
			// This is null when the state has no actions or every child returned null; the root
			// zero-fills it, and inner nodes skip it.
			return value;
		}
	}

	public static int sum(short[] array) 
	{
		int sum = 0;
		for (int v : array)
			sum += v;
		return sum;
	}

	@Override
	public Metrics getMetrics() 
	{
		Metrics result = new Metrics();
		result.set("expandedNodes", expandedNodes);
		result.set("maxDepth", maxDepth);
		return result;
	}

	protected void incrementDepthLimit() 
	{
		currDepthLimit++;
	}

	protected boolean hasSafeWinner(double resultUtility) 
	{
		return (resultUtility >= utilMax);
	}

	protected short[] eval(STATE state) 
	{
		if (game.isTerminal(state))
			return game.getUtility(state);
		else 
		{
			this.maxDepthReached = true;
			return game.getUtility(state);
		}
	}

	public Collection<ACTION> orderActions(STATE state, List<ACTION> actions) 
	{
		return game.orderActions(state, actions);
	}

	@Override
	public String nameStrategy() 
	{
		return "IterativeDeepeningMaxScan";
	}
}
