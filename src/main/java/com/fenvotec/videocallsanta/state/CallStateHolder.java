/*
 * One shared instance holds two flags that are false until set. They are kept only in memory, so
 * they start over whenever the process does. Access is plain and unsynchronized.
 */
package com.fenvotec.videocallsanta.state;

/**
 * Whether the call is recorded, and the record prompt's don't-show choice, while the app runs.
 */
public class CallStateHolder {
    private static final CallStateHolder instance = new CallStateHolder();
    private boolean recordEnabled;
    private boolean callDontShow;

    public static CallStateHolder getInstance() {
        return instance;
    }

    public boolean isRecordEnabled() {
        return recordEnabled;
    }

    public void setRecordEnabled(boolean recordEnabled) {
        this.recordEnabled = recordEnabled;
    }

    public void setCallDontShow(boolean callDontShow) {
        this.callDontShow = callDontShow;
    }
}
