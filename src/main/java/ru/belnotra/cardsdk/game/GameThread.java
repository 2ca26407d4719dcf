/*
 * A worker thread that, while its permit flag is set, drains the game manager's Runnable actions
 * and billet queue, running each billet's preloaded phase. Actions always go first; billets are
 * taken one per pass from index 0. When idle or not permitted, it waits on lockGameThread until
 * notified, and cancelGameThread ends the loop.
 */
package ru.belnotra.cardsdk.game;

import android.os.Process;
import android.util.Log;

import java.util.Stack;

public final class GameThread extends Thread
{
	public static boolean DEBUG = false;

	private static final String TAG = "GameThread";

	boolean cancel = false;

	boolean permit = false;

	private IGamePlayMechanics gameManager;

	final Object lockGameThread = new Object();

	public GameThread(IGamePlayMechanics aGameManager)
	{
		gameManager = aGameManager;
	}

	@Override
	public void run()
	{
		if(DEBUG) Log.d(TAG, "run thread game Cancel-" + cancel + " Permit-" + permit);
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		Stack< Billet > billetStack = this.gameManager.getBilletStack();
		Stack< Runnable > stackActions = this.gameManager.getStackActions();
		try
		{
			gameManager.onStartGameThread();
			while(!cancel)
			{
				if(permit && ((!billetStack.isEmpty()) || (!stackActions.isEmpty())))
				{
					if(!stackActions.isEmpty())
					{
						if(DEBUG) Log.v(TAG, "Action run ");
						Runnable action = stackActions.firstElement();
						action.run();
						// The action may have emptied the stack itself, so the removal is guarded.
						if(!stackActions.isEmpty()) stackActions.remove(0);
					}
					else if(!billetStack.isEmpty())
					{
						Billet newBillet = billetStack.remove(0);
						Phase phase = gameManager.getPreloadedPhases(newBillet);
						if(phase == null)
						{
							Log.e(TAG, "Phase is null phaseId = " + newBillet.phaseId);
							continue;
						}
						else
							if(DEBUG)
								Log.v(TAG, "Phase run " + phase + " invisible " + phase.isInvisible());
						// Invisible phases leave the running visible phase id unchanged.
						if(!phase.isInvisible()) gameManager.setRunningVisibleFazeId(newBillet.phaseId);
						phase.run();
					}
				}
				else
					synchronized(lockGameThread)
					{
						Thread.sleep(50);
						// Work or a cancel that arrived before the lock was taken is caught by
						// this recheck, so the thread doesn't wait past it.
						if(!cancel && !(permit && ((!billetStack.isEmpty()) || (!stackActions.isEmpty()))))
							lockGameThread.wait();
					}
			}
			if(DEBUG) Log.v(TAG, "runningVisibleFazeId cancel");
			gameManager.onFinallyGameThread();
		}
		catch(InterruptedException ie)
		{
			Log.e(TAG, "gameThread InterruptedException ", ie);
		}
		finally
		{
			// The thread is marked cancelled on any exit, so startGameThread replaces it instead
			// of reusing it.
			cancel = true;
		}
	}

	public boolean isCancel()
	{
		return cancel;
	}

	public void cancelGameThread()
	{
		if(DEBUG) Log.v("GameThread.GameThread", "cancelGameThread");
		try
		{
			cancel = true;
			synchronized(lockGameThread)
			{
				lockGameThread.notifyAll();
			}
		}
		catch(Throwable e)
		{
			Log.e(TAG, "cancelGameThread erroe", e);
		}
	}
}
