package com.quadedor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.quadedor.manager.DataManager;
import com.quadedor.util.views.tutorial.TutorialAdapter;
import com.quadedor.util.views.tutorial.TutorialPageData;
import com.quadedor.util.views.tutorial.TutorialPageFragment;

import java.util.ArrayList;

/**
 * The Class TutorialActivity.
 */
public class TutorialActivity extends AppCompatActivity implements TutorialPageFragment.OnNextListener {

	// The view pager
	private ViewPager viewPager;

	// The adapter
	private TutorialAdapter adapter;

	// The close button
	private ImageButton closeButton;

	private ArrayList<TutorialPageData> tutorialPages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
        overridePendingTransition(R.anim.animation_fade_in, R.anim.animation_fade_out);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Any screen_size other than "normal" locks the activity to portrait, following the
		// sensor's orientation.
		if (!getResources().getString(R.string.screen_size).equals("normal")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		viewPager = (ViewPager) this.findViewById(R.id.viewPagerTutorial);
		closeButton = (ImageButton) this.findViewById(R.id.imageButtonTutorialClose);
		
		tutorialPages = DataManager.getInstance().getTutorialData();

		adapter = new TutorialAdapter(getSupportFragmentManager(), tutorialPages, this);
		viewPager.setAdapter(adapter);

		// Set the click listener on the close button
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseButton();
			}
		});
	}
	
	/**
	 * Extras from the launching intent are forwarded so MainActivity receives the same data, such
	 * as deep-link fields. The tutorial finishes, so back on the main screen does not return to it.
	 */
	private void onCloseButton() {
		try {
			Bundle extras = getIntent().getExtras();
	        Intent intent = new Intent(this, MainActivity.class);
	        if (extras != null) {  
				intent.putExtras(extras);
	        }
			this.startActivity(intent);
			finish();
        } catch (NullPointerException e) {}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
	}

	@Override
	public void onNextButton(int currentPage) {
		// On the last page, where currentPage + 1 equals the page count, Next behaves like close;
		// otherwise it scrolls forward with animation.
		if (adapter.getCount() == currentPage + 1) {
			onCloseButton();
		}else {
			// scroll to next item
			viewPager.setCurrentItem(currentPage + 1, true);
		}
	}


}
