/*
 * The public face of proximity: the app registers three kinds of callbacks through setter and
 * getter pairs. An ActionListener handles the actions that experiences fire, an EventListener
 * hears beacon, zone and place transitions along with loaded beacon data, and an ActionFilter can
 * hold actions back. The service also has an on or off switch, lists the known beacons and places,
 * and answers two kinds of segment queries by name.
 */
package com.dortaro.moca;

import java.util.List;

/**
 * The proximity service: beacons, places, listeners and segments.
 */
public interface MOCAProximityService {

    /**
     * Receives the actions fired by experiences; returning true tells the SDK the app handled it.
     */
    interface ActionListener {

        boolean displayNotificationAlert(MOCAAction action, String alertMessage);

        boolean openUrl(MOCAAction action, String urlString);

        boolean showHtmlWithString(MOCAAction action, String html);

        boolean playVideoFromUrl(MOCAAction action, String urlString);

        boolean displayImageFromUrl(MOCAAction action, String urlString);

        boolean displayPassFromUrl(MOCAAction action, String urlString);

        boolean addTag(MOCAAction action, String tagName, String value);

        boolean playNotificationSound(MOCAAction action, String soundFilename);

        boolean performCustomAction(MOCAAction action, String customAttribute);
    }

    /**
     * Receives beacon, zone and place events.
     */
    interface EventListener {

        void didEnterRange(MOCABeacon beacon, MOCAProximity proximity);

        void didExitRange(MOCABeacon beacon);

        void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity prevProximity, MOCAProximity curProximity);

        void didEnterPlace(MOCAPlace place);

        void didExitPlace(MOCAPlace place);

        void didEnterZone(MOCAZone zone);

        void didExitZone(MOCAZone zone);

        /**
         * Unlike the other event callbacks, this one returns a boolean.
         */
        boolean handleCustomTrigger(String customAttribute);

        void didLoadedBeaconsData(List<MOCABeacon> beacons);
    }

    /**
     * Lets the app hold back proximity actions.
     */
    interface ActionFilter {

        /**
         * The filter decides from the action alone whether it may be shown now.
         */
        boolean canDisplayProximityActionNow(MOCAAction action);
    }

    void setEventListener(EventListener listener);

    EventListener getEventListener();

    void setActionListener(ActionListener listener);

    ActionListener getActionListener();

    void setActionFilter(ActionFilter filter);

    ActionFilter getActionFilter();

    boolean getEnabled();

    void setEnabled(boolean enabled);

    List<MOCABeacon> getBeacons();

    List<MOCAPlace> getPlaces();

    boolean existsSegment(String segmentName);

    boolean acceptSegment(String segmentName);
}
