package com.dortaro.moca.push;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class to store push related data in a persistent way.
 */
public class PushStore {

    /**
     * Upper bound on remembered ids; older ids beyond this count are dropped on each insert.
     */
    private static final int MaxItems = 10;

    private List<String> canonicalIds;

    public PushStore() {
        canonicalIds = new ArrayList<>(MaxItems);
    }

    /**
     * Does nothing when MOCA is not initialized, leaving the current list in place; on a read
     * failure the list is reset to empty.
     */
    public void loadSilent() {
        if (MOCA.initialized()) {
            try {
                final SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());

                Set<String> lastCanonicalIds = prefs.getStringSet(CanonicalIdsKey, new HashSet<String>());
                // Ids are persisted as a Set, so their insertion order is not kept across loads
                // and trimming after a reload may drop any id, not only the oldest.
                canonicalIds = new ArrayList<>(lastCanonicalIds);

            } catch (Exception e) {
                MLog.w("Load push store failed. Reset store.", e);
                canonicalIds = new ArrayList<>();
            }
        }
    }

    /**
     * Checks if an id message is unique. If it is unique, that id will be added to the store,
     * otherwise the same id has been already stored.
     *
     * @param canonicalId the id to check against the store.
     * @return true if the id is unique in the store, false otherwise.
     */
    public boolean isUniqueCanonicalId(String canonicalId) {
        boolean result;

        // A duplicate leaves the store unchanged and triggers no save.
        if (canonicalIds.contains(canonicalId)) {
            result = false;
        } else {
            canonicalIds.add(canonicalId);
            // Keeps only the last MaxItems entries: with 11 ids, subList(1, 11) drops the first
            // one added.
            if (canonicalIds.size() > MaxItems) {
                canonicalIds = new ArrayList<>(
                        canonicalIds.subList(canonicalIds.size() - MaxItems, canonicalIds.size()));
            }
            // Every new id is written out immediately; apply() is asynchronous and failures are
            // only logged, so the in-memory list may run ahead of storage.
            saveSilent();
            result = true;
        }

        return result;
    }

    private void saveSilent() {
        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());

            prefs.edit().putStringSet(CanonicalIdsKey, new HashSet<>(canonicalIds)).apply();

        } catch (Exception e) {
            MLog.w("Save push store failed. Ignore.", e);
        }
    }

    /**
     * Key to store latest canonical ids in {@link SharedPreferences}.
     */
    private static final String CanonicalIdsKey = "com.moca.push.LAST_CANONICAL_IDS";
}
