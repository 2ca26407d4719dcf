/*
 * Connects the card SDK's screen and dialog requests to Android activities. showScreen maps a
 * numeric screen id to an activity class and starts it from the current activity. Dialogs are
 * given ids from a counter and parked in holdingDialogs, and then activity.showDialog is posted to
 * the UI thread. The activity hands the id back to createDialog, which turns the parked object
 * into a Dialog. dismissDialog and the onDismissDialog methods remove entries from the table
 * again. Selection alerts shown through PromptSelection are tracked separately in pendingAlerts
 * and closed by dismissSelectionDialog.
 */
package ru.belnotra.thousandplus.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Hashtable;

import ru.belnotra.cardsdk.client.ui.DialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ProgressDialogCreator;
import ru.belnotra.cardsdk.client.ui.Screen;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.activities.durak.DurakGamePager;
import ru.belnotra.thousandplus.android.activities.durak.DurakGameSettingsScreen;
import ru.belnotra.thousandplus.android.activities.durak.DurakSettingsFragment;
import ru.belnotra.thousandplus.android.activities.freecell.AndroidFreeCellGameScreen;
import ru.belnotra.thousandplus.android.activities.freecell.FreeCellGeneralSettingsFragment;
import ru.belnotra.thousandplus.android.activities.nine.NineGamePager;
import ru.belnotra.thousandplus.android.activities.nine.NineSettingsScreen;
import ru.belnotra.thousandplus.android.activities.solitaire.AndroidSolitaireGameScreen;
import ru.belnotra.thousandplus.android.activities.solitaire.SolitaireSettingsScreen;
import ru.belnotra.thousandplus.android.activities.spider.AndroidSpiderGameScreen;
import ru.belnotra.thousandplus.android.activities.spider.SpiderGeneralSettingsFragment;
import ru.belnotra.thousandplus.android.activities.thousand.PresetGamesFragment;
import ru.belnotra.thousandplus.android.activities.thousand.ThousandAgreementScreen;
import ru.belnotra.thousandplus.android.activities.thousand.ThousandGameFragment;
import ru.belnotra.thousandplus.android.activities.thousand.ThousandGamePager;
import ru.belnotra.thousandplus.android.activities.thousand.ThousandScoreFragment;
import ru.belnotra.thousandplus.android.activities.thousand.ThousandSettingsScreen;

/**
 * An Android-specific display manager that uses the Activities and
 * Dialogs of the Android UI toolkit.
 */
public final class AndroidDisplayManager implements DisplayManager {

	/**
	 * Static, so ids keep rising across all manager instances in the process, starting at 0.
	 */
	private static int incrementalId;

	@Override
	public Screen getCurrentScreen() {
		return currentScreen;
	}

	@Override
	public void setCurrentScreen(Screen screen) {
		this.currentScreen = screen;
	}

	@Override
	public void hideScreen(Screen screen) throws Exception {
		// The Screen must wrap an Activity; finishing it closes that screen.
		Activity activity = (Activity) screen.getScreen();
		activity.finish();
	}

	@Override
	public void showScreen(Screen screen, int screenId) throws Exception {
		final Activity activity = (Activity) screen.getScreen();
		Intent intent = null;

		// Each case picks the activity class to launch. An id with no case is only logged, and
		// nothing is started.
		switch (screenId) {
		case 1:
			intent = new Intent(activity, AppearenceScreen.class);
			break;
		case 100:
			intent = new Intent(activity, PresetGamesFragment.class);
			break;
		case 1000:
		  intent = new Intent(activity, NineGamePager.class);
		  break;
		case 1001:
			intent = new Intent(activity, NineSettingsScreen.class);
			break;	
		case 1002:
		  intent = new Intent(activity, ThousandGameFragment.class);
		  break;
		case 1003:
		  intent = new Intent(activity, ThousandScoreFragment.class);
		  break;
		case 1004:
		  intent = new Intent(activity, ThousandGamePager.class);
		  break;
		case 1005:
			intent = new Intent(activity, ThousandSettingsScreen.class);
			break;
		case 1006:
		  intent = new Intent(activity, ThousandAgreementScreen.class);
		  break;
		case 1007:
		  intent = new Intent(activity, AndroidSolitaireGameScreen.class);
		  break;
		case 1008:
		  intent = new Intent(activity, SolitaireSettingsScreen.class);
		  break;
		case 1009:
		  intent = new Intent(activity, DurakGamePager.class);
		  break;
    case 1010:
      intent = new Intent(activity, DurakSettingsFragment.class);
      break;
    case 1011:
      intent = new Intent(activity, DurakGameSettingsScreen.class);
      break;
    case 1012:
      intent = new Intent(activity, AndroidSpiderGameScreen.class);
      break;
    case 1013:
      intent = new Intent(activity, SpiderGeneralSettingsFragment.class);
      break;
    case 1014:
      intent = new Intent(activity, AndroidFreeCellGameScreen.class);
      break;
    case 1015:
      intent = new Intent(activity, FreeCellGeneralSettingsFragment.class);
      break;
		default:
			Log.e(TAG, "Cannot show unknown screen: " + screenId);
		}

		if (intent != null) {
			activity.startActivity(intent);
		}
	}

	@Override
	public void showScreen(Screen screen, int screenId, boolean donotwait) throws Exception {
		// The donotwait flag has no effect; the call is the same as the two-argument form.
		showScreen(screen, screenId);
	}
	
  private int getNextDialogId()
  {
    // Post-increment returns the current value, so the first id handed out is 0.
    return incrementalId++;
  } // getNextDialogId
  
	@Override
	public int showDialog(Screen screen, final DialogCreator creator)
	{
    final int dialogId = getNextDialogId();
    final Activity activity = (Activity) screen.getScreen();
    // The creator is stored before the show request is posted, so it is already in the table when
    // the UI thread builds the dialog.
    holdingDialogs.put(dialogId, creator);
    if(App.i().DEBUG) {
      Log.d(TAG, "holdingDialogs size ="+holdingDialogs.size());
    }
		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				activity.showDialog(dialogId);
			}
		});
    return dialogId;
	} // showDialog

	public Dialog createDialog(int id, Activity activity)
	{
	  if(App.i().DEBUG) {
      Log.d(TAG, "Creating progress dialog " + id);
    }
    // Remembers the most recently built id; onDismissDialog(Activity) uses it and does not know
    // which dialog was actually dismissed.
    shownDialogId = id;
	  Dialog nDialog = null;
    Object dialog = holdingDialogs.get(id);
    // The table may hold a builder, a ready Dialog or a DialogCreator. Anything else, including an
    // id that has already been removed, gives null.
    if (dialog instanceof AlertDialog.Builder)
    {
      AlertDialog.Builder result = (AlertDialog.Builder) dialog;
      nDialog = result.create();
    }
    else if (dialog instanceof Dialog) {
      nDialog = (Dialog)dialog;  
    }
    else if (dialog instanceof DialogCreator) {
      DialogCreator result = (DialogCreator) dialog;
      nDialog = result.create(activity);
    }
    else
    {
      if(App.i().DEBUG) {
        Log.d(TAG, "Unknown dialog id: " + id);
      }
    }
    return nDialog;
	} //createDialog
  
  public void onDismissDialog(Activity activity)
  {
    try
    {
      // Only removes the last id that createDialog built. If two dialogs were built in a row, the
      // earlier one's entry stays.
      holdingDialogs.remove(shownDialogId);
    }
    catch (Exception e)
    {
      Log.e(TAG, "Dismissing progress dialog ", e);
    }
  }
  
  public void onDismissDialog(int dialogId)
  {
    holdingDialogs.remove(dialogId);
  }

	@Override
	public int showProgressDialog(Screen screen, CharSequence message) {

		return showProgressDialog(screen, message, null, null);
	}

	@Override
	public int showProgressDialog(Screen screen, CharSequence message, String cancelTitle, final Runnable cancelAction) {

		// Shares the same id counter as showDialog, so progress and normal dialog ids never
		// collide.
		final int dialogId = getNextDialogId();

		final ProgressDialogCreator dialogBuilderCreator = new ProgressDialogCreator();
		dialogBuilderCreator.setMessage(message);
		// The dialog is indeterminate and not cancelable, so it only closes through its negative
		// button or through dismissDialog. The one-argument overload passes null for both the
		// title and the action.
		dialogBuilderCreator.setIndeterminate(true);
		dialogBuilderCreator.setCancelable(false);
		dialogBuilderCreator.setNegativeButton(cancelTitle, cancelAction);

		holdingDialogs.put(dialogId, dialogBuilderCreator);

		final Activity activity = (Activity) screen.getScreen();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showDialog(dialogId);
			}
		});
		return dialogId;
	}

	@Override
	public void dismissDialog(Screen screen, final int dialogId) {
		if(App.i().DEBUG) {
      Log.d(TAG, "Dismissing dialog " + dialogId);
    }
		
		Object dialog = holdingDialogs.get(dialogId);
		// Ids that were never shown or were already dismissed are ignored.
		if (dialog != null) {
			final Activity activity = (Activity) screen.getScreen();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The dialog is dismissed and then removed from the activity, so the
						// activity builds it again the next time this id is shown, instead of
						// reusing it.
						activity.dismissDialog(dialogId);
						activity.removeDialog(dialogId);
						holdingDialogs.remove(dialogId);
					} catch (Exception e) {
						Log.e(TAG, "Dismissing progress dialog ", e);
					}
				}
			});
		}
	}

	@Override
	public void dismissSelectionDialog(int dialogId) {
		if(App.i().DEBUG) {
      Log.d(TAG, "Dismissing selection dialog " + dialogId);
    }

		// Only alerts recorded by PromptSelection can be found here; the entry is dropped whether
		// or not the alert was still showing.
		AlertDialog alert = pendingAlerts.get(dialogId);
		if (alert != null) {
			if (alert.isShowing()) {
				alert.dismiss();
			}
			pendingAlerts.remove(dialogId);
		}
	}

	/**
	 * Adapts a Runnable to both dialog button clicks and view clicks; a null action makes the
	 * clicks do nothing.
	 */
	public static class OnButtonListener implements DialogInterface.OnClickListener, View.OnClickListener
	{

		public OnButtonListener(Runnable action) {
			this.action = action;
		}

		public void onClick(DialogInterface dialog, int which) {
			if (action != null) {
				action.run();
			}
		}

		public void onClick(View v) {
			if (action != null) {
				action.run();
			}
		}

		private Runnable action;
	}

	@Override
	public void toForeground() {
	}

	@Override
	public void toBackground() {
	}

	@Override
	public void showMessage(Screen screen, String message) {
		// A null screen or activity drops the message silently; the toast is shown on the UI
		// thread for the short duration.
		if (screen != null) {
			Activity activity = (Activity) screen.getScreen();
			if (activity != null) {
				activity.runOnUiThread(new NotifyRunnable(activity, message, Toast.LENGTH_SHORT));
			}
		}
	}

	@Override
	public void loadBrowser(String address) {
	}

	private static class NotifyRunnable implements Runnable {
		private int time;

		public NotifyRunnable(Activity activity, String message, int time) {
			this.message = message;
			this.time = time;
			this.activity = activity;
		}

		@Override
		public void run() {
			Toast.makeText(activity, message, time).show();
		}

		private Activity activity;
		private String message;
	}

	public class PromptSelection implements Runnable {
		
		public PromptSelection(AlertDialog.Builder builder, int id) {
			this.builder = builder;
			this.dialogId = id;
		}

		@Override
		public void run() {
			if(App.i().DEBUG) {
        Log.d(TAG, "Showing progress dialog: " + dialogId);
      }
			// builder.show() builds and displays the alert, so this must run on the UI thread;
			// storing the result lets dismissSelectionDialog close it later by id.
			AlertDialog ad = builder.show();
			pendingAlerts.put(dialogId, ad);
		}

		AlertDialog.Builder builder;
		int dialogId;
	}

	
	private Screen currentScreen;
	
	private Hashtable<Integer, Object> holdingDialogs = new Hashtable<Integer, Object>();

	private Hashtable<Integer, AlertDialog> pendingAlerts = new Hashtable<Integer, AlertDialog>();
	
	/**
	 * Starts at 0, which is also the first id the counter hands out.
	 */
	private int shownDialogId = 0;
	private static final String TAG = "AndroidDisplayManager";

}
