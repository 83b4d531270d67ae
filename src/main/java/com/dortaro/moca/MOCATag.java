package com.dortaro.moca;

/**
 * A weighted interest tag of the instance profile.
 */
public interface MOCATag {

    String getName();

    double getValue();

    long getCreatedAt();

    long getModifiedAt();
}
