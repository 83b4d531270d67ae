/*
 * Supplies symbol values by id to expression nodes during evaluation.
 */
package com.dortaro.moca.segments.evaluation;

public interface EvaluationContext {
	public Object getSymbolValue(String id);
}
