/*
 * Represents a route as a category that also carries the ids of its points and a path of
 * coordinate maps. It passes a fixed empty slug, points order 2 and false flags to the category
 * constructor.
 */
package com.quadedor.data;

import java.util.ArrayList;
import java.util.HashMap;

public class Route extends Category
{
	private ArrayList<String> pointsOfInterestIds;
	private ArrayList<HashMap<String, Double>> path;
	
	public Route(int id, int parentId, String name, int position, ArrayList<String> pointsOfInterestIds, ArrayList<HashMap<String, Double>> path)
	{
		super(id, "", parentId, name, position, 2, "", "", "", false, false, false);
		// Both lists are copied, so later changes to the caller's lists do not reach the route.
		// The maps inside the path are shared, not copied.
		this.pointsOfInterestIds = new ArrayList<String>(pointsOfInterestIds);
		this.path = new ArrayList<HashMap<String, Double>>(path);
	}

	public ArrayList<String> getPointsOfInterestIds()
	{
		return pointsOfInterestIds;
	}

	public ArrayList<HashMap<String, Double>> getPath()
	{
		return path;
	}
	
}
