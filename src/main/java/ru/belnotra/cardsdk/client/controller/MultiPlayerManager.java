/*
 * Runs remote calls and Bluetooth sessions for a multiplayer game, where session id 0 always means
 * every session. A call is serialized as a type byte, a call id, a method id and the parameter
 * array, then written to each matching session's Bluetooth service. rmiAndWait then blocks on this
 * manager's monitor until the reply shows up in that session's responses under the same call id,
 * or a timer ends the wait. Whoever stores a reply must call notifyAll on this manager, or the
 * waiter sleeps until the timeout. stopService tears sessions down and resets the user mode and
 * the in-progress flag once none are left.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Dialog;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import ru.belnotra.cardsdk.android.bluetooth.BluetoothService;

public abstract class MultiPlayerManager {
	private static final String TAG = "MultiPlayerManager";
	/**
	 * Type codes written as the first byte of each outgoing message.
	 */
	public static final int RMI_AND_WAIT = 0;
	public static final int RMI = 1;
	public static final int RMI_RESPONSE = 3;
	/**
	 * 0 means no mode; stopService puts it back to 0.
	 */
	private int mpUserMode = 0;
	public static final int MP_CREATE_GAME = 1;
	public static final int MP_JOIN = 2;
	/**
	 * Shared by the timer thread and the waiting thread; each rmiAndWait clears it before it
	 * waits.
	 */
	private boolean cancel = false;
	/**
	 * Wait limit in milliseconds for rmiAndWait, 30 seconds.
	 */
	private long timeOut = 30000;
	private HashMap<Integer, Session> sessions = new HashMap<Integer, Session>();
	private HashMap<Integer, Profile> remoteProfiles;
	public boolean muliplayerGameInProgress;
	
	public void onCreateDialog(int id, Dialog dialog) {}
	public void onDestroyActivity() {}
	public void showSelectUserMode() {}
	public HashMap<Integer, Session> getSessions() {
		return sessions;
	}
	public HashMap<Integer, Profile> getRemoteProfiles() {
		return remoteProfiles;
	}
	public void setRemoteProfiles(HashMap<Integer, Profile> remoteProfiles) {
		this.remoteProfiles = remoteProfiles;
	}
	public boolean isMuliplayerGameInProgress() {
		return muliplayerGameInProgress;
	}
	public void setMuliplayerGameInProgress(boolean mp) {
		muliplayerGameInProgress = mp;
	}

	//remote methods implementation
	/**
	 * 
	 * @param sessionId if sessionId==0 and rmiAndWait this method call all sessions, waits all, return HashMap&lt;Integer, Object&gt; with key=sessionId and value=Object;
	 */
	public Object rmiAndWait(final int sessionId, int mId, Serializable... params) {
		Log.v(TAG, "rmi() mId=" + mId);
		// Keeps the low 32 bits of the clock, so the id can be negative; replies are matched on
		// it.
		final int callId = (int) System.currentTimeMillis();
		Object result = null;
		Timer timeOutTimer = new Timer();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeByte(RMI_AND_WAIT);
			oos.writeInt(callId);
			oos.writeInt(mId);
			oos.writeObject(params);
			write(sessionId, bos.toByteArray());
			oos.close();
			cancel = false;
			HashMap<Integer, Object> o = null;
			// With id 0 the result is this map, filled with one entry per replying session.
			if(sessionId == 0) {
				o = new HashMap<Integer, Object>();
				result = o;
			} 
			// When the timeout fires, the timer sets cancel and notifies under the monitor, so the
			// loop checks again and stops.
			timeOutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					cancel = true;
					synchronized (MultiPlayerManager.this) {
						MultiPlayerManager.this.notifyAll();
					}
				}
	
			}, timeOut);
	
			synchronized (this) {
			while(!cancel) {
				if(sessionId == 0) {
					// Each reply is moved out of its session, so it is consumed only once. The
					// call ends when the map holds as many entries as there are sessions.
					for (Session ses : sessions.values()) {
						if(ses.responses.containsKey(callId)) {
							o.put(ses.sessionId, ses.responses.get(callId));
							ses.responses.remove(callId);
						}
					}
					if(sessions.size() == o.size()) {
						timeOutTimer.cancel();
						Log.v(TAG, "response ok (multi session)");
						return result;
					}
				} else {
					Session ses = sessions.get(sessionId);
					// An unknown session returns false at once, with no wait.
					if(ses == null) {
						Log.e(TAG, "session not found " + sessionId);
						result = false;
						timeOutTimer.cancel();
						return result;
					}
					if(ses.responses.containsKey(callId)) {
						result = ses.responses.get(callId);
						ses.responses.remove(callId);
						timeOutTimer.cancel();
						Log.v(TAG, "response ok (singl session) " + sessionId);
						return result;
					}
				}
				synchronized (this) {
					try {
						wait();
					} catch (InterruptedException e) {}
				}
			}
			}
			// Thrown so that a timeout takes the same path as any other error: log, return false
			// and mark the session failed.
			throw new IOException("Time out");
		} catch(Throwable t) {
			Log.e(TAG, "rmiAndWait error sessionId=" + sessionId + " mId=" + mId, t);
			timeOutTimer.cancel();
			result = false;
			sessionFailed(sessionId);
		}
		return result;
	}
	
	/**
	 * Sends a call with the same framing but the RMI type and does not wait for a reply.
	 */
	public void rmi(int sessionId, int mId, Serializable... params) {
		try {
			Log.v(TAG, "rmi() mId=" + mId);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			final int callId = (int) System.currentTimeMillis();
			oos.writeByte(RMI);
			oos.writeInt(callId);
			oos.writeInt(mId);
			oos.writeObject(params);
			write(sessionId, bos.toByteArray());
			oos.close();
		} catch(Throwable t) {
			Log.e(TAG, "rmi error", t);
			sessionFailed(sessionId);
		}		
	}
	
	/**
	 * if sessionId=0, all sessions
	 * @param msg
	 */
	public void write(int sessionId, byte[] msg) {
    	// Sessions with no service are skipped, and an unknown id sends nothing.
    	if (sessionId == 0) {
    		for (final Session ses : sessions.values()) {
    			if (ses.bluetoothService != null) {
					ses.bluetoothService.write(msg);
    			}
    		}
    	} else {
    		Session ses = sessions.get(sessionId);
    		if(ses != null) {
        		if (ses.bluetoothService != null) {
					ses.bluetoothService.write(msg);
        		}
    		}
    	}
	}
	
	/**
	 * if sessionId=0, all sessions
	 * @param sessionId
	 */
	public boolean isSetupBluetoothService(int sessionId) {
    	// For id 0 this is true if any session has a service.
    	if (sessionId == 0) {
    		for (Session ses : sessions.values()) {
    			if (ses.bluetoothService != null) {
    				return true;
    			}
    		}
    		return false;
		} else {
    		Session ses = sessions.get(sessionId);
    		return ses != null && ses.bluetoothService != null;
		}
	}
	
	public abstract Session setupBluetoothService(int sessionUseId);
	public void prepareMPClient() {}
	
	public int getMpUserMode() {
		return mpUserMode;
	}
	
	public void setMpUserMode(int mpUserMode) {
		this.mpUserMode = mpUserMode;
	}

	/**
	 * Id 0 stops and clears every session. Any other id removes that one session and resets the
	 * state only when it was the last.
	 */
	public void stopService(int sessionId) {
		if(sessionId == 0) {
			setMpUserMode(0);
			setMuliplayerGameInProgress(false);
			for (Session ses : sessions.values()) {
				if(ses.bluetoothService != null) {
					ses.bluetoothService.stop();
				}
			}
			getSessions().clear();
		} else {
			Session ses = sessions.get(sessionId);
			if(ses != null) {
				if(ses.bluetoothService != null) {
					ses.bluetoothService.stop();
				}
				sessions.remove(sessionId);
				if(sessions.size() == 0) {
					setMpUserMode(0);
					setMuliplayerGameInProgress(false);
				}
			}
		}
	}

	public static class Session {
		/**
		 * Static across all managers and starting at 1, so new sessions get 1, 2, 3 and never take
		 * 0.
		 */
		private static int sessionCount = 1;
		public BluetoothService bluetoothService = null;
		public String mConnectedDeviceName = null;
		public String mConnectedDeviceAddres = null;
		/**
		 * Replies waiting to be read, keyed by call id, which rmiAndWait removes as it reads them.
		 */
		public HashMap<Integer, Object> responses = new HashMap<Integer, Object>();
		public int sessionId = sessionCount++;
		public int smartId;
		public int num;
		public Profile profile;
	}

	/**
	 * Sends the failure to the session's Bluetooth service; it does nothing if the session or its
	 * service is missing.
	 */
	public void sessionFailed(int sessionId) {
		Session session = sessions.get(sessionId);
		if(session != null && session.bluetoothService != null) {
			session.bluetoothService.connectionFailed();
		}
	}

	public boolean isServiceState(int sessionId, int state) {
    	if (sessionId == 0) {
    		// only the first session with a service is checked
    		for (Session ses : sessions.values()) {
    			if (ses.bluetoothService != null) {
					return ses.bluetoothService.getState() == state;
    			}
    		}
    		return false;
    	} else {
    		Session ses = sessions.get(sessionId);
    		if (ses != null) {
        		if (ses.bluetoothService != null) {
        			return ses.bluetoothService.getState() == state;
        		}
    		}
    		return false;
    	}		
	}
}
