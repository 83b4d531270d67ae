/*
 * Node with no state whose eval returns null and whose getFunctionName returns null.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationContext;
import com.dortaro.moca.segments.values.Value;

public class FunctionNode implements Node {

	public Value eval(EvaluationContext context) {
		return null;
	}


	public String getFunctionName() {
		return null;
	}
}
