/*
 * Resolves symbol values through the MOCA instance, returning null when MOCA is not initialized or
 * no instance exists.
 */
package com.dortaro.moca.segments.evaluation;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;

public class Evaluator implements EvaluationContext {
	
	public Evaluator() {
	}

	@Override
	public Object getSymbolValue(final String key) {
		Object value = null;
		if(MOCA.initialized()) {
			Instance instance = (Instance) MOCA.getInstance();
			if(instance!=null) {
				value = instance.getSymbolValue(key);
			}
		}
		return value;
	}
}
