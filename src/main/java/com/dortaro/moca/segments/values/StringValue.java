/*
 * Represents a text value. Comparisons use the other operand's toString case-insensitively, while
 * contains, startsWith, endsWith and matches are case-sensitive. A fixed set of words counts as
 * true. Arithmetic parses the text as a number except when two strings are added, which
 * concatenates them. Parsing uses Long.parseLong and Double.parseDouble, so non-numeric text
 * throws NumberFormatException, not EvaluationException.
 */
package com.dortaro.moca.segments.values;

import com.dortaro.moca.segments.evaluation.EvaluationException;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StringValue extends Value {

    /**
     * These words count as true after lowercasing; any other text, such as "no", "0" or "false",
     * is falsy.
     */
    private static List<String> trueValues = Arrays.asList("y", "t", "on", "yes", "true", "1");

    private final String value;

    public String getValue() {
        return value;
    }

    public StringValue(String value) {
        super(Type.String);
        this.value = value;
    }


    @Override
    public long asLong() {
        // parseLong accepts only integer text, so "3.5" throws here even though asDouble accepts
        // it.
        return Long.parseLong(value);
    }

    @Override
    public double asDouble() {
        return Double.parseDouble(value);

    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean isTrue() {
        // Case is ignored, so "YES" and "On" are true.
        String val = value.toLowerCase();
        return trueValues.contains(val);
    }

    @Override
    public boolean isFalse() throws EvaluationException {
        // Being the exact negation of isTrue, a string is always exactly one of true or false.
        return !isTrue();
    }

    @Override
    public Value isEqualTo(Value other) throws EvaluationException {
        // The match is on text, so "1" equals LongValue 1 but not DoubleValue 1.0, whose text is
        // "1.0". "TRUE" equals the bool true, which prints as "true".
        return value.equalsIgnoreCase(other.toString()) ? TRUE : FALSE;
    }

    @Override
    public Value isNotEqualTo(Value other) throws EvaluationException {
        return value.equalsIgnoreCase(other.toString()) ? FALSE : TRUE;
    }


    @Override
    public Value isLessThan(Value other) throws EvaluationException {
        // Ordering is lexicographic, not numeric, so "10" < "9" gives TRUE; a NullValue operand
        // gives FALSE.
        return other.toString() != null && value.compareToIgnoreCase(other.toString()) < 0 ? TRUE : FALSE;
    }

    @Override
    public Value isLessOrEqualTo(Value other) throws EvaluationException {
        return other.toString() != null && value.compareToIgnoreCase(other.toString()) <= 0 ? TRUE : FALSE;
    }

    @Override
    public Value isGreaterThan(Value other) throws EvaluationException {
        return other.toString() != null && value.compareToIgnoreCase(other.toString()) > 0 ? TRUE : FALSE;
    }

    @Override
    public Value isGreaterOrEqualTo(Value other) throws EvaluationException {
        return other.toString() != null && value.compareToIgnoreCase(other.toString()) >= 0 ? TRUE : FALSE;
    }

    @Override
    public Value isLike(Value other) throws EvaluationException {
        // NullValue.toString returns null, so a null pattern never matches.
        String expression = other.toString();
        if (expression == null){
            return FALSE;
        }
        // SQL-like pattern: "%" matches any run and "?" matches a single character, and every other
        // character stands for itself; for example "a%.com" becomes "\Qa\E.*\Q.com\E". Matching is
        // case-insensitive and applies to the whole string.
        expression = Pattern.quote(expression.toLowerCase()).replace("?", "\\E.\\Q").replace("%", "\\E.*\\Q");
        return value.toLowerCase().matches(expression) ? TRUE : FALSE;
    }

    @Override
    public Value matches(Value other) throws EvaluationException {
        // Unlike isLike, the argument is a raw Java regular expression, matched case-sensitively
        // against the whole string. Invalid syntax throws PatternSyntaxException.
        return other.toString() != null && value.matches(other.toString()) ? TRUE: FALSE;
    }

    @Override
    public Value contains(Value other) throws EvaluationException {
        // Unlike equality, this test is case-sensitive: "Abc" contains "b" but not "B".
        return other.toString() != null && value.contains(other.toString()) ? TRUE: FALSE;
    }

    @Override
    public Value startsWith(Value other) throws EvaluationException {
        return other.toString() != null && value.startsWith(other.toString()) ? TRUE: FALSE;
    }

    @Override
    public Value endsWith(Value other) throws EvaluationException {
        return other.toString() != null && value.endsWith(other.toString()) ? TRUE :FALSE;
    }

    @Override
    public Value add(Value other) throws EvaluationException {
        if (other instanceof StringValue) {
            // Concatenation happens only when both operands are strings: "1" + "2" gives "12",
            // while "1" + LongValue 2 gives DoubleValue 3.0.
            return new StringValue(this.value + other.toString());
        }
        else {
            return new DoubleValue(this.asDouble() + other.asDouble());
        }
    }

    @Override
    public Value subtract(Value other) throws EvaluationException {
        // Both sides are read as doubles, so "5" - "2" gives DoubleValue 3.0, and non-numeric text
        // throws NumberFormatException.
        return new DoubleValue(this.asDouble() - other.asDouble());
    }

    @Override
    public Value multBy(Value other) throws EvaluationException {
        return new DoubleValue(this.asDouble() * other.asDouble());
    }

    @Override
    public Value divideBy(Value other) throws EvaluationException {
        return new DoubleValue(this.asDouble() / other.asDouble());
    }
}
