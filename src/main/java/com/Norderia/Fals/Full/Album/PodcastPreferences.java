/*
 * Reports the player type; every call returns STREAM, whatever the context.
 */
package com.Norderia.Fals.Full.Album;

import android.content.Context;

public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
