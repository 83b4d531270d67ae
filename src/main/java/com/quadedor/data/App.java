package com.quadedor.data;

import java.io.Serializable;

/**
 * Another city-guide app offered by the suggester: its name, store package, icon address and the
 * point it covers.
 */
public class App implements Serializable {

    /**
     * The fields are set only in the constructor and have no setters, so an App does not change
     * after it is created.
     */
    private String name;
    private String link;
    private String image;
    private double latitude;
    private double longitude;
    private int position;

    /**
     * Values are stored as given, without checks.
     */
    public App(String name, String link, String image, double latitude, double longitude, int position) {
        this.name = name;
        this.link = link;
        this.image = image;
        this.latitude = latitude;
        this.longitude = longitude;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    /** The store package name. */
    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getPosition() {
        return position;
    }
}
