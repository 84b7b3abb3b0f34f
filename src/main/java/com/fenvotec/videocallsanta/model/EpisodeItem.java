/*
 * Holds one list row's thumbnail, title, text and new flag, all fixed at construction. The
 * constructor's state argument is neither stored nor exposed, so nothing can read it back.
 */
package com.fenvotec.videocallsanta.model;

import android.graphics.Bitmap;

/** One row of the episode list. */
public class EpisodeItem {

    private final Bitmap thumbnail;
    private final String title;
    private final String text;
    private final boolean isNew;

    /** state is not read by the list. */
    public EpisodeItem(Bitmap thumbnail, String title, String text, int state, boolean isNew) {
        this.thumbnail = thumbnail;
        this.title = title;
        this.text = text;
        this.isNew = isNew;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isNew() {
        return isNew;
    }
}
