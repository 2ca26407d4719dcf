/* Stand-in for the Play Games activity result codes the code compares against. */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_LEFT_ROOM = 10005;
}
