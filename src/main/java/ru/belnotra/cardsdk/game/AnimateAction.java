/*
 * Lets a game thread block until an animation ends or the game is resumed. pause waits on the
 * GameThread's lockGameThread monitor while pauseGame is set, and resume or run clears the flag
 * and wakes all waiters. run also sets endAnimate, so later pause calls return at once.
 * gameManager is transient, so it must be restored with setGameManager after deserialization.
 */
package ru.belnotra.cardsdk.game;

import android.util.Log;

import java.io.Serializable;

public final class AnimateAction implements Runnable, Serializable
{
	private static final long serialVersionUID = -3227379106740771653L;

    private static final String TAG = "AnimateAction";

	private int result = 0;
    public transient int soundResId;
	private boolean endAnimate = false;
    private boolean pauseGame;

	public transient IGamePlayMechanics gameManager;
	
	public AnimateAction(IGamePlayMechanics gameManager)
	{
		this.gameManager = gameManager;
		
	}
	
	public void setGameManager(IGamePlayMechanics gameManager)
	{
		this.gameManager = gameManager;
	}
	
	public void pause()
	{
	    GameThread gameThread = gameManager.getGameThread();
        if(gameThread == null || gameThread.cancel || endAnimate)
            return;
        synchronized( gameThread.lockGameThread )
        {
            // Rechecked under the lock so that a run() finishing between the unlocked check and
            // here cannot leave this thread waiting with nobody to notify it.
            if( endAnimate )
                return;
            pauseGame = true;
            // The loop waits again after spurious wakeups and ends on a wakeup once cancel is set.
            while( pauseGame && !gameThread.cancel )
            {
                try
                {
                    gameThread.lockGameThread.wait();
                }
                catch( Throwable e )
                {
                    Log.e( TAG, "pause error ", e );
                }
            }
        }
	}

    public void resume()
    {
        GameThread gameThread = gameManager.getGameThread();
        if( gameThread == null || gameThread.cancel )
            return;
        synchronized( gameThread.lockGameThread )
        {
            pauseGame = false;
            try
            {
                gameThread.lockGameThread.notifyAll();
            }
            catch( Throwable e )
            {
                Log.e( TAG, "resume error ", e );
            }
        }
    }

    public int getResult()
    {
        return result;
    }

    public void setResult(int result)
    {
        this.result = result;
    }

	@Override
	public void run()
	{
		endAnimate = true;
		resume();
	}
}
