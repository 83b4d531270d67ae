/*
 * Holds the point id and message of a push in static fields shared across the whole process. Both
 * are null until setData runs, and resetData sets them to empty strings rather than null.
 */
package com.quadedor.util;

public class NotificationData {

    private static String pointOfInterestId;
    private static String message;

    public static String getPointOfInterestId() {
        return pointOfInterestId;
    }

    public static String getMessage() {
        return message;
    }

    public static void setData(String pointId, String messageData) {

        pointOfInterestId = pointId;
        message = messageData;
    }

    public static void resetData() {

        pointOfInterestId = "";
        message = "";
    }

}
