/*
 * Implements every callback of MOCAProximityService.ActionListener with an empty body that ignores
 * its arguments and returns false. A subclass can override only the callbacks it needs and inherit
 * this default for the rest.
 */
package com.dortaro.moca.helpers;

import com.dortaro.moca.MOCAAction;
import com.dortaro.moca.MOCAProximityService;

/**
 * Default action listener that does nothing
 */
public class BaseActionListener implements MOCAProximityService.ActionListener {
    /**
     * Each method here has no side effect, so the only thing a caller learns from this class is
     * the false result.
     */
    @Override
    public boolean displayNotificationAlert(MOCAAction action, String alertMessage) {
        return false;
    }

    @Override
    public boolean openUrl(MOCAAction action, String urlString) {
        return false;
    }

    @Override
    public boolean showHtmlWithString(MOCAAction action, String html) {
        return false;
    }

    @Override
    public boolean playVideoFromUrl(MOCAAction action, String urlString) {
        return false;
    }

    @Override
    public boolean displayImageFromUrl(MOCAAction action, String urlString) {
        return false;
    }

    @Override
    public boolean displayPassFromUrl(MOCAAction action, String urlString) {
        return false;
    }

    @Override
    public boolean addTag(MOCAAction action, String tagName, String value) {
        return false;
    }

    @Override
    public boolean playNotificationSound(MOCAAction action, String soundFilename) {
        return false;
    }

    @Override
    public boolean performCustomAction(MOCAAction action, String customAttribute) {
        return false;
    }

}
