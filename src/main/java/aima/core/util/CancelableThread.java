/*
 * Lets code running on this thread check a volatile flag, set by cancel(), to stop on its own;
 * other threads always read false.
 */
package aima.core.util;

public class CancelableThread extends Thread {

	// Variable is used to halt the thread
	private volatile boolean isCanceled;

	public static boolean currIsCanceled() {
		return Thread.currentThread() instanceof CancelableThread ? ((CancelableThread) Thread.currentThread()).isCanceled
				: false;
	}

	public boolean isCanceled() {
		return isCanceled;
	}
	
	public void cancel() {
		isCanceled = true;
	}
}
