/*
 * Stand-in for the Play Games entry points. There is no server: the signed-in player is one local
 * stand-in player, achievements and leaderboard scores are kept for the running process, and the
 * UI intents are plain intents that no activity answers.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "players";

    public static final PlayersApi Players = new PlayersApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final Snapshots Snapshots = new Snapshots();
    public static final Invitations Invitations = new Invitations();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    public static final class PlayersApi {
        private static final Player LOCAL = new Player("local_player", "Player");

        /**
         * Ignores the client; Play Games returns the signed-in player, not one fixed player.
         */
        public Player getCurrentPlayer(GoogleApiClient client) {
            return LOCAL;
        }

        public String getCurrentPlayerId(GoogleApiClient client) {
            return LOCAL.getPlayerId();
        }
    }

    public static final class AchievementsApi {
        private final Map<String, Integer> mSteps = new HashMap<>();
        private final Set<String> mUnlocked = new HashSet<>();

        /**
         * Empty intent that opens nothing, unlike Play Games' achievements screen.
         */
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent();
        }

        /**
         * Only sums steps in memory; no total triggers an unlock, unlike Play Games.
         */
        public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
            Integer steps = mSteps.get(id);
            mSteps.put(id, (steps == null ? 0 : steps) + numSteps);
        }

        public synchronized void unlock(GoogleApiClient client, String id) {
            mUnlocked.add(id);
        }
    }

    public static final class LeaderboardsApi {
        private final Map<String, Long> mScores = new HashMap<>();

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent();
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent();
        }

        public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            mScores.put(leaderboardId, score);
        }
    }
}
