/*
 * Base for multiplayer transports, holding one Session per remote participant in a map keyed by
 * participant id. rmi writes a packet and returns. rmiAndWait writes a packet, then blocks until
 * every session that expects a reply holds a Response marked valid, or until a 90 second TickTimer
 * finishes. The timer shows a toast every 10 seconds and wakes the waiter on each tick.
 * sessionFailed and stopService end the wait early by running the timer's finish step. The write
 * method here does nothing, so a subclass has to supply the actual transport.
 */
package ru.belnotra.cardsdk.client.controller;

import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.games.multiplayer.Participant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.belnotra.cardsdk.android.R;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.util.ArgsStreaming;
import ru.belnotra.cardsdk.util.Response;
import ru.belnotra.cardsdk.util.TickTimer;

public abstract class OnlineManager
{
    public static final int RMI = 1;
    public static final int RMI_RESPONSE = 3;
    public static final int RMI_AND_WAIT = 0;

    public static final int MP_CREATE_GAME = 1;
    public static final int MP_JOIN = 1 << 1;



    public static final int MULTIPLAYER_BY_INTERNET_ID = 0;
    public static final int MULTIPLAYER_BY_BLUETOOTH_ID = 1;

    public boolean mOnlineGameInProgress;

    private static final String TAG = "MultiPlayerManager";
	private static boolean DEBUG = true;

	private IActivityController mGsc;

    private Map<Integer, ProfileManager.Profile> remoteProfiles;

    /** Единственно верный путь поиска с помощью playerId, а не participantId */
    public static String getParticipantId(Collection<Session> sessionsCollection, int playerId)
    {
        for (Session session : sessionsCollection)
            if (session.playerId == playerId)
                return session.participantId;
        return null;
    }

    private int mpUserMode = 0;

    /**
     * Total wait in milliseconds for rmiAndWait; TIMEOUT_TICK is the interval between the wake-up
     * ticks inside it.
     */
    private static final long TIMEOUT = 90000;
    private static final long TIMEOUT_TICK = 10000;

    /**
     * Set by the timer's finish step; it is the only way the wait loop in rmiAndWait stops without
     * every reply arriving.
     */
    private boolean cancel = false;

    public static class Session
    {
        /**
         * A static counter shared by every Session in the process, so ids run "1", "2", "3" and so
         * on across all managers. Because the field is public, a subclass can overwrite it.
         */
        private static int iParticipantId = 1;

        public String participantId = null;
        public int playerId;
        public ProfileManager.Profile profile;

        /**
         * Responses for this session keyed by call id. rmiAndWait clears it at the start of each
         * call.
         */
        public SparseArray<Response> responseS = new SparseArray<Response>();

        public Session()
        {
            participantId = String.valueOf(iParticipantId++);
        }
    }

    private Map<String, Session> mSessions = new ArrayMap<String, Session>();

    public Map<String, Session> getSessions()
    {
        return mSessions;
    }

    public Map<Integer, ProfileManager.Profile> getRemoteProfiles()
    {
        return remoteProfiles;
    }

    public void setRemoteProfiles(Map<Integer, ProfileManager.Profile> remoteProfiles)
    {
        this.remoteProfiles	= remoteProfiles;
    }

    protected ArrayList<Integer> mRndPlayers = new ArrayList<Integer>();

	public OnlineManager(IActivityController gsc)
	{
		mGsc = gsc;
	}

    /** случайный порядок игроков 1..playersSize-1, перемешивается заново при смене числа игроков */
    public int getRndPlayer(int index, int playersSize)
    {
        // Example: playersSize 4 builds and shuffles [1,2,3], so index must be 0 to 2. The order
        // stays fixed until a call with a different player count rebuilds it.
        if (mRndPlayers.size() != playersSize - 1)
        {
            mRndPlayers.clear();
            for (int i = 1; i < playersSize; i++)
            {
                mRndPlayers.add(i);
            }
            Collections.shuffle(mRndPlayers);
        }
        return mRndPlayers.get(index);
    }

    public void onCommandSelected(int value) {}

    public abstract int getId();

    public abstract Session setupBluetoothService(int idx);

    public boolean isOnlineGameInProgress()
    {
        return mOnlineGameInProgress;
    }

    public void showNetWaitDialog(boolean show)
    {
        Log.d(TAG, "showNetWaitDialog " + show);
    }

    public void setOnlineGameInProgress(boolean value)
    {
        mOnlineGameInProgress = value;

        // Lets the activity controller recompute the keep-screen-on state now that the game state
        // has changed.
        mGsc.invalidateKeepScreenOn();
    }

    public void onDestroyActivity()
    {

    }

	private String mMyId = null;

    public String getMyId()
    {
        return mMyId;
    }

    public void setMyId(String val)
    {
        mMyId = val;
    }

	private String mServerId = null;

	public String getServerId()
	{
		return mServerId;
	}

	public void setServerId(String mServerId)
	{
		this.mServerId = mServerId;
	}

	private TickTimer mTimer = null;

	/**
	 * отсылаем пакет и ждем ответы от всех сессий, либо пока не выйдет время
	 */
	public void rmiAndWait(final ArgsStreaming inArgs)
	{
		synchronized (this)
		{
			if (DEBUG)
			{
				Log.d(TAG, "rmiAndWait() mId=" + inArgs.mId + " participantId=" + inArgs.participantId);
			}

			String threadName = Thread.currentThread().getName();
			if (!"atlasGameThread".equals(threadName))
			{
				Log.w(OnlineManager.TAG, "rmiAndWait() Thread != GameThread" + threadName);
			}

			// Any timer from an earlier call is stopped first, so only one wait is timed at a
			// time.
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer = null;
			}

			try
			{
				// The packet is written before the timer and the expected-reply table are set up.
				write(inArgs.participantId, inArgs.toByteArray());
				inArgs.close();

				cancel = false;

				mTimer = new TickTimer(TIMEOUT, TIMEOUT_TICK)
				{

					@Override
					public void onTick(long millisUntilFinished)
					{
						if (DEBUG)
							Log.d(TAG, "onTick");

						onTickTimeout(inArgs.participantId);

						synchronized (OnlineManager.this)
						{
							OnlineManager.this.notifyAll();
						}
					}

					@Override
					public void onFinish()
					{
						if (DEBUG)
							Log.d(TAG, "stopAll");

						OnlineManager.this.cancel = true;

						synchronized (OnlineManager.this)
						{
							OnlineManager.this.notifyAll();
						}
					}

					@Override
					public void onCancel()
					{
						if (DEBUG)
							Log.d(TAG, "onCancel");
					}
				};

				mTimer.start();

				for (Session session : mSessions.values())
				{
					session.responseS.clear();

					// Only sessions with an entry in inArgs.results are waited on. Each such
					// Response starts invalid and is stored under inArgs.id, so it must be set
					// valid elsewhere for the call to finish.
					Response response = inArgs.results.get(session.participantId);
					if (response != null)
					{
						response.valid = false;
						session.responseS.put(inArgs.id, response);
					}
				}

				boolean complite = false;

				// Rechecks after each wake-up: on every 10 second tick, on any notifyAll on this
				// manager, and once the timer finishes. If no session expects a reply, the first
				// pass is already complete and the method returns at once.
				while (!cancel)
				{
					complite = true;
					for (Session session : mSessions.values())
					{
						Response response = session.responseS.get(inArgs.id);
						if (response != null)
						{
							if (!response.valid)
							{
								complite = false;
								break;
							}
						}
					}

					if (complite)
					{
						mTimer.cancel();
						return;
					}

					// wait() releases this manager's monitor while blocked, which lets the timer
					// callbacks and other threads enter synchronized blocks on it.
					synchronized (this)
					{
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{
							Log.e(OnlineManager.TAG, "wait responses ",	e);
						}
					}
				}

				// After a timeout the IOException falls into the catch below, so it is handled the
				// same way as a write failure.
				throw new IOException("Time out");
			}
			catch (Throwable e)
			{
				// Failures are logged and the session is marked failed, and nothing is rethrown,
				// so the caller gets no exception.
				Log.e(OnlineManager.TAG, "rmiAndWait error sessionId=" + inArgs.participantId + " mId=" + inArgs.mId, e);
                sessionFailed(inArgs.participantId);
				if (mTimer != null)
					mTimer.cancel();
			}
		}
	}

	/**
	 * кидаем клиенту не дожидаясь ответа от него
	 *
	 * @param outArgs необходимые аргументы для отсылки пакета
	 */
	public synchronized void rmi(ArgsStreaming outArgs)
	{
		try
		{
			if (DEBUG)
			{
				Log.d(TAG, "rmi() mId = " + outArgs.mId + " participantId=" + outArgs.participantId);
			}

			String threadName = Thread.currentThread().getName();
			if (!"atlasGameThread".equals(threadName))
			{
				Log.w(OnlineManager.TAG, "rmi() Thread != GameThread" + threadName);
			}

			// Unlike rmiAndWait, no timer or reply tracking is set up here; a write error only
			// marks the session failed.
			write(outArgs.participantId, outArgs.toByteArray());
			outArgs.close();
		}
		catch (Throwable e)
		{
			Log.e(OnlineManager.TAG, "rmi error", e);
            sessionFailed(outArgs.participantId);
		}
	}

	/**
	 * отправляем всем текстовое сообщение
	 * @param message
	 */
	public synchronized void sendTextMessageToAll(String message) {}

    /**
     * отправляем сообщение конкретному пользователю
     * @param message-данные
     * @param recipient-id клиента
     */
    public synchronized void sendMessage(byte[] message, String recipient) {}

    /**
     * отправляем произвольное сообщение
     * @param message-данные
     * @param recipients-список id
     */
	public synchronized void sendMessage(byte[] message, List<String> recipients)
    {}

    public Participant getParticipant(String participantId)
    {
        return null;
    }

    public void prepareMPClient() {}

	public int getMpUserMode()
	{
		return mpUserMode;
	}

	public void setMpUserMode(int mpUserMode)
	{
		this.mpUserMode = mpUserMode;
	}

    protected void onTickTimeout(String participantId)
	{
        // Runs on each 10 second tick while rmiAndWait waits, showing the waiting-for-responses
        // message. A subclass may override it.
        mGsc.showToast(mGsc.getActivity()
                .getString(R.string.gms_game_rmi_and_wait_responses));
    }


	public void write(String participantId, byte[] out) {}

    public boolean isSetupBluetoothService(int id)
    {
        return false;
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * остановка долгих ожиданий
     */
    public void stopService(String participantId)
    {
        if (mTimer != null)
        {
            // Calling onFinish directly sets cancel and wakes the waiting loop, and cancel then
            // stops the timer so it does not finish again.
            mTimer.onFinish();
            mTimer.cancel();
        }
    }

    public void leaveRoom() {}

    /**
     * получена ошибка ввода \ вывода
     */
    public void sessionFailed(String participantId)
    {
        // Ends any pending rmiAndWait in the same way stopService does.
        if (mTimer != null)
        {
            mTimer.onFinish();
            mTimer.cancel();
        }
    }

    public boolean isServiceState(int id, int state)
    {
        return false;
    }

    public void startConnectionService() {}

    public void onSignInSucceeded() {}
}
