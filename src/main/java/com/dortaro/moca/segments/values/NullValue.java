/*
 * Represents null. It is always falsy and equals only another null. Ordering treats null <= null
 * and null >= null as TRUE, while strict comparisons and all string operators give FALSE instead
 * of throwing. It keeps the base conversions, so arithmetic involving null throws
 * EvaluationException.
 */
package com.dortaro.moca.segments.values;

public class NullValue extends Value {
    public NullValue() {
        super(Type.Null);
    }

    @Override
    public boolean isFalse() {
        return true;
    }

    @Override
    public boolean isTrue() {
        return false;
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public Value isEqualTo(Value other) {
        // A null matches only another NullValue, so it does not equal BoolValue false even though
        // false equals null.
        return other.isNull() ? TRUE : FALSE;
    }

    @Override
    public Value isNotEqualTo(Value other) {
        return !other.isNull() ? TRUE : FALSE;
    }

    @Override
    public String toString() {
        // Returns a Java null rather than text. StringValue's ordering and pattern methods check
        // for this and give FALSE, and its isEqualTo passes it to equalsIgnoreCase, which returns
        // false.
        return null;
    }

    @Override
    public Value isLessThan(Value other) {
        return FALSE;
    }

    @Override
    public Value isLessOrEqualTo(Value other) {
        // TRUE only for a null operand, matching isEqualTo; any other operand gives FALSE since
        // strict comparisons are never TRUE.
        return other.isNull() ? TRUE : FALSE;
    }

    @Override
    public Value isGreaterThan(Value other) {
        return FALSE;
    }

    @Override
    public Value isGreaterOrEqualTo(Value other) {
        return other.isNull() ? TRUE : FALSE;
    }

    @Override
    public Value isLike(Value other) {
        return FALSE;
    }

    @Override
    public Value matches(Value other) {
        return FALSE;
    }

    @Override
    public Value contains(Value other) {
        return FALSE;
    }

    @Override
    public Value startsWith(Value other) {
        return FALSE;
    }

    @Override
    public Value endsWith(Value other) {
        return FALSE;
    }

}
