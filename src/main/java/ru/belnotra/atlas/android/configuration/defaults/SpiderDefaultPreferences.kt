/*
 * Answers Spider default values for boolean, long and string settings by key, handing every key it
 * does not list to GameDefaultPreferences.
 */
package ru.belnotra.atlas.android.configuration.defaults

class SpiderDefaultPreferences : GameDefaultPreferences() {
    override fun defaultBool(key: String): Boolean {
        return when (key) {
            "unrestrictedDeal" -> false
            "keySendSeedSpider00" -> true
            "keySendSeedSpider10" -> true
            "keySendSeedSpider20" -> true
            else -> super.defaultBool(key)
        }
    }

    override fun defaultLong(key: String): Long {
        // These counts are looked up under the same key names that defaultString returns for the
        // two placement keys.
        return when (key) {
            "keyAdICountNewGameSpider" -> 3
            "keyAdICountGameOverSpider" -> 1
            else -> super.defaultLong(key)
        }
    }

    override fun defaultString(key: String): String {
        // The two difficulty keys are separate entries here, with different defaults.
        return when (key) {
            "keyDeckDifficulty" -> "6"
            "configKeyDifficulty" -> "0"
            "keyPlacementInterstitialNewGame" -> "keyAdICountNewGameSpider"
            "keyPlacementInterstitialGameOver" -> "keyAdICountGameOverSpider"
            else -> super.defaultString(key)
        }
    }
}
