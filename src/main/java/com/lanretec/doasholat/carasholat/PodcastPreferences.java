/*
 * Reads the player type from the app's private preferences, falling back to STREAM when none is
 * stored.
 */
package com.lanretec.doasholat.carasholat;

import android.content.Context;

/**
 * The user's player preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.lanretec.doasholat.carasholat.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
