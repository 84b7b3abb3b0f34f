/*
 * Parses name_sets.txt on first use into a map from key to file names, and answers lookups from
 * that map. hasNames and getNames each call load() first, so callers never need to load it
 * themselves. The single instance keeps the context of the first getInstance call. close() drops
 * the map, so the next lookup reads the asset again.
 */
package com.fenvotec.videocallsanta.storage;

import android.content.Context;

import com.fenvotec.videocallsanta.log.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The names whose audio is a set of several files, from assets/name_sets.txt: one line a name,
 * "key=file,file" (the key is the list form, the files have no ".m4a"). Read again on demand
 * after close().
 */
public class LocalFileStore {

    private static LocalFileStore instance;
    private final Context context;
    private Map<String, List<String>> sets;

    private LocalFileStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocalFileStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocalFileStore(context);
        }
        return instance;
    }

    public synchronized void load() {
        if (sets != null) {
            return;
        }
        // The map is assigned before reading, so a failed read leaves it empty and later lookups
        // find nothing, with no retry until close().
        sets = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open("name_sets.txt"), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                // Lines with no '=' or with '=' first are skipped. "brothers=a,b" stores the key
                // "brothers" with ["a", "b"], and a repeated key keeps its last line.
                if (eq > 0) {
                    sets.put(line.substring(0, eq), Arrays.asList(line.substring(eq + 1).split(",")));
                }
            }
        } catch (IOException e) {
            AppLog.info("LocalFileStore", "name_sets.txt: " + e.getMessage());
        }
    }

    public boolean hasNames(String key) {
        load();
        return sets.containsKey(key);
    }

    /** A copy of the key's files, or an empty list. */
    public List<String> getNames(String key) {
        load();
        List<String> names = sets.get(key);
        return names == null ? new ArrayList<String>() : new ArrayList<>(names);
    }

    public synchronized void close() {
        sets = null;
    }
}
