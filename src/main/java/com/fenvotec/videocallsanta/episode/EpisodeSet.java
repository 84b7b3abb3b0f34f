/*
 * Parses a tab-separated episode asset into rows once and serves each column through getters that
 * take a row index. A subclass names the asset and sets the context. load() must run before any
 * getter, because rows stays null until it does.
 */
package com.fenvotec.videocallsanta.episode;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One episode set read from a tab-separated asset: a header line, then one row per episode with
 * name, length, delay, price, new, free, title, description, text.
 */
public abstract class EpisodeSet {

    private final String assetName;
    private Context context;
    private String[][] rows;

    EpisodeSet(String assetName) {
        this.assetName = assetName;
    }

    /**
     * This is replaced on every getInstance, but only the context current at the first successful
     * load() is ever used to read the asset.
     */
    void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Reads the asset once; later calls keep the rows already read. */
    public synchronized void load() {
        if (rows != null) {
            return;
        }
        List<String[]> list = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open(assetName), StandardCharsets.UTF_8))) {
            // Reads and discards the header line; an empty asset leaves rows empty.
            String line = in.readLine();
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) {
                    // String.split drops trailing empty fields, so a row that ends in empty
                    // columns has fewer than nine entries, and its later getters throw
                    // ArrayIndexOutOfBoundsException.
                    list.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            // When this is thrown rows stays null, so the next load() tries the asset again.
            throw new IllegalStateException("Cannot read " + assetName, e);
        }
        rows = list.toArray(new String[0][]);
    }

    public int getCount() {
        return rows.length;
    }

    public String getEpisodeName(int i) {
        return rows[i][0];
    }

    public String getFileName(int i) {
        return rows[i][0] + ".mp4";
    }

    public int getFileLength(int i) {
        return Integer.parseInt(rows[i][1]);
    }

    public int getDelay(int i) {
        return Integer.parseInt(rows[i][2]);
    }

    public String getPrice(int i) {
        return rows[i][3];
    }

    public boolean isNew(int i) {
        return rows[i][4].equals("1");
    }

    public boolean isFree(int i) {
        return rows[i][5].equals("1");
    }

    public String getTitle(int i) {
        return rows[i][6];
    }

    public String getDescription(int i) {
        return rows[i][7];
    }

    public String getText(int i) {
        return rows[i][8];
    }

    /** Both sets share the drawables ep_00 .. ep_24. */
    public String getThumbnailName(int i) {
        // Index 5 gives "ep_05.png"; the index is always padded to at least two digits.
        return String.format(Locale.US, "ep_%02d.png", i);
    }
}
