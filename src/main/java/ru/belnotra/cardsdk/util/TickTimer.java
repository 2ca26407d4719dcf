package ru.belnotra.cardsdk.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ticks run on a java.util.Timer thread, so onTick, onFinish and the cancel from finishing run on
 * that background thread.
 */
public abstract class TickTimer {
  
  /** 
   * The {@code millisInFuture} parameter passed into this TickTimer
   * constructor representing the total length of time until onFinish is called.
   */
  private final long mMillisInFuture;

  /** The interval along the way to receive {@link #onTick(long)} callbacks. */
  private final long mCountdownInterval;
  
  /**
   * Elapsed time, advanced one interval per tick and never reset. The Timer is created only in the
   * constructor, and a cancelled Timer rejects new tasks, so start works once per instance.
   */
  private long mCountInFuture;
  
  public Timer mTimer;

  /**
   * @param millisInFuture
   *            The number of millis in the future from the call to {@link
   *            #start()} until the countdown is done and {@link #onFinish()}
   *            is called.
   * @param countDownInterval
   *            The interval along the way to receive {@link #onTick(long)}
   *            callbacks.
   */
  public TickTimer(long millisInFuture, long countDownInterval) {
    mMillisInFuture = millisInFuture;
    mCountdownInterval = countDownInterval;
    mTimer = new Timer("TickTimer");
  }

  /**
   * Cancel the countdown.
   */
  public final void cancel() {
    // onCancel fires on every call, even after the countdown has finished.
    mTimer.cancel();
    onCancel();
  }

  /**
   * Start the countdown.
   */
  public synchronized final TickTimer start() {
    // A non-positive duration finishes at once on the caller's thread without scheduling anything.
    if (mMillisInFuture <= 0) {
      mTimer.cancel();
      onFinish();
    } else {
      mTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Example: 1000 ms with 300 ms interval ticks with 700, 400, 100 left, then finishes at
          // 1200 ms; the first tick comes one interval after start.
          mCountInFuture += mCountdownInterval;
          if (mCountInFuture < mMillisInFuture) {
            onTick(mMillisInFuture - mCountInFuture);
          } else {
            // Normal completion therefore fires onCancel before onFinish.
            cancel();
            mTimer.cancel();
            onFinish();
          }
        }
      }, mCountdownInterval, mCountdownInterval);
    }
    return this;
  }

  /**
   * Callback fired on regular interval.
   * @param millisUntilFinished
   *            The amount of time until finished.
   */
  public abstract void onTick(long millisUntilFinished);
  
  public abstract void onCancel();

  /**
   * Callback fired when the time is up.
   */
  public abstract void onFinish();

}
