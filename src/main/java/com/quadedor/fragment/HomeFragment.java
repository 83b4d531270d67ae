/*
 * Builds the home menu by loading the top-level categories (parent id "0"), sorting them by
 * position and adding one row per category to the scroll view's linear layout. Each row's
 * background is the category image split into a sharp left part and a blurred right strip, with a
 * second, less blurred copy swapped in while the row is touched. One text size, computed from the
 * longest word across all names, is shared by every row. The toolbar's left button holds a preview
 * reload, Wi-Fi or search action, and MerakiManager callbacks (registered in onResume, released in
 * onPause) switch between Wi-Fi and search.
 */
package com.quadedor.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.Quadedor;
import com.quadedor.data.Category;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.MerakiManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.StyleManager.TypefacesType;
import com.quadedor.util.ImageEditor;
import com.quadedor.util.views.MainMenuScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Main menu fragment. It displays all main {@link Category}s in a fancy scroll view.
 */
public class HomeFragment extends QuadedorFragment implements MerakiManager.MerakiConnectionProgress,
		MerakiManager.MerakiAvailability {
	
	protected static final String TAG = "HomeFragment";

	protected RelativeLayout mainLayout;
	
	private MainMenuScrollView scrollView;
	private RelativeLayout searchButton;

	/**
	 * Current left toolbar icon and its handler. The mode setters and the Meraki callbacks write
	 * them, and requestToolbarLeftIcon passes them to the toolbar.
	 */
	public int leftIconDrawableId;
	public OnClickListener leftClickListener;
	
	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_home, container, false);

		// Parent id "0" selects the categories shown on the main menu.
		ArrayList<Category> categories = CityContentManager.getCategoriesByParentId("0", activity);
		
		// Sort categories by position.
		Collections.sort(categories, new Comparator<Category>() {
			@Override
			public int compare(Category lhs, Category rhs) {
				// Orders categories by ascending position. The same comparator is repeated in
				// refreshTexts, so rows and the list there line up.
				return lhs.getPosition() - rhs.getPosition();
			}
		});

		scrollView = (MainMenuScrollView) mainLayout.findViewById(R.id.scrollView);
		LinearLayout linearLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutMain);

		searchButton = (RelativeLayout) mainLayout.findViewById(R.id.relativeLayoutButtonSearch);

		TextView availablePromosTextView = (TextView) mainLayout.findViewById(R.id.textViewAvailablePromos);

		
		long promosCount = CityContentManager.getPointsOfInterestNumberWithPromo(activity);
		
		// With no promo points of interest, the promos button is removed from layout instead of
		// showing a count of 0.
		if (promosCount == 0) {
			searchButton.setVisibility(View.GONE);
		} else {
			searchButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.navigationFragment.showPromos();
				}
			});
			
			StyleManager.getInstance().setFont(TypefacesType.REGULAR, availablePromosTextView);
			// The count is prefixed to the localized label, for example 3 gives "3 " followed by
			// the available_promos string.
			availablePromosTextView.setText(promosCount + " " + getResources().getString(R.string.available_promos));
		}

		// Adjust text to have proper size
		float categoryNameTextViewTextSize = getCategoryNameTextViewTextSize(categories);
		
		// Add a row for each category.
		for (int i = 0; i < categories.size(); i++) {
			Category category = categories.get(i);
			// A row whose building throws is logged and left out. The loop index is still stored
			// as the tag, so refreshTexts can map the remaining rows back to this sorted list.
			try {
				View row = createRowForCategory(category, categoryNameTextViewTextSize);
				row.setTag(i);
				linearLayout.addView(row);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Sets the initial left toolbar mode. In non-preview builds, Meraki availability callbacks
		// can later switch it to Wi-Fi and back.
		if (Quadedor.isAppPreviewer()) {
			setPreviewMode();
		} else {
			setSearchMode();
		}

		return mainLayout;
	}
	
	/**
	 * Each mode setter stores the icon and listener first and applies them only while the fragment
	 * is visible. Otherwise they wait for a later requestToolbarLeftIcon call.
	 */
	private void setPreviewMode() {
		leftIconDrawableId = R.drawable.button_home_reload;
		leftClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onRestartApp();
			}
		};
		
		if (isVisible())
			requestToolbarLeftIcon();
	}
	
	private void setMerakiMode() {
		leftIconDrawableId = R.drawable.button_home_wifi;
		leftClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onConnectWifiButton();
			}
		};
		
		if (isVisible())
			requestToolbarLeftIcon();
	}
	
	private void setSearchMode() {
		leftIconDrawableId = R.drawable.button_home_search_states;
		leftClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showInstantSearch();
			}
		};
		
		if (isVisible())
			requestToolbarLeftIcon();
	}
	
	@Override
	public void requestToolbarTitle() {
		// The title is shown upper-cased.
		setToolbarTitle(getResources().getString(R.string.app_content_title).toUpperCase());
	}

	@Override
	public void requestToolbarRightIcon() {
		setToolbarRightButton(R.drawable.button_menu_states, new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openNavigationDrawer();
			}
		});
	}
	
	@Override
	public void requestToolbarLeftIcon() {
		setToolbarLeftButton(leftIconDrawableId, leftClickListener);
	}
	
	@Override
	public void requestToolbarColor() {
		setToolbarColor(Color.BLACK);
	}
	
	@Override
	protected void requestRequestedOrientation() {
		// The home screen is locked to portrait.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// On resources whose screen_size is not "normal", the content frame is moved to the back
		// of the drawing order and the rows are made fully opaque again, undoing a fade-out.
		if (!getResources().getString(R.string.screen_size).equals("normal")) {
			restoreViewHierarchy();
			fadeMainMenu(false);
		}
		
		// This fragment is registered as both the connection-progress and the availability
		// listener.
		MerakiManager.getInstance(getActivity()).onResume(getActivity(), this, this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration made in onResume.
		MerakiManager.getInstance(getActivity()).onPause(getActivity());
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}

	public void scrollUp() {
		// Jumps straight to the top of the category list, without animation.
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Updates the names shown in the category rows and adjusts their layout to the new texts.
	 */
	public void refreshTexts() {
		// Categories are loaded again so rows show the current names. Icons and backgrounds are
		// left as they are, and only names and vertical margins are recalculated.
		ArrayList<Category> categories = CityContentManager.getCategoriesByParentId("0", activity);
		LinearLayout linearLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutMain);

		// Sort categories by position, as in onCreateView.
		Collections.sort(categories, new Comparator<Category>() {
			@Override
			public int compare(Category lhs, Category rhs) {
				return lhs.getPosition() - rhs.getPosition();
			}
		});

		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			View row = linearLayout.getChildAt(i);

			if (row != null) {
				// Each row is tagged with the index of its category in the list sorted by
				// position, so skipped rows do not shift the categories of later rows.
				Category category = categories.get((Integer) row.getTag());

				ImageView blurredImageSpace = (ImageView) row.findViewById(R.id.imageViewPlaceholderBottom);
				ImageView iconImageView = (ImageView) row.findViewById(R.id.imageViewCategoryIcon);
				TextView nameTextView = (TextView) row.findViewById(R.id.textViewCategoryName);

				nameTextView.setText(category.getName().toUpperCase());

				// The blurred strip's width is the space the name and icon have to fit in.
				int blurredImageWidth = (int) getResources().getDimension(R.dimen.main_menu_row_button);
				float nameTextViewWidth = adjustTextViewWidthToContent(nameTextView, category.getName().toUpperCase(), blurredImageWidth);
				
				File filesDir = activity.getFilesDir();
				Bitmap iconImage = BitmapFactory.decodeFile(filesDir == null ? "" : filesDir.getAbsolutePath() + "/" + category.getIconName());
				int iconHeight = 0;
				
				if (iconImage != null)
					iconHeight = iconImage.getHeight(); 
				
				int widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) nameTextViewWidth, MeasureSpec.EXACTLY);
				int heightMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
				
				// Measuring the name at its exact width gives its wrapped height for the margin
				// below. For example, a 120 px placeholder, 48 px icon and 30 px text give (120 -
				// 48 - 30) / 3 = 14 px.
				nameTextView.measure(widthMeasureSpec, heightMeasureSpec);

				// Content is surrounded by two margins with the same size.
				// That's why size is divided (integer) by 3. Additional 4dp was added to icon top margin to center it in row.
				int topMargin = (blurredImageSpace.getMeasuredHeight() - iconHeight - nameTextView.getMeasuredHeight()) / 3;

				// Layout params for icon are in fact available.
				RelativeLayout.LayoutParams iconImageViewLayoutParams = 
						(RelativeLayout.LayoutParams) iconImageView.getLayoutParams();

				if (iconImageViewLayoutParams != null)
					iconImageViewLayoutParams.topMargin = topMargin + (int) 
							TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

				// Layout params for name text view are in fact available.
				RelativeLayout.LayoutParams nameTextViewLayoutParams = 
						(RelativeLayout.LayoutParams) nameTextView.getLayoutParams();

				// The name sits 2dp higher than the computed margin, while the icon is pushed 4dp
				// lower.
				if (nameTextViewLayoutParams != null)
					nameTextViewLayoutParams.topMargin = topMargin - (int) 
							TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
			}
		}
	}

	/**
	 * Makes fade animation to hide/show main menu. It hides/shows rows of categories of main menu.
	 * 
	 * @param fadeOut True if make fade out animation, false if make fade in animation.
	 */
	public void fadeMainMenu(boolean fadeOut) {
		AlphaAnimation alphaAnimation;
		
		// Fade-out runs for 100 ms down to alpha 0. Fade-in is a zero-length animation that holds
		// alpha 1, so the rows reappear at once.
		if (fadeOut) {
			alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(100);
		} else {
			alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
			alphaAnimation.setDuration(0);
		}
		
		// Fill-after keeps the final alpha after the animation ends, so faded-out rows stay hidden
		// until another call.
		alphaAnimation.setFillAfter(true);
		LinearLayout linearLayout = (LinearLayout) mainLayout.findViewById(R.id.linearLayoutMain);
		linearLayout.startAnimation(alphaAnimation);
	}
	
	/**
	 * Returns the width the name view should use. This is maxWidth minus the current side margins,
	 * unless the longest word is wider. In that case the margins are set so the word is centred in
	 * maxWidth, and the word's width is returned. For example, maxWidth 200 with margins 20 and 20
	 * leaves 160. A 180 px word gives margins of 10 each and returns 180, while a 150 px word
	 * returns 160. Without layout params it returns 0.
	 */
	protected float adjustTextViewWidthToContent(TextView textView, String content, int maxWidth) {
		// Layout params for text view are in fact available.
		RelativeLayout.LayoutParams nameTextViewLayoutParams = 
				(RelativeLayout.LayoutParams) textView.getLayoutParams();

		int nameTextViewWidth = 0;

		if (nameTextViewLayoutParams != null)
			nameTextViewWidth = maxWidth - nameTextViewLayoutParams.leftMargin - nameTextViewLayoutParams.rightMargin;

		String longestWord = "";

		// Words are split on single spaces. The longest is chosen by character count, not pixel
		// width, and ties keep the first word.
		for (String word : content.split(" ")) {
			if (word.length() > longestWord.length())
				longestWord = word;
		}

		// Measuring name text view width and adjusting margins.
		Paint paint = textView.getPaint();
		// Measured with the view's own paint, so font and text size must already be set on the
		// view.
		float measuredTextWidth = paint.measureText(longestWord);
		if (measuredTextWidth > nameTextViewWidth && nameTextViewLayoutParams != null) {
			float delta = maxWidth - measuredTextWidth;
			nameTextViewLayoutParams.leftMargin = (int) (delta / 2f);
			nameTextViewLayoutParams.rightMargin = (int) (delta / 2f);
			textView.setLayoutParams(nameTextViewLayoutParams);
		} else {
			measuredTextWidth = nameTextViewWidth;
		}
		
		return measuredTextWidth;
	}
	/**
	 * Moves main menu fragment's content (Category rows) to bottom of layout's children.
	 */
	public void restoreViewHierarchy() {
		// Re-adding at index 0 puts the content frame first among the layout's children, so every
		// other child draws above it.
		View fragmentLayout = mainLayout.findViewById(R.id.frameLayoutContent);
		mainLayout.removeView(fragmentLayout);
		mainLayout.addView(fragmentLayout, 0);
	}
	
	/**
	 * Obtains text size for name TextView to fit available space on row.
	 */
	private float getCategoryNameTextViewTextSize(ArrayList<Category> categories) {
		// Stays 0 if the probe row fails to inflate. That 0 is then applied to every row as its
		// text size.
		float textSize = 0;
		String longestWord = "";
		
		for (Category category : categories) {
			for (String word : category.getName().split(" "))
				if (word.length() > longestWord.length())
					longestWord = word;
		}
		
		ViewGroup parent = (ViewGroup) mainLayout.findViewById(R.id.linearLayoutMain);
		// A probe row is inflated only to measure the placeholder. It is never added to the
		// layout.
		View rowView = activity.getLayoutInflater().inflate(R.layout.row_home, parent, false);
		
		if (rowView != null) {
			ImageView blurredImageSpace = (ImageView) rowView.findViewById(R.id.imageViewPlaceholderBottom);
			TextView categoryNameTextView = (TextView) rowView.findViewById(R.id.textViewCategoryName);

			StyleManager.getInstance().setFont(TypefacesType.REGULAR, categoryNameTextView);
			
			int widthMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
			
			blurredImageSpace.measure(widthMeasureSpec, heightMeasureSpec);
			
			float rowNameHorizontalMarginDp = 8.5f;
			// Converts 8.5dp to pixels and truncates. The usable name width is the placeholder
			// width minus this margin on each side.
			int rowNameHorizontalMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowNameHorizontalMarginDp, getResources().getDisplayMetrics());
			
			int maxTextViewWidth = blurredImageSpace.getMeasuredWidth() - 2 * rowNameHorizontalMarginPx;
			
			Paint paint = new Paint();
			// A copy of the paint is used because fitTextOnWidth changes its text size, which
			// would otherwise alter the probe view.
			paint.set(categoryNameTextView.getPaint());
			paint.setTextSize(categoryNameTextView.getTextSize());
			
			// The layout's default size is only shrunk when the longest word does not fit at that
			// size.
			if (paint.measureText(longestWord) > maxTextViewWidth) {
				textSize = fitTextOnWidth(longestWord, categoryNameTextView.getTextSize(), maxTextViewWidth, paint);
			} else {
				textSize = categoryNameTextView.getTextSize();
			}
		}
		
		return textSize;
	}
	
	/**
	 * Inflates and sets layout for single Category row. 
	 * 
	 * @param category {@link Category} for which the row will be created.
	 * @return Category row view.
	 */
	protected View createRowForCategory(final Category category, float nameTextViewTextSize) {
		// Inflated against the list for its layout params but not attached. onCreateView adds the
		// returned row.
		ViewGroup parent = (ViewGroup) mainLayout.findViewById(R.id.linearLayoutMain);
		View row = activity.getLayoutInflater().inflate(R.layout.row_home, parent, false);

		if (row != null) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			ImageView blurredImageSpace = (ImageView) row.findViewById(R.id.imageViewPlaceholderBottom);
			final ImageView backgroundImageView = (ImageView) row.findViewById(R.id.imageViewBackground);
			ImageView lightLineImageView = (ImageView) row.findViewById(R.id.imageViewLightLine);
			ImageView shadowLineImageView = (ImageView) row.findViewById(R.id.imageViewShadowLine);
			ImageButton rowButton = (ImageButton) row.findViewById(R.id.imageButtonRow);
			ImageView iconImageView = (ImageView) row.findViewById(R.id.imageViewCategoryIcon);
			TextView nameTextView = (TextView) row.findViewById(R.id.textViewCategoryName);

			int widthSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
			int heightSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
			// The placeholder's unconstrained height is needed later for the vertical margin
			// calculation.
			blurredImageSpace.measure(widthSpec, heightSpec);

			// CREATING IMAGES
			File filesDir = activity.getFilesDir();
			String imageFileName = filesDir == null ? "" : filesDir.getAbsolutePath() + "/" + category.getImageName();
			Bitmap backgroundImage = BitmapFactory.decodeFile(imageFileName);

			// Scaled to screen width with the aspect ratio kept. For example, a 540x300 image on a
			// 1080 px wide screen becomes 1080x600.
			backgroundImage = Bitmap.createScaledBitmap(backgroundImage, 
					displayMetrics.widthPixels, 
					displayMetrics.widthPixels * backgroundImage.getHeight() / backgroundImage.getWidth(), true);

			int blurredImageWidth = (int) getResources().getDimension(R.dimen.main_menu_row_button);

			// Right padding equal to the strip width stops the light and shadow lines before the
			// blurred strip.
			lightLineImageView.setPadding(0, 0, blurredImageWidth, 0);
			shadowLineImageView.setPadding(0, 0, blurredImageWidth, 0);

			// Bitmap with the same width as device screen. It will take portions of pressed and not pressed 
			// (blurred) bitmaps to join them and prepare background to row.
			final Bitmap notPressedBackgroundImage;
			final Bitmap pressedBackgroundImage;

			// Obtaining sharp image.
			Bitmap sharpImage = ImageEditor.obtainBitmapPortion(backgroundImage, 
					0, 
					0, 
					backgroundImage.getWidth() - blurredImageWidth, 
					backgroundImage.getHeight());

			// Obtaining blurred image and making two copies for pressed and not pressed states.
			Bitmap blurredImage = ImageEditor.obtainBitmapPortion(backgroundImage, 
					-(backgroundImage.getWidth() - blurredImageWidth), 
					0, 
					blurredImageWidth, 
					backgroundImage.getHeight());

			// Two blur strengths are made from the same strip: 10 for the pressed state and 16 for
			// the resting state.
			Bitmap pressedBlurredImage = ImageEditor.blurBitmap(blurredImage, 10);
			Bitmap notPressedBlurredImage = ImageEditor.blurBitmap(blurredImage, 16);
			// The unblurred strip is recycled only after both blurred copies have been made from
			// it.
			blurredImage.recycle();
			
			backgroundImage = ImageEditor.joinBitmapsHorizontally(sharpImage, notPressedBlurredImage);
			notPressedBackgroundImage = backgroundImage;

			pressedBackgroundImage = ImageEditor.joinBitmapsHorizontally(sharpImage, pressedBlurredImage);

			// Setting final background image.
			backgroundImageView.setImageBitmap(notPressedBackgroundImage);

			// Only down and up swap the background and button drawables.
			rowButton.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						backgroundImageView.setImageBitmap(pressedBackgroundImage);
						((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.button_home_row_pressed));

						break;

					case MotionEvent.ACTION_UP:
						backgroundImageView.setImageBitmap(notPressedBackgroundImage);
						((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.button_home_row));
						break;

					default:
						break;
					}
					
					// Returning false leaves the event unconsumed, so the click listener below
					// still fires.
					return false;
				}
			});
			
			rowButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.navigationFragment.showCategoryContent(category);
				}
			});

			Bitmap iconImage = BitmapFactory.decodeFile(
					filesDir == null ? "" : filesDir.getAbsolutePath() + "/" + category.getIconName());
			iconImageView.setImageBitmap(iconImage);
			
			StyleManager.getInstance().setFont(TypefacesType.REGULAR, nameTextView);

			nameTextView.setText(category.getName().toUpperCase());
			nameTextView.setTextColor(getResources().getColor(R.color.main_menu_text));
			// Applies the shared pixel size computed once in onCreateView, so every row has the
			// same name size.
			nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextViewTextSize);
			nameTextView.setShadowLayer(1, 0, 1, Color.WHITE);
			
			// Called after the font and size are set, because the width check measures with the
			// view's paint.
			float nameTextViewWidth = adjustTextViewWidthToContent(nameTextView, category.getName().toUpperCase(), blurredImageWidth);

			int iconHeight = 0;
			
			if (iconImage != null)
				iconHeight = iconImage.getHeight(); 

			int widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) nameTextViewWidth, MeasureSpec.EXACTLY);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
			
			nameTextView.measure(widthMeasureSpec, heightMeasureSpec);

			// Content is surrounded by two margins with the same size.
			// That's why size is divided (integer) by 3. Additional 4dp was added to icon top margin to center it in row.
			int topMargin = (blurredImageSpace.getMeasuredHeight() - iconHeight - nameTextView.getMeasuredHeight()) / 3;

			// Layout params for icon are in fact available.
			RelativeLayout.LayoutParams iconImageViewLayoutParams = 
					(RelativeLayout.LayoutParams) iconImageView.getLayoutParams();

			if (iconImageViewLayoutParams != null)
				iconImageViewLayoutParams.topMargin = topMargin + (int) 
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

			// Layout params for name text view are in fact available.
			RelativeLayout.LayoutParams nameTextViewLayoutParams = 
					(RelativeLayout.LayoutParams) nameTextView.getLayoutParams();

			if (nameTextViewLayoutParams != null)
				nameTextViewLayoutParams.topMargin = topMargin - (int) 
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
			}
			
		return row;
	}
	
	/**
	 * Checks if specified text fits in specified width, using specified paint. 
	 * 
	 * @param text Text to fit.
	 * @param maxTextSize Upper bound of the searched text size.
	 * @param width Available width in pixels.
	 * @param paint Paint used to measure the text.
	 * @return Text size (in pixels) which fits in specified width. If width is not positive - returns 0.
	 */
	private float fitTextOnWidth(String text, float maxTextSize, int width, Paint paint) {
		// A non-positive width gives 0 without any measuring.
		if (width <= 0)
			return 0;
		
		// This is a binary search between 2 and maxTextSize that stops once the gap is at most
		// 0.5. textSize only moves up to sizes measured narrower than width, so the result is 2 or
		// a size that fit. For example, with max 40, if 21 fits and 30.5 does not, the range
		// narrows to 21 to 30.5. The paint is left at the last tested size.
		float textSize = 2f;
		float precision = 0.5f;

		// Binary search to fit text in specified width.
		while ((maxTextSize - textSize) > precision) {
			float size = (textSize + maxTextSize) / 2;
			paint.setTextSize(size);
			
			if (paint.measureText(text) >= width)
				maxTextSize = size;
			else
				textSize = size;
		}

		return textSize;
	}

	@Override
	public void onMerakiWifiAvailable() {
		// Wi-Fi availability replaces the search action with the Wi-Fi connect action.
		setMerakiMode();
	}

	@Override
	public void onMerakiWifiUnavailable() {
		setSearchMode();
	}
	
	@Override
	public void onStartConnection() {
		try {
			// During connection the left icon becomes an animation drawable, which is then started
			// on the navigation's back button. A missing view or a drawable of another type is
			// silently ignored.
			leftIconDrawableId = R.drawable.animation_meraki_wifi_button;
			
			if (isVisible())
				requestToolbarLeftIcon();
			
			AnimationDrawable frameAnimation = (AnimationDrawable) getNavigation().backButton.getDrawable();
			
			frameAnimation.setEnterFadeDuration(500);
			frameAnimation.setExitFadeDuration(500);
			frameAnimation.start();
		} catch (ClassCastException | NullPointerException e) {}
	}
	
	@Override
	public void onFinisConnection(boolean connected) {
		
		// After connection the icon shows the pressed Wi-Fi variant, and after a failure it shows
		// the plain Wi-Fi icon.
		if (connected)
			leftIconDrawableId = R.drawable.button_home_wifi_pressed;
		else
			leftIconDrawableId = R.drawable.button_home_wifi;
		
		if (isVisible())
			requestToolbarLeftIcon();
	}
}
