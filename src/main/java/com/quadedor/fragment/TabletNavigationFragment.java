package com.quadedor.fragment;

/**
 * Has no behaviour of its own; it inherits everything from NavigationFragment.
 */
public class TabletNavigationFragment extends NavigationFragment {
}
