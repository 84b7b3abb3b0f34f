// Stand-in for mobile-ffmpeg's Config: holds the one statistics callback FFmpeg reports to.
package com.arthenica.mobileffmpeg;

public class Config {

    static volatile StatisticsCallback statisticsCallback;

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }
}
