/*
 * Maps arithmetic operator tokens such as "$add" to enum constants. The lookup table is filled the
 * first time fromString finds it empty, keyed by the lowercased token.
 */
package com.dortaro.moca.segments.values;

import java.util.HashMap;
import java.util.Map;

public enum ArithmeticOperator {
    Add("$add"),
    Subtract("$subtract"),
    Multiply("$multiply"),
    Divide("$divide");

    private String operator;

    ArithmeticOperator(String operator){
        this.operator = operator;
    }

    private static final Map<String, ArithmeticOperator> ArithOps = new HashMap<>();

    public String getOperator() {
        return operator;
    }

    public static ArithmeticOperator fromString(String op){
        if (ArithOps.isEmpty()){
            initOps();
        }
        // The input is lowercased before lookup, so "$ADD" and "$add" both give Add. An unknown
        // token returns null, and a null op throws NullPointerException.
        return ArithOps.get(op.toLowerCase());
    }

    synchronized private static void initOps(){
        for (ArithmeticOperator op : ArithmeticOperator.values()){
            ArithOps.put(op.operator.toLowerCase(), op);
        }
    }
}
