// Stand-in for Google Play Games (com.google.android.gms.games.Games; the service is not reachable
// here). The client is the signed-in Google account; its unlocked achievements and best
// leaderboard scores are kept in the app's preferences for that account.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class Games {
    public static class Client {
        final String account;
        final SharedPreferences store;

        public Client(Context context, String account) {
            this.account = account;
            store = context.getSharedPreferences("games_" + account, Context.MODE_PRIVATE);
        }
    }

    public static class Player {
        private final String name;

        Player(String name) {
            this.name = name;
        }

        public String getDisplayName() {
            return name;
        }
    }

    public static String getCurrentAccountName(Client client) {
        return client.account;
    }

    /**
     * Both the name and the id here are the account name, unlike the player name and id that Play
     * Games gives.
     */
    public static final class Players {
        public static Player getCurrentPlayer(Client client) {
            return new Player(client.account);
        }

        public static String getCurrentPlayerId(Client client) {
            return client.account;
        }
    }

    public static final class Achievements {
        public static Intent getAchievementsIntent(Client client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void unlock(Client client, String id) {
            client.store.edit().putBoolean("achievement_" + id, true).commit();
        }
    }

    public static final class Leaderboards {
        public static Intent getAllLeaderboardsIntent(Client client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public static void submitScore(Client client, String leaderboardId, long score) {
            String key = "leaderboard_" + leaderboardId;
            // Only a higher score is kept, while Play Games lets a leaderboard rank lower scores
            // as better.
            if (score > client.store.getLong(key, Long.MIN_VALUE)) {
                client.store.edit().putLong(key, score).commit();
            }
        }
    }
}
