package com.dortaro.moca.segments;

/**
 * An exception signaling that a segment document is invalid.
 */
public class SegmentParseException extends Exception {

    public SegmentParseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying JSON or evaluation failure as the cause.
     */
    public SegmentParseException(String message, Exception cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 5764415627912475175L;
}
