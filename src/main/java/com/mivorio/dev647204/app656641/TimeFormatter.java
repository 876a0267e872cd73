package com.mivorio.dev647204.app656641;

import java.util.Locale;

/**
 * Formats a play position in milliseconds as m:ss, or h:mm:ss past an hour.
 */
public class TimeFormatter {

    public static String format(int milliseconds) {
        final int seconds = milliseconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
