/*
 * Full-screen pager over the images of one point of interest, whose first page becomes a YouTube
 * player when the point has a video. onCreate reads the id, start page and backOnScreenChange from
 * the extras, loads the image names and the point from CityContentManager, and builds the adapter.
 * onPageSelected tracks the current page, and back returns it as a "position" result. With
 * backOnScreenChange, the screen opens locked to landscape for one second. After that, rotating to
 * portrait closes it, and back only works in portrait.
 */
package com.quadedor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;

import java.util.ArrayList;
import java.util.Calendar;

public class GalleryActivity extends FragmentActivity {

	private int currentPosition;
	private String pointOfInterestId;
	/**
	 * When true, the gallery opens in landscape and closes itself on a rotation to portrait.
	 */
	private boolean backOnScreenChange;
	private ArrayList <String> imagesNames;
	private PointOfInterest pointOfInterest;
	/**
	 * Starts from what onCreate assumes, not from the device, and is updated only by
	 * onConfigurationChanged.
	 */
	private int currentOrientation;
	private long startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_gallery);

	    overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_in_place_holder);
		
		backOnScreenChange = false;
		pointOfInterestId = "";

		Bundle extrasBundle = getIntent().getExtras();
		if (extrasBundle != null) {
			pointOfInterestId = extrasBundle.getString("pointOfInterestId");
			currentPosition = extrasBundle.getInt("position", 0);
			backOnScreenChange = extrasBundle.getBoolean("backOnScreenChange", false);
		}
		
		if (backOnScreenChange) {
			// Locks to landscape on either side so the activity opens that way. After 1000 ms it
			// allows every sensor orientation, so a later turn to portrait can reach
			// onConfigurationChanged.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
			// allow only landscape orientations during 1 second
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				}
			}, 1000);
		}
		else {
			currentOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		
		// The adapter is built only when there is at least one image; otherwise the pager stays
		// empty and pointOfInterest is not read here.
		imagesNames = CityContentManager.getImagesByPointOfInterestId(pointOfInterestId, this);
		pointOfInterest = CityContentManager.getPointOfInterestById(pointOfInterestId, this);
		ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
		if (imagesNames.size() > 0) {
			// The constructor attaches itself to the pager, so no reference is kept.
			new PagerAdapter(pager, pointOfInterest.isCoupon());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (startTime == 0) {
			startTime = Calendar.getInstance().getTimeInMillis();
		}
		else if (Calendar.getInstance().getTimeInMillis() - startTime > 5 * 60 * 60 * 1000) {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// go back only if this is on portrait mode
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			Intent intent = new Intent();
			intent.putExtra("position", currentPosition);
			setResult(RESULT_OK, intent);
			super.onBackPressed();
			overridePendingTransition(R.anim.animation_fade_in_place_holder, R.anim.animation_fade_out);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// keep track if the current orientation has been changed before the user closes this activity
		super.onConfigurationChanged(newConfig);
		// Updated before the check below, because onBackPressed only proceeds once the recorded
		// orientation is portrait.
		currentOrientation = newConfig.orientation;
		
		// if the screen has been rotated to portrait, then close the activity
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && backOnScreenChange) {
			onBackPressed();
		}
	}
	
	private class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	    private final ViewPager mViewPager;
	    private boolean coupon;
	    
	    public PagerAdapter(ViewPager pager, boolean coupon) {
	        super(getSupportFragmentManager());
	        mViewPager = pager;
	        this.coupon = coupon;
	        mViewPager.setAdapter(this);
	        mViewPager.setOnPageChangeListener(this);
	        // Keeps every page alive: 5 images give a limit of 4. With a single image the limit is
	        // 0, which ViewPager raises to its default of 1.
	        mViewPager.setOffscreenPageLimit(imagesNames.size() - 1);
	        mViewPager.setSaveEnabled(true);
	        // Set after setAdapter so the saved position maps to an existing page.
	        mViewPager.setCurrentItem(currentPosition);
	    }

		@Override
		public int getCount() {
			return imagesNames.size();
		}
		
		@Override
	    public Fragment getItem(int position) {
			Fragment fragment;
			
			// When the point has a video, page 0 shows the player and the first image name is not
			// used; the page count still equals the number of images.
			if (position == 0 && pointOfInterest.isYouTubeVideo()) {
				fragment = getYouTubeFragment(pointOfInterest.getYouTubeId());
			}
			else {
				// Only page 0 can be marked as a coupon; the fourth argument is true unless the
				// gallery was opened with backOnScreenChange.
				fragment = GalleryImageFragment.newInstance(String.valueOf(pointOfInterest.getId()),
    													imagesNames.get(position),
    													position,
    													!backOnScreenChange,
    													(position == 0 && pointOfInterest.isCoupon()));
			}
			
	        return fragment;
	    }
		
		private YouTubePlayerSupportFragment getYouTubeFragment(final String youTubeId) {
			YouTubePlayerSupportFragment youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
			
			youTubePlayerFragment.initialize(Quadedor.getGoogleApiKey(), new YouTubePlayer.OnInitializedListener() {
				@Override
				public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
					// wasRestored means the player kept its earlier state, so the video is loaded
					// and set to fullscreen only on a fresh start.
					if (!wasRestored) {
						final YouTubePlayer player = youTubePlayer;
						player.loadVideo(youTubeId);
						player.setFullscreen(true);
						player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
					}
				}
				
				@Override
				public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
				}
			});
			
			return youTubePlayerFragment;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Stored so onBackPressed can return the last selected page.
			currentPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}
}
