/*
 * Supplies the app's customization: feature switches and URLs from resources, version data from
 * the package manager, and per-game customization objects created on first request and cached in
 * the base class. initCustomization installs a single instance, which the base class getInstance
 * then returns.
 */
package ru.belnotra.atlas.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import ru.belnotra.atlas.client.customization.DurakCustom;
import ru.belnotra.atlas.client.customization.FreeCellCustom;
import ru.belnotra.atlas.client.customization.KozelCustom;
import ru.belnotra.atlas.client.customization.NineCustom;
import ru.belnotra.atlas.client.customization.PyramidCustom;
import ru.belnotra.atlas.client.customization.SolitaireCustom;
import ru.belnotra.atlas.client.customization.SpiderCustom;
import ru.belnotra.atlas.client.customization.ThousandCustom;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;

public class AndroidCustomization extends Customization {
	private static final String TAG = "AndroidCustomization";
	protected Resources res;

	private Context context;
	
	public static final int START_OFFSET_DIALING = 80;
	public static final int START_OFFSET_MOVE = 80;
	
	private AndroidCustomization(Context context) {
		this.context = context;
		res = context.getResources();
	}
	
	public static AndroidCustomization initCustomization(Context context) {
		// Creates and registers an instance only when none is set, so the context from the first
		// call is the one kept.
		if (getInstance() == null) setInstance(new AndroidCustomization(context));
		return (AndroidCustomization) getInstance();
	}
	
	@Override
	public boolean isSupportAds() {
		return res.getBoolean(R.bool.support_ad);
	}
	
	@Override
	public int getVersion() {
		// Stays 1 when the package lookup fails; the error is logged instead of thrown.
		int version = 1;
        try {
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_GIDS);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
		
        return version ;
	}
	
	@Override
	public String getVersionName() {
		// Same fallback as getVersion, with "1" as the name string.
		String version = "1";
        try {
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_GIDS);
        	version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	Log.e(TAG, e.getMessage());
        }
        
        return version;
	}
	
	@Override
	public GameCustom getGameCustom(int id) {
		// On a miss, ids 0 to 7 map to the same games as the configuration does; for an unknown
		// id, null is stored and returned.
		GameCustom custom = super.getGameCustom(id);
		
		if(custom == null) {
			switch (id) {
			case 0:
				custom = new NineCustom(context, this);
				break;
			case 1:
				custom = new ThousandCustom(context, this);
				break;
			case 2:
				custom = new SolitaireCustom(context, this);
				break;
			case 3:
				custom = new DurakCustom(context, this);
				break;
			case 4:
				custom = new SpiderCustom(context, this);
				break;
			case 5:
				custom = new FreeCellCustom(context, this);
				break;
			case 6:
                custom = new PyramidCustom(context, this);
				break;
            case 7:
                custom = new KozelCustom(context, this);
                break;
			default:
				break;
			}
			super.putGameCustom(id, custom);
		}
		
		return custom;
	}

	@Override
	public String getUrlLastVersion() {
		return res.getString(R.string.url_last_version);
	}

	@Override
	public int isSupportGooglePlayServices() {
		// Returns -1 when the resource switch turns Play services off; otherwise returns the
		// GoogleApiAvailability status code, where ConnectionResult.SUCCESS (0) means the services
		// are usable.
		if(!res.getBoolean(R.bool.support_google_play_services)) return -1;
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		return googleApiAvailability.isGooglePlayServicesAvailable(context);
	}
}
