/*
 * Holds an array of Values and compares them element by element. Equality needs the same length
 * and pairwise equality, and contains reports whether any element equals the argument.
 */
package com.dortaro.moca.segments.values;

import com.dortaro.moca.segments.evaluation.EvaluationException;

import java.util.Arrays;

public class ArrayValue extends Value {

    public Value[] getValues() {
        return values;
    }

    private final Value[] values;

    public ArrayValue(Value[] values) {
        super(Type.Array);
        this.values = values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }

    @Override
    public Value isEqualTo(Value other) throws EvaluationException {
        if (!(other instanceof ArrayValue)){
            return FALSE;
        }
        Value[] otherValues = ((ArrayValue) other).values;
        if (values.length != otherValues.length){
            return FALSE;
        }
        for (int i = 0 ; i < values.length ; i++){
            // The left element's own isEqualTo decides each pair, so mixed types follow that
            // element's rules; for example, LongValue 3 equals StringValue "3.0" because the
            // string is read as a double.
            if (values[i].isEqualTo(otherValues[i])== FALSE){
                return FALSE;
            }
        }
        return TRUE;
    }

    @Override
    public Value isNotEqualTo(Value other) throws EvaluationException {
        // This is the negation of isEqualTo, so any EvaluationException thrown while comparing an
        // element propagates unchanged.
        return isEqualTo(other) == TRUE ? FALSE : TRUE;
    }

    @Override
    public Value contains(Value other) throws EvaluationException {
        for(Value element: values){
            // Matching uses each element's isEqualTo; an empty array returns FALSE.
            if (element.isEqualTo(other) == TRUE){
                return TRUE;
            }
        }
        return FALSE;
    }
}
