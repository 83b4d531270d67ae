/*
 * Checked exception thrown by expression evaluation, carrying only a text message.
 */
package com.dortaro.moca.segments.evaluation;

public class EvaluationException extends Exception {
	
	private static final long serialVersionUID = 8080373866516831492L;
	
	public EvaluationException(String message) {
		super(message);
	}
}
