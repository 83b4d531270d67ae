/*
 * Serializable record of one queued request: its parameters, identifiers, and the error and
 * response state filled in later.
 */
package com.solvalio.android;

import java.io.Serializable;
import java.util.Map;

class eMMaRequestDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    Map<String,String> parameters;
    int responseType;
    int numError;
    int errorType;
    int idws;
    /**
     * Starts false; the other state fields start at Java defaults (0 or null) until set elsewhere.
     */
    boolean needToRepeat = false;
    String response;
    int tag;
    long timestamp;
    
    eMMaRequestDetails(Map<String,String> parameters, int responseType, int idws, int tag) {
        this.parameters = parameters;
        this.idws = idws;
        this.responseType = responseType;
        this.tag = tag;
    }
    
    @Override
    public String toString() {
        // Shows only idws and tag, for example "Request (ID=3) (TAG=1)".
        return "Request (ID=" + idws + ") (TAG=" + tag + ")";
    }
}
