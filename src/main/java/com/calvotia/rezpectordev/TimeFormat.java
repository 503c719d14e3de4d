/*
 * Truncates to whole seconds and pads the seconds to two digits: 75500 ms gives 1:15, and 3661000
 * ms gives 61:01.
 */
package com.calvotia.rezpectordev;

/**
 * Formats a playback time in milliseconds as m:ss, the form of the screens' "0:00". Minutes are not
 * wrapped into hours.
 */
public class TimeFormat
{
    public static String format(int millis)
    {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + ((seconds < 10) ? ":0" : ":") + seconds;
    }
}
