/*
 * Base for nodes built from an ordered child list, which subclasses read directly through the
 * stored reference.
 */
package com.dortaro.moca.segments.expressions;

import java.util.List;

public abstract class MultiNode implements Node {
	
	protected final List<Node> children;
	
	public List<Node> getChildren() {
		return children;
	}

	protected MultiNode(List<Node> children) {
		this.children = children;
	}
	
}
