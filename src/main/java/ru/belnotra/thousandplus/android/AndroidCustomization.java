/*
 * Android implementation of the shared Customization singleton: it reads the ads flag from
 * resources, reads the version from the package manager, and builds per-game customization objects
 * on demand. initCustomization must run before the instance is used. It creates the instance only
 * once, so a context passed on later calls is ignored. Each built game object is handed to
 * putGameCustom so the base class can return it on the next call.
 */
package ru.belnotra.thousandplus.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.thousandplus.client.customization.DurakCustom;
import ru.belnotra.thousandplus.client.customization.FreeCellCustom;
import ru.belnotra.thousandplus.client.customization.NineCustom;
import ru.belnotra.thousandplus.client.customization.SolitaireCustom;
import ru.belnotra.thousandplus.client.customization.SpiderCustom;
import ru.belnotra.thousandplus.client.customization.ThousandCustom;

public class AndroidCustomization extends Customization {
	public static final String APPLICATION_NAME = "Thousand+";
	
	private static final String TAG = "AndroidCustomization";
	private Context context;
	protected Resources res;

	protected final String SUPPORT_EMAIL_ADDRESS = "support@cardgames-studio.example";


	private AndroidCustomization(Context context) {
		this.context = context;
		this.res = context.getResources();
	}
	
	public static AndroidCustomization initCustomization(Context context) {
		if (getInstance() == null) {
			Customization.setInstance(new AndroidCustomization(context));
		}
		
		return (AndroidCustomization) Customization.getInstance();
	}
	
	@Override
	public boolean isSupportAds() {
		return res.getBoolean(R.bool.support_ad);
	}
	
	@Override
	public int getVersion() {
		int versionCode = 1;
		
		try {
			// If the package lookup fails, the error is logged and the default 1 is returned.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 256);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return versionCode;
	}

	@Override
	public String getVersionName() {
		String versionCode = "1";
		
		try {
			// Same lookup as getVersion, falling back to the name "1" on failure.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 256);
			versionCode = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		
		return versionCode;
	}
	
	@Override
	public GameCustom getGameCustom(int gameId) {
		GameCustom result = super.getGameCustom(gameId);
		
		if (result == null) {
			// Ids 0 to 5 map to the six game types; any other id leaves result null, and that null
			// is still passed to putGameCustom.
			switch (gameId) { 
				case 0: result = new NineCustom(context, this);
					break;
				case 1: result = new ThousandCustom(context, this);
					break;
				case 2: result = new SolitaireCustom(context, this);
					break;
				case 3: result = new DurakCustom(context, this);
					break;
				case 4: result = new SpiderCustom(context, this);
					break;
				case 5: result = new FreeCellCustom(context, this);
					break;
			}
			
			super.putGameCustom(gameId, result);
		}
		
		return result;
	}

}
