/*
 * Unchecked SDK error that pairs a message with an ErrorCode, so that callbacks can tell failure
 * kinds apart. An optional cause keeps the underlying exception.
 */
package com.dortaro.moca;

/**
 * SDK error with a code telling what failed.
 */
public class MOCAException extends RuntimeException {

    /**
     * Cloud uses ServerError for server failures and for wrapped exceptions, and ClientError for
     * refused requests.
     */
    public enum ErrorCode {
        NoInternetConnection, ServiceStartFailed, ServiceStopFailed, ServiceNotAvailable, ServerError, ClientError
    }

    private final ErrorCode _code;

    public MOCAException(ErrorCode code, String message) {
        super(message);
        _code = code;
    }

    public MOCAException(ErrorCode code, String message, Exception cause) {
        super(message, cause);
        _code = code;
    }

    public ErrorCode getErrorCode() {
        return _code;
    }
}
