/*
 * Supplies the one shared EpisodeSet read from episodes_british.tsv, and each getInstance call
 * first replaces its context with the caller's application context.
 */
package com.fenvotec.videocallsanta.episode;

import android.content.Context;

/** The British Santa's episodes. */
public class BritishEpisodeStore extends EpisodeSet {

    private static final BritishEpisodeStore instance = new BritishEpisodeStore();

    private BritishEpisodeStore() {
        super("episodes_british.tsv");
    }

    public static BritishEpisodeStore getInstance(Context context) {
        instance.setContext(context);
        return instance;
    }
}
