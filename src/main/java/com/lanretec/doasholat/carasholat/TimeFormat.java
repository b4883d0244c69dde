package com.lanretec.doasholat.carasholat;

import java.util.Locale;

/**
 * Playback times as the player shows them.
 */
public final class TimeFormat
{
    private TimeFormat() {
    }

    // milliseconds as "m:ss"
    public static String format(int millis) {
        return String.format(Locale.US, "%d:%02d", millis / 60000, (millis / 1000) % 60);
    }
}
