/*
 * Looks up a named symbol in the evaluation context and turns the raw Java object into a Value.
 * Collections, object arrays and int, long, float or double arrays become an ArrayValue, and each
 * element is converted by the same rules. Any other object, including null, goes to Value.create.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationContext;
import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.values.ArrayValue;
import com.dortaro.moca.segments.values.Value;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class VariableNode implements Node {
	
	private final String symbol;
	
	public String getSymbol() {
		return symbol;
	}

	public VariableNode(final String symbol) {
		this.symbol = symbol;
	}
	
	@Override
	public Value eval(final EvaluationContext ctx) throws EvaluationException {
		// The context may return null for an unknown symbol; that null reaches Value.create
		// through the final else branch.
		final Object value = ctx.getSymbolValue(symbol);
		return this.evaluate(value);
	}

	private Value evaluate(Object value) throws EvaluationException {
		Value result = null;
		// Collections are copied with toArray, so element order follows the collection's iteration
		// order.
		if(value instanceof Collection) {
			Collection<?> collValue = (Collection<?>)value;
			Object[] arrayObj = collValue.toArray();
			result = this.evaluateArray(arrayObj);
		} else if(value instanceof Object[]) {
			final Object[] arrayObj = (Object[])value;
			result = this.evaluateArray(arrayObj);
		} else if(value instanceof int[]) {
			final int[] primArray = (int[])value;
			final Integer[] objArray = new Integer[primArray.length];
			for(int i=0; i<objArray.length; i++) {
				objArray[i] = primArray[i];
			}
			result = this.evaluateArray((Object[])objArray);
		} else if(value instanceof long[]) {
			final long[] primArray = (long[])value;
			final Long[] objArray = new Long[primArray.length];
			for(int i=0; i<objArray.length; i++) {
				objArray[i] = primArray[i];
			}
			result = this.evaluateArray((Object[])objArray);
		} else if(value instanceof float[]) {
			final float[] primArray = (float[])value;
			final Float[] objArray = new Float[primArray.length];
			for(int i=0; i<objArray.length; i++) {
				objArray[i] = primArray[i];
			}
			result = this.evaluateArray((Object[])objArray);
		} else if(value instanceof double[]) {
			final double[] primArray = (double[])value;
			final Double[] objArray = new Double[primArray.length];
			for(int i=0; i<objArray.length; i++) {
				objArray[i] = primArray[i];
			}
			result = this.evaluateArray((Object[])objArray);
		} else {
			// Covers scalars, null and any type not matched above.
			result = Value.create(value);
		}
		return result;
	}

	/**
	 * Converts each element through evaluate, so nesting recurses: a List holding an int[] of 1
	 * and 2 becomes an ArrayValue whose single element is an ArrayValue of two values.
	 */
	private Value evaluateArray(Object[] objArray) throws EvaluationException {
		final List<Value> children = new LinkedList<Value>();
		for(Object objValue : objArray) {
			final Value childValue = this.evaluate(objValue);
			children.add(childValue);
		}
		// An empty input array yields an ArrayValue with zero elements.
		return new ArrayValue(children.toArray(new Value[0]));
	}
	
	@Override
	public String toString() {
		return symbol;
	}
}
