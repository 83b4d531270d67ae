/*
 * Base class for screens hosted in MainActivity. It keeps the attached activity and forwards every
 * toolbar call to that activity's navigationFragment. Each time the screen resumes or becomes
 * visible again, setupToolbar calls the five abstract request hooks in a fixed order to re-apply
 * the toolbar and orientation. Screens that also implement MeasurableFragment have visit timing
 * started on resume and finished on pause.
 */
package com.quadedor.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quadedor.MainActivity;
import com.quadedor.manager.LogManager;

public abstract class QuadedorFragment extends Fragment implements
		QuadedorNavigationToolbar,
		BackableFragment
{

	// ************************************************
	// Members
	// ************************************************
	protected MainActivity activity;

	// ************************************************
	// Class methods
	// ************************************************
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host is not a MainActivity, the cast fails, the error is logged and activity
			// stays null. Every toolbar and navigation call below dereferences it.
			this.activity = (MainActivity) activity;
		} catch (ClassCastException e) {
			LogManager.e(LogManager.TAG.FRAGMENT, "El Activity no es MainActivity");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to a detached activity; from here on, toolbar
		// calls have no activity to reach.
		activity = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// A fragment that does not implement MeasurableFragment fails this cast, and the empty
			// catch turns timing into a no-op for it.
			if (((MeasurableFragment) this).shouldBeMeasured())
				((MeasurableFragment) this).finishVisitTime();
		}catch (ClassCastException e) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		setupToolbar();
		try {
			if (((MeasurableFragment) this).shouldBeMeasured())
				((MeasurableFragment) this).startVisitTime();
		}catch (ClassCastException e) {}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Fragments that are swapped with hide and show are not resumed again, so a screen that is
		// shown again gets its toolbar back here.
		if (hidden == false)
		{
			setupToolbar();
		}
	}

	/**
	 * Orientation is requested last, after the four toolbar hooks.
	 */
	public void setupToolbar()
	{
		requestToolbarTitle();
		requestToolbarRightIcon();
		requestToolbarLeftIcon();
		requestToolbarColor();
		requestRequestedOrientation();
	}

	protected abstract void requestRequestedOrientation();
	
	protected abstract void requestToolbarTitle();
	protected abstract void requestToolbarRightIcon();
	protected abstract void requestToolbarLeftIcon();
	protected abstract void requestToolbarColor();

	protected NavigationFragment getNavigation() {
		return activity.navigationFragment;
	}

	//*
	//* Implementation of Toolbar methods
	//*

	@Override
	public void setToolbarTitle(String name) {
		activity.navigationFragment.setToolbarTitle(name);
	}

	@Override
	public void setToolbarTitle(String name, ANIMATION animation) {
		activity.navigationFragment.setToolbarTitle(name, animation);
	}

	@Override
	public void setToolbarRightButton(Integer iconID, View.OnClickListener listener) {
		activity.navigationFragment.setToolbarRightButton(iconID, listener);
	}

	@Override
	public void setToolbarLeftButton(Integer iconID, View.OnClickListener listener) {
		activity.navigationFragment.setToolbarLeftButton(iconID, listener);
	}

	@Override
	public void setToolbarLeftBackButton() {
		activity.navigationFragment.setToolbarLeftBackButton();
	}

	@Override
	public void setToolbarColor(Integer color) {
		activity.navigationFragment.setToolbarColor(color);
	}

	@Override
	public void setToolbarDefaultColor() {
		activity.navigationFragment.setToolbarDefaultColor();
	}

}
