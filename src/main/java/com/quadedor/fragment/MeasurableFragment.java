/*
 * Contract for fragments whose visit time is tracked and optionally measured.
 */
package com.quadedor.fragment;

public interface MeasurableFragment {
	public void startVisitTime();
	public void finishVisitTime();
	public boolean shouldBeMeasured();
}
