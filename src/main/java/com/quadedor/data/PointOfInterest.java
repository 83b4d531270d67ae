/*
 * Holds one point of interest with its contact details, promo content and coordinates, and also
 * provides static helpers that sort lists of points. A point whose latitude and longitude are both
 * zero is treated as having no location, and the helpers put such points after the located ones.
 * The three ordering methods change the list they are given: they remove entries from it or sort
 * it in place, and they return a new list. Ordering by position may look up categories through the
 * content manager. Ordering by distance falls back to alphabetical order when the location manager
 * has no current location.
 */
package com.quadedor.data;

import com.quadedor.Quadedor;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.QuadedorLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PointOfInterest
{
	private int id;
	private String slug;
	private int categoryId;
	private String name;
	private int orderNumber;
	private String description;
	private String address;
	private String phone;
	private String email;
	private String website;
	private String facebook;
	private String twitter;
	private String schedule;
	private String prices;
	private String others;
	private String promoTitle;
	private String promoText;
	private String promoImage;
	/**
	 * A latitude and longitude of exactly 0 together mean "no location" for the ordering helpers
	 * below.
	 */
	private float latitude;
	private float longitude;
	private boolean bookable;
	private boolean coupon;
	private String tip;
	
	public PointOfInterest(int id, String slug, int categoryId, String name, int orderNumber, String description, String address, String phone, String email, String website, String facebook, String twitter, String schedule, String prices, String others, String promoTitle, String promoText, String promoImage, float latitude, float longitude, boolean bookable, boolean coupon, String tip)
	{
		super();
		this.id = id;
		this.slug = slug;
		this.categoryId = categoryId;
		this.name = name;
		this.orderNumber = orderNumber;
		this.description = description;
		this.address = address;
		this.phone = phone;
		this.email = email;
		this.website = website;
		this.facebook = facebook;
		this.twitter = twitter;
		this.schedule = schedule;
		this.prices = prices;
		this.others = others;
		this.promoTitle = promoTitle;
		this.promoText = promoText;
		this.promoImage = promoImage;
		this.latitude = latitude;
		this.longitude = longitude;
		this.bookable = bookable;
		this.coupon = coupon;
		this.tip = tip;
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getSlug()
	{
		return slug;
	}
	
	public int getCategoryId()
	{
		return categoryId;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getOrderNumber()
	{
		return orderNumber;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getAddress()
	{
		return address;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getEmail()
	{
		return email;
	}

	public String getWebsite()
	{
		return website;
	}

	public String getFacebook()
	{
		return facebook;
	}

	public String getTwitter()
	{
		return twitter;
	}

	public String getSchedule()
	{
		return schedule;
	}

	public String getPrices()
	{
		return prices;
	}

	public String getOthers()
	{
		return others;
	}

	public String getPromoTitle()
	{
		return promoTitle;
	}

	public String getPromoText()
	{
		return promoText;
	}

	public String getPromoImage()
	{
		return promoImage;
	}

	public float getLatitude()
	{
		return latitude;
	}
	
	public float getLongitude()
	{
		return longitude;
	}

	public boolean isBookable()
	{
		return this.bookable;
	}
	
	public String getTip() {
		return tip;
	}

	public boolean isCoupon() {
		return coupon;
	}

	/**
	 * A null website makes contains throw, and the catch turns that into false.
	 */
	public boolean isYouTubeVideo() {
		boolean isVideo = false;
		try {
			isVideo = getWebsite().contains("www.youtube.com");
		} catch (NullPointerException e) {}
		return isVideo;
	}
	
	/**
	 * Returns the text after "watch?v=" up to the next '&'. If the marker is missing, returns an
	 * empty string.
	 */
	public String getYouTubeId() {
		String id = "";
		if (isYouTubeVideo()) {
			int firstIndex = getWebsite().indexOf("watch?v=");
			if (firstIndex >= 0) {
				id = getWebsite().substring(firstIndex+8);
				int endIndex = id.indexOf('&');
				if (endIndex >= 0) {
					id = id.substring(0, endIndex);
				}
			}
		}
		return id;
	}

	public boolean isPdf() {
		boolean isPdf = false;
		try {
			// The suffix test is case-sensitive, so ".PDF" does not match. A null website is
			// caught and gives false.
			isPdf = getWebsite().endsWith(".pdf");
		} catch (NullPointerException e) {}
		return isPdf;
	}
	
	/**
	 * The argument is changed: points without a location are removed from it, and it is then
	 * sorted in place. The result has the located points by name, ignoring case, followed by the
	 * points without a location, also by name.
	 */
	public static ArrayList<PointOfInterest> orderPointsOfInterestAlphabetically(ArrayList<PointOfInterest> pointsOfInterest) {
		
		ArrayList<PointOfInterest> orderedPointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterest.size());
		ArrayList<PointOfInterest> unlocalizedPointsOfInterest = new ArrayList<PointOfInterest>();
		
		for (PointOfInterest pointOfInterest : pointsOfInterest) {
			// Both coordinates must be 0. A point at (0, 5) stays among the located ones.
			if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
				unlocalizedPointsOfInterest.add(pointOfInterest);
			}
		}
		
		// Removing in a second pass avoids changing the list while the for-each loop above walks
		// it. Since equals is not overridden here, remove matches by identity.
		for (PointOfInterest pointOfInterest : unlocalizedPointsOfInterest) {
			pointsOfInterest.remove(pointOfInterest);
		}
		
		Comparator<PointOfInterest> pointOfInterestComparator = new Comparator<PointOfInterest>() {
			public int compare(PointOfInterest pointOfInterest1, PointOfInterest pointOfInterest2) {
				// A null name throws NullPointerException from compareToIgnoreCase, so every point
				// needs a name.
				return pointOfInterest1.getName().compareToIgnoreCase(pointOfInterest2.getName());
			}
		};
		
		Collections.sort(pointsOfInterest, pointOfInterestComparator);
		orderedPointsOfInterest.addAll(pointsOfInterest);
		
		Collections.sort(unlocalizedPointsOfInterest, pointOfInterestComparator);
		orderedPointsOfInterest.addAll(unlocalizedPointsOfInterest);
		
		return orderedPointsOfInterest;
		
	}

	public static ArrayList<PointOfInterest> orderPointsOfInterestByPosition(ArrayList<PointOfInterest> pointsOfInterest) {
		
		ArrayList<PointOfInterest> orderedPointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterest.size());
		ArrayList<String> categoriesIds = new ArrayList<String>();
		
		for (PointOfInterest pointOfInterest : pointsOfInterest) {
			// Collects the distinct category ids, in order of first appearance, to decide between
			// the one-category and the many-category layout.
			String categoryId = String.valueOf(pointOfInterest.getCategoryId());
			if (!categoriesIds.contains(categoryId)) {
				categoriesIds.add(categoryId);
			}
		}
		
		Comparator<PointOfInterest> pointOfInterestComparator = new Comparator<PointOfInterest>() {
			public int compare(PointOfInterest pointOfInterest1, PointOfInterest pointOfInterest2) {
				// Sorts ascending by order number.
				return pointOfInterest1.getOrderNumber() - pointOfInterest2.getOrderNumber();
			}
		};

		// With a single category, the result is the same split as the alphabetical order, but
		// sorted by order number: located points first, then points without a location. The
		// argument is changed in the same way.
		if (categoriesIds.size() == 1) {
			
			ArrayList<PointOfInterest> unlocalizedPointsOfInterest = new ArrayList<PointOfInterest>();
			
			for (PointOfInterest pointOfInterest : pointsOfInterest) {
				if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
					unlocalizedPointsOfInterest.add(pointOfInterest);
				}
			}
			
			for (PointOfInterest pointOfInterest : unlocalizedPointsOfInterest) {
				pointsOfInterest.remove(pointOfInterest);
			}
			
			Collections.sort(pointsOfInterest, pointOfInterestComparator);
			orderedPointsOfInterest.addAll(pointsOfInterest);
			
			Collections.sort(unlocalizedPointsOfInterest, pointOfInterestComparator);
			orderedPointsOfInterest.addAll(unlocalizedPointsOfInterest);

		} else {

			// With several categories, each id is turned back into a Category so the groups can be
			// ordered by category position.
			ArrayList<Category> categories = new ArrayList<Category>(categoriesIds.size());
			
			for (String categoryId : categoriesIds) {
				categories.add(CityContentManager.getCategoryById(categoryId, Quadedor.getAppContext()));
			}
			
			Comparator<Category> categoryComparator = new Comparator<Category>() {
				public int compare(Category category1, Category category2) {
					return category1.getPosition() - category2.getPosition();
				}
			};
			
			Collections.sort(categories, categoryComparator);
			
			ArrayList<PointOfInterest> unlocalizedPointsOfInterest = new ArrayList<PointOfInterest>(categories.size());
			
			for (Category category : categories) {
				
				ArrayList<PointOfInterest> categoryPointsOfInterest = new ArrayList<PointOfInterest>();
				ArrayList<PointOfInterest> categoryUnlocalizedPointsOfInterest = new ArrayList<PointOfInterest>();
				
				// Walking backwards lets remove(i) run without shifting the indexes that are still
				// to be visited. Each matching point is moved out of the argument and into its
				// group.
				for (int i = pointsOfInterest.size() - 1; i >= 0; i--) {
					PointOfInterest pointOfInterest = pointsOfInterest.get(i);
					if (pointOfInterest.getCategoryId() == category.getId()) {
						if (pointOfInterest.getLatitude() == 0 && pointOfInterest.getLongitude() == 0) {
							categoryUnlocalizedPointsOfInterest.add(pointsOfInterest.remove(i));
						} else {
							categoryPointsOfInterest.add(pointsOfInterest.remove(i));
						}
					}
				}
				
				Collections.sort(categoryPointsOfInterest, pointOfInterestComparator);
				orderedPointsOfInterest.addAll(categoryPointsOfInterest);

				Collections.sort(categoryUnlocalizedPointsOfInterest, pointOfInterestComparator);
				// Points without a location are gathered across all categories and added only
				// after every located group. For categories A (position 1) and B (position 2), the
				// result is: located A, located B, unlocalized A, unlocalized B. Each group is
				// sorted by order number.
				unlocalizedPointsOfInterest.addAll(categoryUnlocalizedPointsOfInterest);
				
			}

			orderedPointsOfInterest.addAll(unlocalizedPointsOfInterest);
			
		}
		
		return orderedPointsOfInterest;
		
	}

	/**
	 * This empties the argument in both branches. Without a current location it delegates to the
	 * alphabetical order, which removes points and sorts in place. Otherwise it repeatedly takes
	 * the nearest remaining point, so the cost grows with the square of the list size.
	 */
	public static ArrayList<PointOfInterest> orderPointsOfInterestByDistance(ArrayList<PointOfInterest> pointsOfInterest) {
		
		ArrayList<PointOfInterest> orderedPointsOfInterest = new ArrayList<PointOfInterest>(pointsOfInterest.size());
		
		if (QuadedorLocationManager.getInstance().getCurrentLocation() == null) {
			
			orderedPointsOfInterest = orderPointsOfInterestAlphabetically(pointsOfInterest);
			
		} else {
			
			while (pointsOfInterest.size() > 0) {
				int nearerIndex = getNearerPointOfInterestIndex(pointsOfInterest);
				orderedPointsOfInterest.add(pointsOfInterest.remove(nearerIndex));
			}
			
		}
		
		return orderedPointsOfInterest;
		
	}
	
	// Private methods
	
	private static int getNearerPointOfInterestIndex(ArrayList<PointOfInterest> pointsOfInterest) {
		
		// The search starts at index 0 with the largest double, and a strictly closer point only
		// wins if it has a location. If every point lacks a location, index 0 is returned, so such
		// points come out in their input order.
		int nearerPointOfInterestIndex = 0;
		double nearerPointOfInterestDistance = Double.MAX_VALUE;
		
		for (int i = 0; i < pointsOfInterest.size(); i++) {
			
			boolean nearerFound = false;
			double pointOfInterestDistance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointsOfInterest.get(i).getLatitude(), pointsOfInterest.get(i).getLongitude());
			
			if (pointOfInterestDistance < nearerPointOfInterestDistance) {
				
				PointOfInterest newPointOfInterest = pointsOfInterest.get(i);
				
				// Here a point counts as located if either coordinate is non-zero.
				if (newPointOfInterest.getLatitude() != 0 || newPointOfInterest.getLongitude() != 0) {
					nearerFound = true;
				}
				
			} else if (pointOfInterestDistance == nearerPointOfInterestDistance) {
				
				PointOfInterest newPointOfInterest = pointsOfInterest.get(i);
				PointOfInterest nearerPointOfInterest = pointsOfInterest.get(nearerPointOfInterestIndex);
				boolean newOne = false;
				
				// On an exact tie, a point without a location never replaces a located one, while
				// a located point replaces one without a location. In this tie check, "located"
				// means both coordinates are non-zero.
				if ((newPointOfInterest.getLatitude() == 0 && newPointOfInterest.getLongitude() == 0) &&
						(nearerPointOfInterest.getLatitude() != 0 && nearerPointOfInterest.getLongitude() != 0)) {
					continue;
				} else if ((newPointOfInterest.getLatitude() != 0 && newPointOfInterest.getLongitude() != 0) &&
						(nearerPointOfInterest.getLatitude() == 0 && nearerPointOfInterest.getLongitude() == 0)) {
					newOne = true;
				} else {
					// When two points are at the same distance in the same category, the one with
					// the smaller order number wins. For different categories, the earlier index
					// is kept.
					if (newPointOfInterest.getCategoryId() == nearerPointOfInterest.getCategoryId()) {
						if (newPointOfInterest.getOrderNumber() < nearerPointOfInterest.getOrderNumber()) {
							newOne = true;
						}
					}
				}
				
				if (newOne) {
					nearerFound = true;
				}
				
			}
			
			if (nearerFound) {
				nearerPointOfInterestIndex = i;
				nearerPointOfInterestDistance = pointOfInterestDistance;
			}
			
		}

		return nearerPointOfInterestIndex;
		
	}
	
}
