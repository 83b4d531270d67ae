/*
 * Holds one booking as a serializable value: every field is set once in the constructor and only
 * read back through getters, since no setters exist.
 */
package com.quadedor.data;

import java.io.Serializable;

public class Booking implements Serializable
{

	private String id;
	private String pointOfInterestId;
	/**
	 * The date is kept as an unparsed string and the state as a plain int, and neither is checked
	 * here.
	 */
	private String date;
	private int diners;
	private int state;
	
	public Booking(final String id, final String pointOfInterestId, final String date, final int diners, final int state)
	{
		super();
		this.id = id;
		this.pointOfInterestId = pointOfInterestId;
		this.date = date;
		this.diners = diners;
		this.state = state;
	}

	public String getId()
	{
		return id;
	}

	public String getPointOfInterestId()
	{
		return pointOfInterestId;
	}

	public String getDate()
	{
		return date;
	}

	public int getDiners()
	{
		return diners;
	}

	public int getState()
	{
		return state;
	}
}
