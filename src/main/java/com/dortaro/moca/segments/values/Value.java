/*
 * Serves as the abstract base for dynamically typed values used in evaluation. Each subclass fixes
 * its Type and overrides the operators it supports. Any operator, conversion or truth test left
 * un-overridden falls back to a method here that throws EvaluationException naming the type. In
 * each comparison or arithmetic call the left operand's class decides how the right operand is
 * converted, so results can differ with operand order.
 */
package com.dortaro.moca.segments.values;

import com.dortaro.moca.segments.evaluation.EvaluationException;

import org.json.JSONObject;

public abstract class Value {
    public enum Type{
        Long,
        String,
        Double,
        Bool,
        Null,
        Array
    }

    /**
     * Comparison methods in these classes return these shared instances, and ArrayValue tests
     * results by reference with == TRUE. A separately constructed BoolValue would therefore not
     * match there.
     */
    public static Value FALSE = new BoolValue(false);
    public static Value TRUE = new BoolValue(true);

    private final Type type;

    public Type getType() {
        return type;
    }

    protected Value(Type type) {
        this.type = type;
    }

    /**
     * Integer and Long become LongValue, Float and Double become DoubleValue, and Value[] becomes
     * ArrayValue. Both Java null and JSONObject.NULL become NullValue. Any other type, such as a
     * BigDecimal or a nested JSONObject, throws.
     */
    public static Value create(Object obj) throws EvaluationException {
        Value value;
        if (obj instanceof  String){
            value =new StringValue((String) obj);
        }
        else if (obj instanceof Boolean){
            value =new BoolValue((Boolean) obj);
        }
        else if (obj instanceof Integer){
            value = new LongValue((Integer) obj);
        }
        else if (obj instanceof Long){
            value = new LongValue((Long) obj);
        }
        else if (obj instanceof Float){
            value = new DoubleValue((Float) obj);
        }
        else if (obj instanceof Double){
            value = new DoubleValue((Double) obj);
        }
        else if (obj instanceof Value[]){
            value =  new com.dortaro.moca.segments.values.ArrayValue((Value[]) obj);
        }
        else if (obj == null || JSONObject.NULL.equals(obj)){
            value = new NullValue();
        }
        else {
            throw new EvaluationException("Unsupported value " + obj);
        }
        return value;
    }

    public long asLong() throws EvaluationException {
        // NullValue and ArrayValue keep this default, so arithmetic that reads them as numbers
        // throws EvaluationException.
        throw new EvaluationException("unsupported conversion from type " + getType() + " to Long");
    }

    public double asDouble() throws EvaluationException {
        throw new EvaluationException("unsupported conversion from type " + getType() + " to Double");
    }

    /**
     * ArrayValue keeps both default truth tests, so using an array as a condition or comparing it
     * with a BoolValue throws.
     */
    public boolean isTrue() throws EvaluationException {
        throw new EvaluationException("isTrue operator not defined for type " + getType());
    }

    public boolean isFalse() throws EvaluationException {
        throw new EvaluationException("isFalse operator not defined for type " + getType());
    }

    public boolean isNull(){
        return false;
    }

    /**
     * Only LongValue and BoolValue override these flags, and LongValue uses them to choose between
     * integer and floating-point arithmetic.
     */
    public boolean isLong(){
        return false;
    }

    public boolean isBool(){
        return false;
    }

    /**
     * Every subclass must define equality and inequality; the other operators have throwing
     * defaults.
     */
    public abstract Value isEqualTo(Value other) throws EvaluationException;

    public abstract Value isNotEqualTo(Value other) throws EvaluationException;

    public Value isLessThan(Value other) throws EvaluationException {
        throw new EvaluationException("lt operator not defined for type " + getType());
    }

    public Value isLessOrEqualTo(Value other) throws EvaluationException {
        throw new EvaluationException("lte operator not defined for type " + getType());
    }

    public Value isGreaterThan(Value other) throws EvaluationException {
        throw new EvaluationException("gt operator not defined for type " + getType());
    }

    public Value isGreaterOrEqualTo(Value other) throws EvaluationException {
        throw new EvaluationException("gte operator not defined for type " + getType());
    }

    public Value isLike(Value other) throws EvaluationException {
       throw new EvaluationException("isLike operator not defined for type " + getType());
    }

    public Value matches(Value other) throws EvaluationException {
        throw new EvaluationException("matches operator not defined for type " + getType());
    }

    public Value contains(Value other) throws EvaluationException {
        throw new EvaluationException("contains operator not defined for type " + getType());
    }

    public Value startsWith(Value other) throws EvaluationException {
        throw new EvaluationException("startsWith operator not defined for type " + getType());
    }

    public Value endsWith(Value other) throws EvaluationException {
        throw new EvaluationException("endsWith operator not defined for type " + getType());
    }

    public Value add(Value other) throws EvaluationException{
        throw new EvaluationException("add operator not defined for type " + getType());
    }

    public Value subtract(Value other) throws EvaluationException{
        throw new EvaluationException("subtract operator not defined for type " + getType());
    }

    public Value multBy(Value other) throws EvaluationException{
        throw new EvaluationException("multiply operator not defined for type " + getType());
    }

    public Value divideBy(Value other) throws EvaluationException{
        throw new EvaluationException("divide operator not defined for type " + getType());
    }
}
