/*
 * Answers FreeCell default values for boolean, long and string settings by key; any key not
 * matched in a when branch falls through to the GameDefaultPreferences default.
 */
package ru.belnotra.atlas.android.configuration.defaults

class FreeCellDefaultPreferences : GameDefaultPreferences() {
    override fun defaultBool(key: String): Boolean {
        return when (key) {
            "configKeyIlluminationMoves" -> false
            "keySendSeedFreeCell10" -> true
            else -> super.defaultBool(key)
        }
    }

    override fun defaultLong(key: String): Long {
        return when (key) {
            "keyAdICountNewGameFreeCell" -> 3
            "keyAdICountGameOverFreeCell" -> 1
            else -> super.defaultLong(key)
        }
    }

    override fun defaultString(key: String): String {
        // Placement entries return key names, not values: each names a counter that defaultLong
        // above resolves, to 3 or 1.
        return when (key) {
            "keyDeckDifficulty" -> "4"
            "keyPlacementInterstitialNewGame" -> "keyAdICountNewGameFreeCell"
            "keyPlacementInterstitialGameOver" -> "keyAdICountGameOverFreeCell"
            else -> super.defaultString(key)
        }
    }
}
