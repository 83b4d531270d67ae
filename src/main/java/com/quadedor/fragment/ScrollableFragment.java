/*
 * Declares one hook, scrollListUp, for screens with a list that can be scrolled up.
 */
package com.quadedor.fragment;

public interface ScrollableFragment {
	void scrollListUp();
}
