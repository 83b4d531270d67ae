/*
 * Multiplies the children's values in list order, passing each running product to multBy with the
 * next child's value.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationContext;
import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.values.Value;

import java.util.Iterator;
import java.util.List;

public class ProductNode extends MultiNode {

	public ProductNode(final List<Node> children) {
		super(children);
	}
	
	@Override
	public Value eval(final EvaluationContext ctx) throws EvaluationException {
		Iterator<Node> iter = children.iterator();		
		// The child list must be non-empty; for children 2, 3, 4 the result is
		// 2.multBy(3).multBy(4), which folds as (2 * 3) * 4.
		Value value = iter.next().eval(ctx);
		while(iter.hasNext()) {
			value = value.multBy(iter.next().eval(ctx));
		}
		
		return value;
	}
}
