/*
 * Evaluates a short-circuiting logical AND over the child nodes and returns the Value that ended
 * the scan, not a fixed boolean.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationContext;
import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.values.Value;

import java.util.Iterator;
import java.util.List;

public class AndNode extends MultiNode {

	public AndNode(List<Node> children) {
		super(children);
	}
	
	@Override
	public Value eval(final EvaluationContext ctx) throws EvaluationException {
		Iterator<Node> iter = children.iterator();		
		// The child list must be non-empty, or next() throws NoSuchElementException.
		Value leftVal = iter.next().eval(ctx);
		// Stops at the first value that is not true, so later children are never evaluated; with
		// children A, B, C where B is not true, the result is B and C is skipped.
		while(iter.hasNext() && leftVal.isTrue()) {
			leftVal = iter.next().eval(ctx);
		}
		
		return leftVal;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("AND (");
		
		int count = 0;
		for(Node child : children) {
			if(count++>0) {
				builder.append(", ");
			}
			builder.append(child);
		}
		builder.append(")");
		return builder.toString();
	}
}
