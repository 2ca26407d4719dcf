/*
 * Answers Pyramid default values for boolean, long and string settings by key, deferring every
 * unmatched key to GameDefaultPreferences.
 */
package ru.belnotra.atlas.android.configuration.defaults

class PyramidDefaultPreferences : GameDefaultPreferences() {
    override fun defaultBool(key: String): Boolean {
        // Comma-separated keys share one branch, so both seed keys default to true.
        return when (key) {
            "config_key_timed" -> false
            "keySendSeedPyramid00", "keySendSeedPyramid10" -> true
            else -> super.defaultBool(key)
        }
    }

    override fun defaultLong(key: String): Long {
        return when (key) {
            "keyAdICountNewGamePyramid" -> 3
            "keyAdICountGameOverPyramid" -> 1
            else -> super.defaultLong(key)
        }
    }

    override fun defaultString(key: String): String {
        // Both difficulty keys default to "1"; the placement keys return the names of the counters
        // that defaultLong defines.
        return when (key) {
            "keyDeckDifficulty", "configKeyDifficulty" -> "1"
            "keyPlacementInterstitialNewGame" -> "keyAdICountNewGamePyramid"
            "keyPlacementInterstitialGameOver" -> "keyAdICountGameOverPyramid"
            else -> super.defaultString(key)
        }
    }
}
