/*
 * Plays the balloon and title animation. In SPLASH mode the balloon rises from 40% of the screen
 * height into place; then the title zooms and fades in while the balloon starts bobbing with no
 * end. With no mode, only the bobbing runs. The mode is passed through the arguments bundle as its
 * enum name and read back in onCreate; it chooses both the layout and which AnimatorSet
 * startAnimation and stopAnimation drive. onCreateView builds the animators and starts them, so
 * the sets exist only after the view has been created.
 */
package com.quadedor.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.quadedor.R;
import com.quadedor.manager.StyleManager;

/**
 * 
 * Splash screen animation class 
 */
public class QuadedorBalloonFragment extends Fragment {

	//***********************************************************
	// Constants
	//***********************************************************
	public static enum Mode {
		/**
		 * This is the only mode; a null mode selects the plain layout and runs the looping logo
		 * animation alone.
		 */
		SPLASH;
	}

	//***********************************************************
	// Members
	//***********************************************************
	private static String		ARGS_MODE	= "args_mode";

	/**
	 * Stays null when newInstance was given no mode.
	 */
	private Mode				currentMode	= null;
	private OnAnimationEndListener listener;

	//***********************************************************
	// Constructor
	//***********************************************************

	/**
	 * Always use this method to build this Fragment
	 * @return Built fragment
	 */
	public static QuadedorBalloonFragment newInstance(Mode mode) {
		QuadedorBalloonFragment fragment = new QuadedorBalloonFragment();
		// Build the arguments list
		Bundle args = new Bundle();
		// A null mode stores nothing, so onCreate leaves currentMode null.
		if(mode != null)
			args.putString(ARGS_MODE, mode.name());
		fragment.setArguments(args);
		return fragment;
	}	

	//***********************************************************
	// Class methods overrides
	//***********************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retrieve arguments
		if (getArguments() != null) {
			String modeString = getArguments().getString(ARGS_MODE);
			// valueOf rebuilds the constant from the name that newInstance stored.
			if(modeString != null)
				currentMode = Mode.valueOf(modeString);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;

		if(currentMode != null && currentMode == Mode.SPLASH) {
			view = inflater.inflate(R.layout.fragment_quadedor_balloon_splash, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_quadedor_balloon, container, false);
		}

		// GET THE IMAGEVIEWS IDS
		ImageView imageViewBalloon = (ImageView) view.findViewById(R.id.quadedorBallonSplashScreenLogo);
		ImageView imageViewTitle = (ImageView) view.findViewById(R.id.quadedorBallonSplashScreenTitle);

		// Initialize the animation
		initAnimation(imageViewBalloon, imageViewTitle, view);

		// Star the animation
		startAnimation();

		return view;
	}

	//***********************************************************
	// Animation
	//***********************************************************
	AnimatorSet animatorSetSplash;
	/**
	 * Both sets are built in initAnimation during onCreateView; startAnimation and stopAnimation
	 * use them, so they need that to have run first.
	 */
	AnimatorSet animatorSetLogo;
	
	/**
	 * Initializes the balloon and title animations
	 * @param imageViewLogo 
	 * @param imageViewTitle 
	 * @param view 
	 */
	private void initAnimation(ImageView imageViewLogo, ImageView imageViewTitle,View view) {

		float dimenY = StyleManager.convertDpToPixel(getResources().getDimension(R.dimen.balloon_yanimation));
		// Durations are in milliseconds: 2400 for each swing of the bobbing, 2000 for the rise.
		int durationInfiniteAnim = 2400;
		int durationToPanel = 2000;

		// Create a simple pull down repetition animator
		ObjectAnimator animationLogoBalloon = ObjectAnimator.ofFloat(imageViewLogo, "translationY", -dimenY);
		animationLogoBalloon.setDuration(durationInfiniteAnim);
		// INFINITE with REVERSE moves the balloon up by dimenY and back again forever, so this
		// animator ends only when it is cancelled.
		animationLogoBalloon.setRepeatCount(Animation.INFINITE);
		animationLogoBalloon.setRepeatMode(Animation.REVERSE);
		animationLogoBalloon.addListener(animationListener);

		// Create fade and zoom titlebar animations
		ObjectAnimator animationTitleZoomX = ObjectAnimator.ofFloat(imageViewTitle, "scaleX", 0.5f, 1.0f);
		// The three title animators run together for 1000 ms, scaling the title from half size to
		// full while fading it from transparent to opaque.
		animationTitleZoomX.setDuration(1000);

		ObjectAnimator animationTitleZoomY = ObjectAnimator.ofFloat(imageViewTitle, "scaleY", 0.5f, 1.0f);
		animationTitleZoomY.setDuration(1000);

		ObjectAnimator animationTitleFade = ObjectAnimator.ofFloat(imageViewTitle, "alpha", 0.0f, 1.0f);
		animationTitleFade.setDuration(1000);

		// Create a set of animations to scale title
		AnimatorSet animatorSetTitle = new AnimatorSet();
		animatorSetTitle.playTogether(animationTitleZoomX, animationTitleZoomY, animationTitleFade);
		// In SPLASH mode this set starts after the 2000 ms rise, so its end reaches the listener
		// about 3000 ms after startAnimation.
		animatorSetTitle.addListener(animationListener);
		
		// Add a pull up animation to the balloon
		ObjectAnimator balloonAnimationPanelRight = ObjectAnimator.ofFloat(imageViewLogo, "translationY", StyleManager.getInstance().getScreenHeight(0.4f), 0.0f);
		// The rise starts the balloon 40% of the screen height below its place and ends at
		// translation 0, the point the bobbing then moves up from.
		balloonAnimationPanelRight.setDuration(durationToPanel);

		// Add titlebar and balloon animation to a set
		animatorSetLogo = new AnimatorSet();
		animatorSetLogo.play(animationLogoBalloon);
		AnimatorSet animatorSetBalloonTitleTogether = new AnimatorSet();
		// Because it includes the looping logo set, this combined set never ends on its own.
		animatorSetBalloonTitleTogether.playTogether(animatorSetTitle, animatorSetLogo);

		// Add the first balloon pull up animation and the animationSet together
		animatorSetSplash = new AnimatorSet();
		// playSequentially starts the title and the bobbing only after the rise has finished.
		animatorSetSplash.playSequentially(balloonAnimationPanelRight, animatorSetBalloonTitleTogether);
	}

	/**
	 * Launches the animation
	 */
	public void startAnimation() {
		// With no mode, only the bobbing set runs; the rise and the title animation are skipped.
		if(currentMode == null) {
			animatorSetLogo.start();
		} else if(currentMode == Mode.SPLASH) {
			animatorSetSplash.start();
		}
	}

	/**
	 * Stops the animation
	 */
	public void stopAnimation() {
		// Cancelling also ends the running animators, so the looping animator's end can reach the
		// listener from here.
		if(currentMode == null) {
			animatorSetLogo.cancel();
		} else if(currentMode == Mode.SPLASH) {
			animatorSetSplash.cancel();
		}
	}

	/**
	 * Shared by the bobbing animator and the title set. Only the end callback does anything: it
	 * forwards to the listener when one has been set.
	 */
	Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animator) {

		}

		@Override
		public void onAnimationRepeat(Animator animator) {

		}

		@Override
		public void onAnimationEnd(Animator animator) {
			if(listener != null)
				listener.onAnimationEnd();
		}

		@Override
		public void onAnimationCancel(Animator animator) {

		}
	};

	/**
	 * The listener must be set before the title animation finishes to hear its end; passing null
	 * silences the callback.
	 */
	public void setOnAnimationEndListener(OnAnimationEndListener listener) {
		this.listener = listener;
	}
	
	//***********************************************************
	// Listeners
	//***********************************************************
	/**
	 * Interface for on animation end listener
	 */
	public interface OnAnimationEndListener
	{
		void onAnimationEnd();
	}


}
