/*
 * Collects stateless static helpers for activity controllers. It inflates a help view from an HTML
 * raw resource and toggles the full-screen window flag. It maps a numeric screen id to one of the
 * game activities and starts it, and shows toasts posted to the UI thread. It builds short styled
 * card labels from a packed card int through UCard, using an outline Unicode symbol for the suit.
 * It also produces plain debug strings for menu ids and game settings. The methods share no state
 * except the log tag, so they can be called in any order.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.durak.DurakActivity;
import ru.belnotra.atlas.android.activities.freecell.FreeCellActivity;
import ru.belnotra.atlas.android.activities.kozel.KozelActivity;
import ru.belnotra.atlas.android.activities.nine.NineActivity;
import ru.belnotra.atlas.android.activities.pyramid.PyramidActivity;
import ru.belnotra.atlas.android.activities.solitaire.SolitaireActivity;
import ru.belnotra.atlas.android.activities.spider.SpiderActivity;
import ru.belnotra.atlas.android.activities.thousand.ThousandActivity;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivityController;

/**
 * Static helpers for activities: screen switching, messages and text formatting.
 */
public class ActivityControllerTools {
	private static final String TAG = "ActivityControllerTools";
	/**
	 * Reads the raw resource as UTF-8 text, renders it with Html.fromHtml into the help_text
	 * TextView of a newly inflated help layout, and returns that layout's root. If reading fails,
	 * a short "File not found" HTML page is rendered instead, so the caller still gets a view.
	 */
	public static View createViewFromHtml(Context context, int rawResourceId) {
		String s;
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(rawResourceId);
			int size = in.available();

			// Read the entire resource into a local byte buffer.
			byte[] buffer = new byte[size];
			in.read(buffer);
			s = new String(buffer, "utf-8");
		} catch (IOException e) {
			Log.e(TAG, "showHelpScreen open raw resourse error ", e);
			s = "<html><body>File not found</body></html>";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "showHelpScreen close raw resourse error ", e);
				}
			}
		}

		// Inflated with a null parent, so the root carries no layout params from a container until
		// the caller attaches it.
		View helpCont = LayoutInflater.from(context).inflate(R.layout.help, null);
		TextView helpText = (TextView) helpCont.findViewById(R.id.help_text);
		helpText.setText(Html.fromHtml(s));
		return helpCont;
	}

	/**
	 * The mask passed to setFlags limits the change to FLAG_FULLSCREEN, so the window's other
	 * flags stay as they are.
	 */
	public static void setFullScreen(Activity activity, boolean fullScreen) {
		Window wind = activity.getWindow();
		if (fullScreen)
			wind.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			wind.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}


	/**
	 * Shows screen by its id
	 * 
	 * @param screenId
	 *            numeric id of the game screen to start
	 * @throws Exception
	 */
	public static void showScreen(IActivityController controller, int screenId) throws Exception {
		Intent intent = null;
		Activity activity = controller.getActivity();
		// Each known screen id maps to one game activity class. An unknown id is only logged and
		// leaves intent null, so nothing is started and no exception is thrown.
		switch (screenId) {
			case AndroidController.SOLITAIRE_GAME_PAGER_SCREEN_ID:
				intent = new Intent(activity, SolitaireActivity.class);
				break;
			case AndroidController.SPIDER_GAME_PAGER_SCREEN_ID:
				intent = new Intent(activity, SpiderActivity.class);
				break;
			case AndroidController.FREECELL_GAME_PAGER_SCREEN_ID:
				intent = new Intent(activity, FreeCellActivity.class);
				break;
			case AndroidController.NINE_SCREEN_ID:
				intent = new Intent(activity, NineActivity.class);
				break;
			case AndroidController.THOUSAND_GAME_PAGER_SCREEN_ID:
				intent = new Intent(activity, ThousandActivity.class);
				break;
			case AndroidController.DURAK_GAME_PAGER_SCREEN_ID:
				intent = new Intent(activity, DurakActivity.class);
				break;
			case AndroidController.PYRAMID_GAME_PAGER_SCREEN_ID:
				intent = new Intent(activity, PyramidActivity.class);
				break;
			case AndroidController.KOZEL_GAME_SCREEN_ID:
				intent = new Intent(activity, KozelActivity.class);
				break;
			default:
				Log.e(TAG, "Cannot show unknown screen: " + screenId);
				break;
		}

		if (intent != null) {
			activity.startActivity(intent);
		}

	}

	/**
	 * Shows simple message on game screen
	 * 
	 * @param gsc
	 *            game screen controller for which message will be shown
	 * @param message
	 *            message to display
	 * @param color
	 *            text color, or null for the default one
	 * @param time
	 *            time to display message
	 */
	public static void showMessage(IActivityController gsc, final CharSequence message, final Integer color, final int time) {
		// A null controller, or a controller without an activity yet, makes the call a silent
		// no-op.
		if (gsc == null) return;
		Activity activity = gsc.getActivity();
		if (activity == null) {
			// we are not ready to display here yet
			return;
		}
		final Activity a = activity;
		// The local runnable holds the text and duration so the toast is built and shown on the UI
		// thread, whatever thread called showMessage.
		class NotifyRunnable implements Runnable {
			private Activity activity;
			private CharSequence text;
			private int time;

			public NotifyRunnable(Activity activity, final CharSequence message, int time, Integer color) {
				this.time = time;
				this.activity = activity;
				// With a color, the whole message is covered by a ForegroundColorSpan from 0 to
				// its length; for example, a 5-character message gets a span over 0..5. Without a
				// color, the message is passed through unchanged.
				if (color != null) {
					SpannableString spantext =  new SpannableString(message);
					spantext.setSpan(new ForegroundColorSpan(color), 0, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					text = spantext;
				}
				else {
					text = message;
				}
			}

			@Override
			public void run() {
				// time goes straight to Toast.makeText as the duration, so the 0 used by the
				// shorter overloads means Toast.LENGTH_SHORT.
				Toast.makeText(activity, text, time).show();
			}
		}
		a.runOnUiThread(new NotifyRunnable(activity, message, time, color));

	}


	/**
	 * These overloads fill in the defaults: duration 0 and/or no color.
	 */
	public static void showMessage(IActivityController gsc, final CharSequence message, final Integer color) {
		showMessage(gsc, message, color, 0);
	}

	public static void showMessage(IActivityController gsc, final CharSequence message) {
		showMessage(gsc, message, null, 0);
	}

	public static void showMessage(IActivityController gsc, final CharSequence message, final int time) {
		showMessage(gsc, message, null, time);
	}

	/**
	 * Returns the localized on or off label for a boolean setting.
	 */
	public static String getOnOffString(Context context, boolean onOff) {
		return onOff ? context.getString(R.string.settings_up_on): context.getString(R.string.settings_up_off);
	}

	/**
	 * Builds rank then suit, then makes the whole label bold and 1.2 times larger. For example,
	 * value 9 with suit 2 gives "10" followed by the hearts symbol.
	 */
	public static CharSequence getCardDisplayNameShort(Context context, int card) {
		int value = UCard.getValue(card);
		int suit = UCard.getSuit(card);

	    SpannableStringBuilder buf = new SpannableStringBuilder();
	    buf.append(getCardTypeNameShort(context, value));
	    buf.append(getCardSuitNameShort(context, suit));
	    int len = buf.length();
	    buf.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    buf.setSpan(new RelativeSizeSpan(1.2f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    return buf;
	}

	/**
	 * Suit indices 0..3 map to outline suit symbols. Any other index yields an empty string, so
	 * the label then holds the rank alone.
	 */
	static String getCardSuitNameShort(Context ctx, int suit) {
		switch (suit) {
		case 0: // clubs
			return "\u2667";
		case 1: // diamonds
			return "\u2662";
		case 2: // hearts
			return "\u2661";
		case 3: // spades
			return "\u2664";
		}
		return "";
	}


	/**
	 * Values are zero-based. 0 is the ace, and 10..12 are jack, queen and king, all read from
	 * string resources. Every other value is printed as value + 1, so 1 gives "2" and 9 gives
	 * "10".
	 */
	public static String getCardTypeNameShort(Context ctx, int value) {
		switch (value) {
		case 0: // ace
			return ctx.getString(R.string.card_type_ace_short);
		case 10: // jack
			return ctx.getString(R.string.card_type_jack_short);
		case 11: // queen
			return ctx.getString(R.string.card_type_queen_short);
		case 12: // king
			return ctx.getString(R.string.card_type_king_short);
		default:
			return String.valueOf(value + 1);
		}
	}

	/**
	 * Maps a menu id to a readable name for logging. The next, undo, redo and menu ids yield null,
	 * and an unknown id falls back to its decimal text. All case labels must be distinct
	 * compile-time constants, or the switch does not compile.
	 */
	public static String menuIdToString(int id) {
		String str;
		switch (id) {
		case GameScreenController.MENU_NEW_GAME_ID:
			str = "MENU_NEW_GAME";
			break;
		case GameScreenController.MENU_RESTART_ID:
			str = "MENU_RESTART";
			break;
		case GameScreenController.MENU_SETTINGS_ID:
			str = "MENU_SETTINGS";
			break;
		case GameScreenController.MENU_STATS_ID:
			str = "MENU_STATS";
			break;
		case GameScreenController.MENU_HELP_ID:
			str = "MENU_HELP";
			break;
		case GameScreenController.MENU_NEXT_ID:
			str = null;
			break;
		case GameScreenController.MENU_UNDO_ID:
			str = null;
			break;
		case GameScreenController.MENU_REDO_ID:
			str = null;
			break;
		case GameScreenController.MENU_MENU_ID:
			str = null;
			break;
		case GameScreenController.MENU_CREDITS_ID:
			str = "MENU_CREDITS";
			break;
		case GameScreenController.MENU_LEADERBOARDS_ID:
			str = "MENU_LEADERBOARDS";
			break;
		case GameScreenController.MENU_ACHIEVEMENTS_ID:
			str = "MENU_ACHIEVEMENTS";
			break;
		case GameScreenController.MENU_MULTIPLAYER_ID:
			str = "MENU_MULTIPLAYER";
			break;
		case GameScreenController.MENU_WINNING_GAME_ID:
			str = "MENU_WINNING_GAME";
			break;
		case GameScreenController.MENU_COMMUNITY_ID:
			str = "MENU_COMMUNITY";
			break;
		case GameScreenController.MENU_BETA_TESTERS_ID:
			str = "MENU_BETA_TESTERS";
			break;
		case AndroidActivityController.MENU_SOLITAIRE_ID:
			str = "MENU_SOLITAIRE";
			break;
		case AndroidActivityController.MENU_SPIDER_ID:
			str = "MENU_SPIDER";
			break;
		case AndroidActivityController.MENU_FREECELL_ID:
			str = "MENU_FREECELL";
			break;
		case AndroidActivityController.MENU_NINE_ID:
			str = "MENU_NINE";
			break;
		case AndroidActivityController.MENU_THOUSAND_ID:
			str = "MENU_THOUSAND";
			break;
		case AndroidActivityController.MENU_DURAK_ID:
			str = "MENU_DURAK";
			break;
		case AndroidActivityController.MENU_PYRAMID_ID:
			str = "MENU_PYRAMID";
			break;
		case AndroidActivityController.MENU_KOZEL_ID:
			str = "MENU_KOZEL";
			break;
		case GameScreenController.MENU_BLANK_ID:
			str = "MENU_BLANK";
			break;
		default:
			str = String.valueOf(id);
			break;
		}
		return str;
	}

	/**
	 * Builds a compact key from the game id, for example GID3.
	 */
	public static String gameInfoToString(int gId) {
		return "GID" + gId;
	}

	/**
	 * Appends each setting after a fixed prefix. For example, gId 3, diffLev 1, animMove 2,
	 * animDeal 0 and moveByClickOnly true give GID3_DL1_AM2_AD0_MCO1.
	 */
	public static String gameInfoToString(int gId, int diffLev, int animMove, int animDeal, boolean moveByClickOnly) {
		StringBuilder buf = new StringBuilder(gameInfoToString(gId));
		buf.append("_DL").append(diffLev);
		buf.append("_AM").append(animMove);
		buf.append("_AD").append(animDeal);
		buf.append("_MCO").append(moveByClickOnly ? 1 : 0);
		return buf.toString();
	}

	/**
	 * The spans are set on a separate SpannableString before appending, so only s becomes bold and
	 * 1.3 times larger, not the text already in buf.
	 */
	public static void formatScreenInfoValue(SpannableStringBuilder buf, String s) {
		SpannableString ss = new SpannableString(s);
		int len = ss.length();
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(1.3f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		buf.append(ss);
	}

	/**
	 * Bolds only the first occurrence of score in message. For example, "Score: 120" with "120"
	 * finds index 7 and bolds 7..10. If score is absent, the text is returned with no span.
	 */
	public static SpannableString formatToBold(String message, String score) {
		SpannableString spanText = new SpannableString(message);
		int begIndex = message.indexOf(score);
		if (begIndex > -1) {
			int endIndex = begIndex + score.length();

			spanText.setSpan(new StyleSpan(Typeface.BOLD), begIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return spanText;
	}
}
