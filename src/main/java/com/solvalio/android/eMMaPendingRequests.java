/*
 * Map-like store from request key to request details, kept as two parallel lists so it can be
 * Java-serialized.
 */
package com.solvalio.android;

import java.io.Serializable;
import java.util.ArrayList;

class eMMaPendingRequests implements Serializable {

    private static final long serialVersionUID = 1L;
    private ArrayList<String> keys;
    /**
     * Index i here always pairs with index i in keys; every method adds or removes both together.
     */
    private ArrayList<eMMaRequestDetails> values;
    
    eMMaPendingRequests() {
        keys = new ArrayList<String>();
        values = new ArrayList<eMMaRequestDetails>();
    }

    int size() {
        return keys.size();
    }

    boolean containsKey(String o) {
        return keys.contains(o);
    }

    eMMaRequestDetails get(String k) {
        int i = keys.indexOf(k);
        return (i == -1 ? null : values.get(i));
    }

    /**
     * Appends without checking for the key, so duplicates can exist; get and removeKey then act
     * only on the first match.
     */
    void put(String k, eMMaRequestDetails v) {
        keys.add(k);
        values.add(v);
    }

    void removeKey(String k) {
        int i = keys.indexOf(k);
        if (i >= 0) {
            keys.remove(i);
            values.remove(i);
        }
    }
    
    /**
     * Matches by equals; since eMMaRequestDetails does not override it, only the same instance
     * matches.
     */
    void removeValue(eMMaRequestDetails k) {
        int i = values.indexOf(k);
        if (i >= 0) {
            keys.remove(i);
            values.remove(i);
        }
    }

    /**
     * Returns the backing list itself, so changes to it bypass the key list.
     */
    ArrayList<eMMaRequestDetails> requests() {
        return values;
    }

    void clear() {
        keys.clear();
        values.clear();
    }
    
}
