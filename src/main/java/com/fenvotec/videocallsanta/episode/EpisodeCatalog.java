/*
 * Supplies the one shared EpisodeSet read from episodes_original.tsv; getInstance refreshes its
 * context on every call and returns that same object.
 */
package com.fenvotec.videocallsanta.episode;

import android.content.Context;

/** The original Santa's episodes. */
public class EpisodeCatalog extends EpisodeSet {

    private static final EpisodeCatalog instance = new EpisodeCatalog();

    private EpisodeCatalog() {
        super("episodes_original.tsv");
    }

    public static EpisodeCatalog getInstance(Context context) {
        instance.setContext(context);
        return instance;
    }
}
