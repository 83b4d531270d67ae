/*
 * Represents a 64-bit integer value. Each comparison and arithmetic method chooses its path from
 * the other operand. With a LongValue or BoolValue operand, that operand is read with asLong and
 * arithmetic stays in long. With any other operand, it is read with asDouble and arithmetic yields
 * a DoubleValue, so 2 + StringValue "2" gives DoubleValue 4.0. Truthiness means non-zero.
 */
package com.dortaro.moca.segments.values;

import com.dortaro.moca.segments.evaluation.EvaluationException;

public class LongValue extends Value {

    private final long value;

    public long getValue() {
        return value;
    }

    public LongValue(long value) {
        super(Type.Long);
        this.value = value;
    }

    @Override
    public long asLong() {
        return value;
    }

    @Override
    public double asDouble() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public boolean isFalse() {
        return value == 0;
    }

    @Override
    public boolean isTrue() {
        return value != 0;
    }

    @Override
    public boolean isLong(){
        return true;
    }

    @Override
    public Value isEqualTo(Value other) throws EvaluationException {
        // Doubles and strings are compared as doubles, so 3 does not equal 3.7; longs and bools are
        // compared as longs.
        return (!other.isLong() && !other.isBool()) ?
                (value == other.asDouble() ? TRUE : FALSE) :
                (value == other.asLong() ? TRUE : FALSE);
    }

    @Override
    public Value isNotEqualTo(Value other) throws EvaluationException {
        // This takes the same two paths as isEqualTo with the result negated, so 3 against "3.7"
        // gives TRUE.
        return (!other.isLong() && !other.isBool()) ?
                (value == other.asDouble() ? FALSE : TRUE) :
                (value == other.asLong() ? FALSE : TRUE);
    }

    @Override
    public Value isLessThan(Value other) throws EvaluationException {
        // Examples: 3 < true compares 3 with 1 and gives FALSE, while 3 < "3.5" compares 3.0 with
        // 3.5 and gives TRUE.
        return (!other.isLong() && !other.isBool()) ?
                (value < other.asDouble() ? TRUE : FALSE) :
                (value < other.asLong() ? TRUE : FALSE);
    }

    @Override
    public Value isLessOrEqualTo(Value other) throws EvaluationException {
        // A bool counts as 0 or 1 here, so 1 <= true gives TRUE.
        return (!other.isLong() && !other.isBool()) ?
                (value <= other.asDouble() ? TRUE : FALSE) :
                (value <= other.asLong() ? TRUE : FALSE);
    }

    @Override
    public Value isGreaterThan(Value other) throws EvaluationException {
        return (!other.isLong() && !other.isBool()) ?
                (value > other.asDouble() ? TRUE : FALSE) :
                (value > other.asLong() ? TRUE : FALSE);
    }

    @Override
    public Value isGreaterOrEqualTo(Value other) throws EvaluationException {
        return (!other.isLong() && !other.isBool()) ?
                (value >= other.asDouble() ? TRUE : FALSE) :
                (value >= other.asLong() ? TRUE : FALSE);
    }

    @Override
    public Value add(Value other) throws EvaluationException {
        // On the long path the sum wraps on overflow, so Long.MAX_VALUE + 1 gives Long.MIN_VALUE;
        // the double path does not wrap.
        return (!other.isLong() && !other.isBool()) ?
                new DoubleValue(value + other.asDouble()) :
                new LongValue(value + other.asLong());
    }

    @Override
    public Value subtract(Value other) throws EvaluationException {
        return (!other.isLong() && !other.isBool()) ?
                new DoubleValue(value - other.asDouble()) :
                new LongValue(value - other.asLong());
    }

    @Override
    public Value multBy(Value other) throws EvaluationException {
        // The long product also wraps on overflow, and 5 * true gives LongValue 5.
        return (!other.isLong() && !other.isBool()) ?
                new DoubleValue(value * other.asDouble()) :
                new LongValue(value * other.asLong());
    }

    @Override
    public Value divideBy(Value other) throws EvaluationException {
        // The long path uses integer division truncating toward zero: 7 / 2 gives 3 and -7 / 2
        // gives -3, and a divisor of 0 or false throws ArithmeticException. The double path gives
        // 3.5 for 7 / "2".
        return (!other.isLong() && !other.isBool()) ?
                new DoubleValue(value / other.asDouble()) :
                new LongValue(value / other.asLong());
    }
}
