/*
 * Holds one menu category and works out which kind of screen it opens from substrings of its slug.
 * The flags and image or icon names are stored as given and only read back. Categories can be
 * sorted by their position field with the nested comparator. Its subclass for routes reuses the
 * same constructor.
 */
package com.quadedor.data;

import java.io.Serializable;
import java.util.Comparator;

public class Category implements Serializable
{
	public enum CATEGORY_TYPE {
		MENU, SUBMENU, VILLAS, PROFILE, WEBVIEW, FAVORITE, SEARCH
	};
	
	private int id;
	private String slug;
	private int parentId;
	private String name;
	private int position;
	private int pointsOrder;
	private String imageName;
	private String iconName;
	private String highlighted;
	private boolean showGallery;
	private boolean hideAll;
	private boolean hideMap;

    private Object type;
	
	public Category(int id, String slug, int parentId, String name, int position, int pointsOrder, String imageName, String iconName, String highlighted, boolean showGallery, boolean hideAll, boolean hideMap)
	{
		super();
		this.id = id;
		this.slug = slug;
		this.parentId = parentId;
		this.name = name;
		this.position = position;
		this.pointsOrder = pointsOrder;
		this.imageName = imageName;
		this.iconName = iconName;
		this.highlighted = highlighted;
		this.showGallery = showGallery;
		this.hideAll = hideAll;
		this.hideMap = hideMap;
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getSlug()
	{
		return slug;
	}

	public int getParentId()
	{
		return parentId;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getPosition()
	{
		return position;
	}
	
	public int getPointsOrder()
	{
		return pointsOrder;
	}
	
	public String getImageName() {
		return imageName;
	}

	public String getIconName() {
		return iconName;
	}

	public String getHighlighted() {
		return highlighted;
	}

	public boolean getShowGallery() {
		return showGallery;
	}

	public boolean hideAll() {
		return hideAll;
	}

	public boolean hideMap() {
		return hideMap;
	}
	
	public boolean wannaShowWebView() {
		return getSlug() != null && getSlug().contains("http://");
	}

	private boolean wannaShowProfile() {
		return getSlug() != null && getSlug().contains("quadedor:profile");
	}

	private boolean wannaShowVillasMedical() {
		return getSlug() != null && getSlug().contains("quadedor:villasmedical");
	}

	private boolean wannaShowFavorites() {
		return getSlug() != null && getSlug().contains("quadedor:favorite");
	}
	
	private boolean wannaShowSearch() {
		return getSlug() != null && getSlug().contains("quadedor:search");
	}

    public CATEGORY_TYPE getType() {
		return wannaShowSearch() ? CATEGORY_TYPE.SEARCH :
                wannaShowFavorites() ? CATEGORY_TYPE.FAVORITE :
		        wannaShowVillasMedical() ? CATEGORY_TYPE.VILLAS :
		        wannaShowWebView() ? CATEGORY_TYPE.WEBVIEW : 
		        wannaShowProfile() ? CATEGORY_TYPE.PROFILE :
		        CATEGORY_TYPE.SUBMENU;
	}

    /**
     * Unlike the type checks, this needs the whole slug to be exactly "searchable", not just to
     * contain it.
     */
    public boolean isSearchable() {
        return slug != null && slug.equals("searchable");
    }
	
	public static class OrderComparator implements Comparator<Category>
	{
		public int compare(Category category1, Category category2)
		{
			// Sorts ascending by position: for positions 3 and 5 it returns -2, so the first
			// category comes first.
			return category1.getPosition() - category2.getPosition();
		}
	}
}
