/*
 * Keeps one shared in-memory instance holding three ints, each 0 until its setter runs. Setters
 * overwrite without checks, and the values last only as long as the process does.
 */
package com.fenvotec.videocallsanta.state;

/**
 * Where the app has been: the call type the main screen chose (1 incoming, 2 call out), and the
 * screen (setScreen) or tab (selectTab) a call left, which the main screen reads on its return.
 */
public class ActivityNavigator {
    private static final ActivityNavigator instance = new ActivityNavigator();
    private int callType;
    private int screen;
    private int tab;

    public static ActivityNavigator getInstance() {
        return instance;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public int getScreen() {
        return screen;
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

    public int getSelectedTab() {
        return tab;
    }

    public void selectTab(int tab) {
        this.tab = tab;
    }
}
