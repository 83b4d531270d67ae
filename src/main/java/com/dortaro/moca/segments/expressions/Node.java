/*
 * Contract for each expression-tree node: compute a Value from an evaluation context, or fail with
 * EvaluationException.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationContext;
import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.values.Value;

public interface Node {
	public Value eval(EvaluationContext ctx) throws EvaluationException;
}
