package com.dortaro.moca.cloud;

/**
 * Builds endpoint URLs from one base address.
 */
public class URLs {

  public static final String MOCA_DEVICE_URL = "https://api.device.example/v2";

  public static String postEventsURL() {
    return MOCA_DEVICE_URL + "/track";
  }

  public static String putEntityURL(String id) {
    // The id is appended as is, with no URL encoding, so it must already be path-safe.
    return MOCA_DEVICE_URL + "/entity/" + id;
  }

  public static String getProximityDataURL(String digest) {
    // The digest goes into the query string unencoded.
    return MOCA_DEVICE_URL + "/proximity/sync?digest=" + digest;
  }

}
