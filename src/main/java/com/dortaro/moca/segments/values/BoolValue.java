/*
 * Represents a boolean that reads as 1 or 0 in numeric use. When both operands are BoolValue, add,
 * subtract and multiply act as logical OR, AND-NOT and AND and return the shared TRUE or FALSE.
 * With any other operand, both sides go through asDouble and the result is a DoubleValue. Equality
 * tests the other operand's truthiness, not its type.
 */
package com.dortaro.moca.segments.values;

import com.dortaro.moca.segments.evaluation.EvaluationException;

public class BoolValue extends Value {

    private final boolean value;

    public boolean isValue() {
        return value;
    }

    public BoolValue(boolean value) {
        super(Type.Bool);
        this.value = value;
    }

    @Override
    public long asLong() {
        return value ? 1 : 0;
    }

    @Override
    public double asDouble() {
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return value ? "true" : "false";
    }

    @Override
    public boolean isFalse() {
        return !value;
    }

    @Override
    public boolean isTrue() {
        return value;
    }

    @Override
    public boolean isBool() {
        return true;
    }

    @Override
    public Value isEqualTo(Value other) throws EvaluationException {
        // Equality compares truthiness, so true equals LongValue 5 and StringValue "yes", and
        // false equals NullValue. An operand whose isTrue or isFalse throws, such as an
        // ArrayValue, passes that exception on.
        return ((value && other.isTrue() || (!value && other.isFalse()))) ? TRUE : FALSE;
    }

    @Override
    public Value isNotEqualTo(Value other) throws EvaluationException {
        // This mirrors isEqualTo: true against StringValue "no" gives TRUE, and true against
        // LongValue 5 gives FALSE.
        return ((value && other.isFalse() || (!value && other.isTrue()))) ? TRUE : FALSE;
    }

    @Override
    public Value add(Value other) throws EvaluationException {
        if (other instanceof BoolValue){
            // Logical OR: only false plus false gives FALSE.
            return (!value && !((BoolValue) other).value) ? FALSE : TRUE;
        }
        else {
            return new DoubleValue(asDouble() + other.asDouble());
        }
    }

    @Override
    public Value subtract(Value other) throws EvaluationException {
        if (other instanceof BoolValue){
            // Only true minus false gives TRUE; the other three combinations give FALSE.
            return (value && !((BoolValue) other).value) ? TRUE : FALSE;
        }
        else {
            return new DoubleValue(asDouble() - other.asDouble());
        }
    }

    @Override
    public Value multBy(Value other) throws EvaluationException {
        if (other instanceof BoolValue){
            return (value && ((BoolValue) other).value) ? TRUE : FALSE;
        }
        else {
            return new DoubleValue(asDouble() * other.asDouble());
        }
    }

    @Override
    public Value divideBy(Value other) throws EvaluationException {
        // Division always goes through doubles, even for two bools, so true / false gives Infinity
        // and false / false gives NaN instead of throwing.
        return new DoubleValue(asDouble() / other.asDouble());
    }
}
