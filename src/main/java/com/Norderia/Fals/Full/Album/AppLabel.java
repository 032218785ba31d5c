package com.Norderia.Fals.Full.Album;

import android.content.Context;

/**
 * The title the share text falls back on when no track is known: the application's label.
 */
final class AppLabel {
    static int getTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
