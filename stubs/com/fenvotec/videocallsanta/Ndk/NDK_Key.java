// Stand-in for the native key library, which is not here: it answers no key.
package com.fenvotec.videocallsanta.Ndk;

public class NDK_Key {

    public String getPublicKey() {
        return null;
    }

    public String getS3ObjectKey() {
        return null;
    }
}
