/*
 * Leaf node that wraps a fixed Value and returns that same Value on every evaluation, ignoring the
 * context.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationContext;
import com.dortaro.moca.segments.values.Value;

public class ConstantNode implements Node {

	private final Value value;
	
	public Value getValue() {
		return value;
	}

	public ConstantNode(final Value value) {
		this.value = value;
	}
	
	@Override
	public Value eval(final EvaluationContext ctx) {
		return value;
	}
	
	@Override
	public String toString() {
		// A null wrapped value makes this throw NullPointerException.
		return value.toString();
	}
}
