/*
 * Answers Solitaire default values for boolean, long and string settings; each method matches the
 * key in a when expression and passes unmatched keys to the GameDefaultPreferences version.
 */
package ru.belnotra.atlas.android.configuration.defaults

class SolitaireDefaultPreferences : GameDefaultPreferences() {
    override fun defaultBool(key: String): Boolean {
        // Four seed keys default to true here; any other seed key gets the superclass default.
        return when (key) {
            "config_key_timed" -> false
            "config_key_savescore" -> false
            "keySendSeedSolitaire11" -> true
            "keySendSeedSolitaire13" -> true
            "keySendSeedSolitaire21" -> true
            "keySendSeedSolitaire23" -> true
            else -> super.defaultBool(key)
        }
    }

    override fun defaultLong(key: String): Long {
        return when (key) {
            "keyAdICountGameOverSolitaire" -> 1
            "keyAdICountNewGameSolitaire" -> 3
            else -> super.defaultLong(key)
        }
    }

    override fun defaultString(key: String): String {
        // Placement keys resolve to counter key names, which defaultLong above maps to 3 and 1.
        return when (key) {
            "keyDeckDifficulty" -> "6"
            "config_key_draw" -> "1"
            "keyPlacementInterstitialNewGame" -> "keyAdICountNewGameSolitaire"
            "keyPlacementInterstitialGameOver" -> "keyAdICountGameOverSolitaire"
            "configKeyDifficulty" -> "1"
            else -> super.defaultString(key)
        }
    }
}
