// Stand-in for mobile-ffmpeg's statistics: d() is the time reached in ms, h(int) sets it
// (shrunk names, as the app calls them).
package com.arthenica.mobileffmpeg;

public class Statistics {

    private int time;

    Statistics(int time) {
        this.time = time;
    }

    public int d() {
        return time;
    }

    public void h(int time) {
        this.time = time;
    }
}
