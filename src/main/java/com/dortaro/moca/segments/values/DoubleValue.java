/*
 * Represents a floating-point value. Every comparison and arithmetic operation reads the other
 * operand with asDouble, returning a new DoubleValue or the shared TRUE or FALSE. A StringValue
 * operand is therefore parsed, and non-numeric text throws NumberFormatException. Truthiness means
 * non-zero.
 */
package com.dortaro.moca.segments.values;

import com.dortaro.moca.segments.evaluation.EvaluationException;

public class DoubleValue extends Value {

    private final double value;

    public double getValue() {
        return value;
    }

    public DoubleValue(double value) {
        super(Type.Double);
        this.value = value;
    }

    @Override
    public boolean isFalse() {
        return value == 0.0d;
    }

    @Override
    public boolean isTrue() {
        return value != 0.0d;
    }

    @Override
    public Value isEqualTo(Value other) throws EvaluationException {
        // The comparison is exact, so 0.1 + 0.2 does not equal 0.3, and NaN equals nothing,
        // including itself.
        return value == other.asDouble() ? TRUE : FALSE;
    }

    @Override
    public Value isNotEqualTo(Value other) throws EvaluationException {
        return value == other.asDouble() ? FALSE : TRUE;
    }

    @Override
    public Value isLessThan(Value other) throws EvaluationException {
        return value < other.asDouble() ? TRUE : FALSE;
    }

    @Override
    public Value isLessOrEqualTo(Value other) throws EvaluationException {
        return value <= other.asDouble() ? TRUE : FALSE;
    }

    @Override
    public Value isGreaterThan(Value other) throws EvaluationException {
        return value > other.asDouble() ? TRUE : FALSE;
    }

    @Override
    public Value isGreaterOrEqualTo(Value other) throws EvaluationException {
        return value >= other.asDouble() ? TRUE : FALSE;
    }

    @Override
    public long asLong() {
        // The cast truncates toward zero: 3.9 gives 3, -3.9 gives -3, and NaN gives 0.
        return (long) value;
    }

    @Override
    public double asDouble() {
        return value;
    }

    @Override
    public String toString() {
        // Produces Java's double text, for example "2.0" for 2 and "1.0E10" for ten billion;
        // StringValue equality compares against this text.
        return String.valueOf(value).replace(',','.');
    }

    @Override
    public Value add(Value other) throws EvaluationException {
        return new DoubleValue(value + other.asDouble());
    }

    @Override
    public Value subtract(Value other) throws EvaluationException {
        return new DoubleValue(value - other.asDouble());
    }

    @Override
    public Value multBy(Value other) throws EvaluationException {
        return new DoubleValue(value * other.asDouble());
    }

    @Override
    public Value divideBy(Value other) throws EvaluationException {
        // Division by zero does not throw: 1.0 / 0 gives Infinity and 0.0 / 0 gives NaN.
        return new DoubleValue(value / other.asDouble());
    }
}
