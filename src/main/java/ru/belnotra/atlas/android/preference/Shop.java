/*
 * Decides which avatar content is locked and sells it for in-game credits. Prices come from the
 * content_price_0 array, parsed once into a static map shared by all instances. Content that is
 * priced at zero or missing from that map counts as owned; anything else is owned only if the
 * configuration records it. showPaidDialog shows the player's credits and the price. When the
 * credits suffice, it offers a button that deducts the price, records the purchase, unlocks the
 * item and asks the settings fragment to invalidate.
 */
package ru.belnotra.atlas.android.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import java.util.HashMap;
import java.util.Map;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.util.Utilites;

public final class Shop {
	
	/**
	 * Maps content id to price; getPrice fills it on first use, and it is then kept for the life
	 * of the process.
	 */
	private static Map<String, Integer> sPrice;
	private IActivityController mGameScreenController;
	private Configuration mConfiguration;
	private Context mCtx;
	/**
	 * Set only by the fragment constructor; showPaidDialog calls invalidate on it to redraw after
	 * unlocking.
	 */
	private PreferenceBaseFragment mSettingsFragment;
	
	public Shop (PreferenceBaseFragment settingsFragment, IActivityController gameScreenControlle) {
		this(settingsFragment.getActivity(), gameScreenControlle);
		
		mSettingsFragment = settingsFragment;
	}
	
	public Shop(Context ctx, IActivityController gameScreenControlle) {
		mCtx = ctx;
		mGameScreenController = gameScreenControlle;
		mConfiguration = mGameScreenController.getController().getConfiguration();
	}
	
	public Map<String, Integer> getPrice() {
		if (sPrice == null) {
			sPrice = parsePrice();
		}
		
		return sPrice;
	}
	
	public boolean acquired (String contentId) {
		Integer price = getPrice().get(contentId);
		
		// For example, a price of 0 or an unknown id returns true without asking the
		// configuration.
		if (price == null || price == 0) {
			return true;
		}
		
		return mConfiguration.getAcquiredContent(contentId);
	}
	
	public void showPaidDialog(Activity activity, final ListMenuItem item) {
		final Resources res = activity.getResources();
		
		final Content content = (Content) item.getTag();
		// Reads sPrice directly, so getPrice must have run first, as acquired does for each item
		// in ProfilesSettingsFragment.
		final Integer value = sPrice.get(content.contentId);
		
		final int credits = mConfiguration.getCredits();
		// An id with no price is simply unlocked and redrawn without any dialog.
		if (value == null) {
			item.lock = false;
			mSettingsFragment.invalidate();
			
		} else {
			final int price = value;
			
			final SpannableStringBuilder buf = new SpannableStringBuilder();
			
			String q1 = res.getQuantityString(R.plurals.credits, credits, credits);
			String q2 = res.getQuantityString(R.plurals.credits, price, price);
			
			CharSequence text;
			// With 10 credits and a price of 5 the affordable text is used; with 3 credits the
			// inaccessible one is used.
			if (credits >= price) {
				text = res.getString(R.string.shop_dialog_accessibly_item, q1, q2);
			} else {
				text = res.getString(R.string.shop_dialog_inaccessible_item, q1, q2);
			}
			
			buf.append(text);
			
			buf.append("\n"
					+ "\n");
			
			GameCustom gameCustom = mGameScreenController.getGameCustom();
			int bonus = gameCustom.getAchievementScoreTimeGameNet();
			String sBonus = res.getQuantityString(R.plurals.credits, bonus, bonus);
			
			// The note carries the game name and the bonus from GameCustom, and it is drawn at 0.8
			// of the normal text size.
			SpannableString note = new SpannableString(res.getString(R.string.shop_dialog_note, gameCustom.getGameName(), sBonus));
			int len = note.length();
			note.setSpan(new RelativeSizeSpan(0.8f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			buf.append(note);
			
			final DialogInterface.OnClickListener yesActoin = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deducts by adding the negated price, so a price of 5 becomes addCredits(-5),
					// then marks the content owned so that acquired returns true afterwards.
					mConfiguration.addCredits(price * -1);
					mConfiguration.setAcquiredContent(content.contentId, true);
					
					item.lock = false;
					mSettingsFragment.invalidate();
				}
				
			};

			DialogFragment dialogFragment;
			// Only an affordable item gets Open and Cancel buttons; otherwise the dialog just
			// shows the message.
			if (credits >= price) {
				dialogFragment = new DialogFragment() {
					
					   @Override
					   public Dialog onCreateDialog(Bundle savedInstanceState) {
					      Dialog dialog = new AlertDialog.Builder(getActivity())
					    	.setMessage(buf)
							.setPositiveButton(R.string.dialog_open, yesActoin)
							.setNegativeButton(R.string.dialog_cancel, null)
							.create();
					      
					      return dialog;
					   }
					};
					
			} else {
				dialogFragment = new DialogFragment() {
					   @Override
					   public Dialog onCreateDialog(Bundle savedInstanceState) {
					      Dialog dialog = new AlertDialog.Builder(getActivity())
					    	.setMessage(buf)
							.create();
					      
					      return dialog;
					   }
					};
				
			}
			
			FragmentManager fm = activity.getFragmentManager();
			dialogFragment.show(fm, "dialogPaid");

		}
		
	}
	
	private Map<String, Integer> parsePrice() {
		String[] strings = mCtx.getResources().getStringArray(R.array.content_price_0);

		HashMap<String, Integer> price = new HashMap<>();
		for (String s : strings) {
			String[] data = Utilites.split(s, ";");
			// Each entry is an id and a price separated by ';', so "a;5" maps a to 5; a price that
			// is not a number throws NumberFormatException.
			price.put(data[0], Integer.parseInt(data[1]));
		}
		
		return price;
	}
	
	public static class Content {
		
		public String contentId;
		
		public Content (String contentId) {
			this.contentId = contentId;
		}
		
	}

}
