/*
 * Lists comparison operators, each with a token such as "$eq" and a readable phrase. fromString
 * resolves a token through a table filled on first use and keyed by the lowercased token.
 */
package com.dortaro.moca.segments.values;

import java.util.HashMap;
import java.util.Map;

public enum  RelationalOperator {
    Equals("$eq", "is equal to"),
    NotEquals("$ne", "is not equal to"),
    Lt("$lt", "is less than"),
    Gt("$gt", "is greater than"),
    LtEq("$lte", "is not greater than"),
    GtEq("$gte", "is not less than"),
    In("$in", "in"),
    NotIn("$nin", "not in"),
    Like("$like", "is like"),
    Matches("$matches", "matches"),
    StartsWith("$startsWith", "starts with"),
    EndsWith("$endsWith", "ends with"),
    Contains("$contains", "contains");
    private static final Map<String, RelationalOperator> RelOps = new HashMap<>();

    private String op;

    /**
     * This is the human-readable phrase; for example, LtEq reads "is not greater than" and GtEq
     * reads "is not less than".
     */
    private String displayName;

    RelationalOperator(String op, String displayName) {
        this.op = op;
        this.displayName = displayName;
    }

    public String getOp() {
        return op;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static RelationalOperator fromString(String op){
        if (RelOps.isEmpty()){
            initOps();
        }
        // Keys are lowercased, so "$startsWith" is stored as "$startswith" and any letter case of
        // the token matches. An unknown token returns null, and a null op throws
        // NullPointerException.
        return RelOps.get(op.toLowerCase());
    }

    synchronized private static void initOps(){
        for (RelationalOperator op : RelationalOperator.values()){
            RelOps.put(op.getOp().toLowerCase(), op);
        }
    }
}
