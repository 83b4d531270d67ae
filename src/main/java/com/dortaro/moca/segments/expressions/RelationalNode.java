/*
 * Compares two child expressions with one relational operator and returns the Value produced by
 * the matching comparison method on Value. Both sides are evaluated first, then the switch picks
 * the method. Most operators call the method on the left value with the right value as argument.
 * In and NotIn reverse this and ask the right value whether it contains the left one.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationContext;
import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.values.RelationalOperator;
import com.dortaro.moca.segments.values.Value;

public class RelationalNode implements Node {
			
	private final Node left;
	private final RelationalOperator operator;
	private final Node right;
	
	public Node getLeft() {
		return left;
	}

	public RelationalOperator getOperator() {
		return operator;
	}

	public Node getRight() {
		return right;
	}

	public RelationalNode(final Node left, final RelationalOperator operator, final Node right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}
	
	public Value eval(final EvaluationContext ctx) throws EvaluationException {
		// Both operands are always evaluated, left before right, before any comparison; an
		// exception from either side stops evaluation here.
		final Value leftVal = left.eval(ctx);
		final Value rightVal = right.eval(ctx);
		final Value result;
		switch(operator) {
			case Equals:
				result = leftVal.isEqualTo(rightVal);
				break;
			case NotEquals:
				result = leftVal.isNotEqualTo(rightVal);
				break;
			case Gt:
				result = leftVal.isGreaterThan(rightVal);
				break;
			case Lt:
				result = leftVal.isLessThan(rightVal);
				break;
			case GtEq:
				result = leftVal.isGreaterOrEqualTo(rightVal);
				break;
			case LtEq:
				result = leftVal.isLessOrEqualTo(rightVal);
				break;
			case Like:
				result = leftVal.isLike(rightVal);
				break;
			case Matches:
				result = leftVal.matches(rightVal);
				break;
			case StartsWith:
				result = leftVal.startsWith(rightVal);
				break;
			case EndsWith:
				result = leftVal.endsWith(rightVal);
				break;
			case Contains:
				result = leftVal.contains(rightVal);
				break;
			case In:
				// left IN right: true when the right value contains the left one
				result = rightVal.contains(leftVal);
				break;
			case NotIn:
				// Reuses the In test and then inverts its result.
				Value inVal = rightVal.contains(leftVal);
				// The inversion checks identity with Value.TRUE, so only that exact instance
				// becomes FALSE and any other result becomes TRUE.
				result = inVal==Value.TRUE?Value.FALSE:Value.TRUE;
				break;
			default:
				// Reached for any operator value that has no case above, such as a null operator
				// or a constant added to RelationalOperator later.
				throw new EvaluationException("Unsupported operator "+operator);
		}
		return result;
	}

	@Override
	public String toString() {
		return left+" "+operator+" "+right;
	}
}
