/*
 * Adds the children's values in list order, passing each running sum to add with the next child's
 * value.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationContext;
import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.values.Value;

import java.util.Iterator;
import java.util.List;

public class SumNode extends MultiNode {

	public SumNode(final List<Node> children) {
		super(children);
	}
	
	public Value eval(final EvaluationContext ctx) throws EvaluationException {
		Iterator<Node> iter = children.iterator();		
		// The child list must be non-empty; for children 1, 2, 3 the result is 1.add(2).add(3),
		// which folds as (1 + 2) + 3.
		Value value = iter.next().eval(ctx);
		while(iter.hasNext()) {
			value = value.add(iter.next().eval(ctx));
		}
		
		return value;
	}
}
