/*
 * Builds the device API endpoints by appending fixed paths to a base address: the moca.CLOUD_URL
 * custom property once MOCA is initialized, otherwise MOCA_DEVICE_URL.
 */
package com.dortaro.moca.cloud;

import com.dortaro.moca.MOCA;

public class URLs {

  public static final String MOCA_DEVICE_URL = "https://api.device.example/v2";

  /**
   * The manifest's moca.CLOUD_URL meta-data, when set, replaces MOCA_DEVICE_URL.
   */
  static String baseURL() {
    String url = MOCA.initialized() ? MOCA.getConfig().getCustomProperty("moca.CLOUD_URL") : null;
    return url != null ? url : MOCA_DEVICE_URL;
  }

  public static String postEventsURL() {
    return baseURL() + "/track";
  }

  public static String putEntityURL(String id) {
    return baseURL() + "/entity/" + id;
  }

  public static String getProximityDataURL(String digest) {
    // Example: digest "abc" gives base + "/proximity/sync?digest=abc"; the digest is appended
    // exactly as passed.
    return baseURL() + "/proximity/sync?digest=" + digest;
  }

}
