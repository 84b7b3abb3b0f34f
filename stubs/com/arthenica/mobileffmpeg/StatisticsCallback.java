// Stand-in for mobile-ffmpeg's statistics callback; called on a background thread.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
