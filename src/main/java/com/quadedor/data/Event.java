/*
 * Holds one event as a serializable value that points to its category and its point of interest by
 * String id, along with contact links, a start and end date, and a photo reference. Every field is
 * set in the constructor and only read back.
 */
package com.quadedor.data;

import java.io.Serializable;

public class Event implements Serializable
{
	private String id;
	private String name;
	/**
	 * The category name is stored next to its id, so callers can show it without looking up the
	 * category.
	 */
	private String categoryId;
	private String categoryName;
	private String pointOfInterestId;
	private String description;
	private String web;
	private String mail;
	private String facebook;
	private String twitter;
	/**
	 * Both dates stay as raw strings. Nothing here parses them or checks that the end comes after
	 * the start.
	 */
	private String dateStart;
	private String dateEnd;
	private String photo;

	/**
	 * Arguments are stored as they are, with no null or format checks.
	 */
	public Event(final String id, final String name, final String categoryId, final String categoryName, final String pointOfInterestId, final String description, final String web, final String mail, final String facebook, final String twitter, final String dateStart, final String dateEnd, final String photo)
	{
		super();
		this.id = id;
		this.name = name;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.pointOfInterestId = pointOfInterestId;
		this.description = description;
		this.web = web;
		this.mail = mail;
		this.facebook = facebook;
		this.twitter = twitter;
		this.dateStart = dateStart;
		this.dateEnd = dateEnd;
		this.photo = photo;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getCategoryId()
	{
		return categoryId;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	public String getPointOfInterestId()
	{
		return pointOfInterestId;
	}

	public String getDescription()
	{
		return description;
	}

	public String getWeb()
	{
		return web;
	}

	public String getMail()
	{
		return mail;
	}

	public String getFacebook()
	{
		return facebook;
	}

	public String getTwitter()
	{
		return twitter;
	}

	public String getDateStart()
	{
		return dateStart;
	}

	public String getDateEnd()
	{
		return dateEnd;
	}

	public String getPhoto()
	{
		return photo;
	}
	
	
}
