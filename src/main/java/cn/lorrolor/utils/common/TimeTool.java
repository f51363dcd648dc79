/*
 * Formats a duration in seconds as a clock string, with the hours field shown only when it is
 * nonzero.
 */
package cn.lorrolor.utils.common;

import java.util.Locale;

/**
 * 时长显示。
 */
public class TimeTool {

    /**
     * @return "mm:ss", or "HH:mm:ss" from one hour on
     */
    public static String getTimeStrBySecond(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Negative input shows as "00:00". Example: 3725 gives 1 hour, 2 minutes and 5 seconds, so
        // "01:02:05"; 125 gives "02:05".
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
