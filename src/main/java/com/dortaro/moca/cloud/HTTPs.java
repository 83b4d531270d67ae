package com.dortaro.moca.cloud;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Maps raw HTTP status codes to retry decisions and sets the common request headers.
 */
public class HTTPs {

  public enum StatusCode { Success, ErrorAndRetry, ErrorAndNoRetry, SuccessNotModified };

  public static int CONNECTION_TIMEOUT_MS = 5000;

  /**
   * Return the type of operation result
   * @param status HTTP status code
   * @return StatusCode enum
   */
  public static StatusCode getStatusCode(int status) {
    MLog.v("MOCA HTTP Status="+status);
    // Status 0 means no HTTP response arrived at all, so it is treated like a transient failure
    // and retried.
    if (status == 0) {
      return StatusCode.ErrorAndRetry;
    }
    // Request timeout is the one 4xx code that is retried; this check must stay ahead of the
    // 400-499 range test.
    if (status == 408) {
      return StatusCode.ErrorAndRetry;
    }
    if (status >= 200 && status < 300) {
      return StatusCode.Success;
    }
    // 304 sits outside the 2xx range, so it gets its own result instead of falling through to
    // ErrorAndNoRetry.
    if (status == 304) {
      return StatusCode.SuccessNotModified;
    }
    if (status >= 400 && status < 500) {
      return StatusCode.ErrorAndNoRetry;
    }
    if (status >= 500 && status < 600) {
      return StatusCode.ErrorAndRetry;
    }
    // Anything else, such as 1xx, other 3xx or codes of 600 and above, is treated as final and not
    // retried.
    return StatusCode.ErrorAndNoRetry;
  }

  /**
   * Set mandatory MOCA HTTP headers
   * @param httpClient Http client
   * @param token Payload token
   */
  public static void setMOCAHeaders(HttpUriRequest httpClient, String token) {
    httpClient.setHeader("X-MOCA-Application-Key", MOCA.getAppKey());
    httpClient.setHeader("X-MOCA-Payload-Token", token);
    httpClient.setHeader("X-MOCA-Payload-Codec", "mp");
  }

  /**
   * Set mandatory MOCA HTTP headers
   * @param httpClient Http client
   */
  public static void setMOCAHeaders(HttpUriRequest httpClient) {
    httpClient.setHeader("X-MOCA-Application-Key", MOCA.getAppKey());
  }

}
