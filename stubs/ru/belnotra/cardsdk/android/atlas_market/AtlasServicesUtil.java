/*
 * Stand-in for the client of the Atlas market app (decks and backgrounds sold from a separate
 * app). The market is never installed: the availability check answers "missing", nothing is
 * sold, and designs come from the app's own resources and package (design 0).
 */
package ru.belnotra.cardsdk.android.atlas_market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

public class AtlasServicesUtil {
    /** Availability code: the market app is not installed (0 would mean available). */
    private static final int SERVICE_MISSING = 1;

    /** Resources to look designs up in, and the package they belong to. */
    public static class CurrentResources {
        public final Resources res;
        public final String packageName;

        CurrentResources(Resources res, String packageName) {
            this.res = res;
            this.packageName = packageName;
        }
    }

    public static void init(Context context) {}

    public static int isAtlasServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Atlas market is not installed.")
                .setNeutralButton(android.R.string.ok, null).create();
    }

    public static Intent getSelectDeckIntent(int credits, int designDeck, Bundle acquiredContents) {
        return new Intent();
    }

    public static Intent getSelectBackgroundIntent(int credits, int bgGame, Bundle acquiredContents) {
        return new Intent();
    }

    public static CurrentResources getCurrentResources(Context context, int design) {
        return new CurrentResources(context.getResources(), context.getPackageName());
    }
}
