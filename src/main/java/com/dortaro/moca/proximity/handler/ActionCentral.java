package com.dortaro.moca.proximity.handler;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Experience;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.action.CardProvider;
import com.dortaro.moca.proximity.trigger.TriggerSource;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;

import java.util.Date;

/**
 * Central action handler
 */
public class ActionCentral implements ActionHandler {

    /**
     * Every action request first gets a chance with the custom listener and filter, and falls back
     * to the default handler built on the same library context.
     */
    public ActionCentral(MOCA.LibContext context) {
        _defaultHandler = new DefaultActionHandler(context);
        _eventTracker = context.getTracker();
        _profileTracker = context.getProfileTracker();
    }

    public void setCustomListener(MOCAProximityService.ActionListener listener) {
        _customListener = listener;
    }

    public MOCAProximityService.ActionListener getCustomListener() {
        return _customListener;
    }

    // Implementation of ActionHandler

    @Override
    public boolean checkActionFire(Situation s, Action action, Object object, Date time) {
        // The custom filter can only veto a fire. When it allows one, the default handler still
        // applies its initialization check and its repeat delay.
        if (_customFilter != null && !_customFilter.canDisplayProximityActionNow(action))
            return false;
        return _defaultHandler.checkActionFire(s, action, object, time);
    }

    public void setActionFilter(MOCAProximityService.ActionFilter filter) {
        _customFilter = filter;
    }

    public MOCAProximityService.ActionFilter getActionFilter() {
        return _customFilter;
    }

    @Override
    public void actionDidFired(Situation s, Action action, Object object) {
        _defaultHandler.actionDidFired(s, action, object);

        // Only beacon-triggered experiences update the profile. Each link in the chain may be
        // null, and any null ends the method without tracking anything.
        Experience exp = action.getExperience();
        if (exp != null && exp.getTrigger() != null) {
            TriggerSource source = exp.getTrigger().getSource();
            if (source != null) {
                if (source.hasBeacon()) {
                    MOCABeacon beacon = source.getBeacon();
                    if (beacon != null) {
                        _profileTracker.trackBeaconAction(beacon.getId());
                    }
                }
            }
        }
    }

    @Override
    public void didFiredShowLocalNotification(Situation s, Action action, String alert) {
        // A null payload is dropped silently, with neither tracking nor display. The same guard
        // pattern repeats in every didFired method below.
        if (alert != null) {
            // Always track action details first
            _eventTracker.trackAction(action, "show_message");

            // See if listener want to handle it
            if (_customListener == null || !_customListener.displayNotificationAlert(action, alert)) {
                // If listener declined to handle request the pass it further to the default handler
                _defaultHandler.didFiredShowLocalNotification(s, action, alert);
            }
        }
    }

    @Override
    public void didFiredOpenUrl(Situation s, Action action, String urlString) {
        if (urlString != null) {
            // Always track action details first
            _eventTracker.trackAction(action, "open_url", urlString);

            // See if listener want to handle it
            if (_customListener == null || !_customListener.openUrl(action, urlString)) {
                // If listener declined to handle request the pass it further to the default handler
                _defaultHandler.didFiredOpenUrl(s, action, urlString);
            }
        }
    }

    @Override
    public void didFiredShowHtml(Situation s, Action action, String htmlContent) {
        if (htmlContent != null) {
            // Always track action details first
            _eventTracker.trackAction(action, "show_html");

            // See if listener want to handle it
            if (_customListener == null || !_customListener.showHtmlWithString(action, htmlContent)) {
                // If listener declined to handle request the pass it further to the default handler
                _defaultHandler.didFiredShowHtml(s, action, htmlContent);
            }
        }
    }

    @Override
    public void didFiredPlayVideo(Situation s, Action action, String urlString) {
        if (urlString != null) {
            // Always track action details first
            _eventTracker.trackAction(action, "play_video", urlString);

            // See if listener want to handle it
            if (_customListener == null || !_customListener.playVideoFromUrl(action, urlString)) {
                // If listener declined to handle request the pass it further to the default handler
                _defaultHandler.didFiredPlayVideo(s, action, urlString);
            }
        }
    }

    @Override
    public void didFiredShowImage(final Situation s, final Action action, String urlString) {
        if (urlString != null) {
            // Always track action details first
            _eventTracker.trackAction(action, "show_image", urlString);

            // See if listener want to handle it
            if (_customListener == null || !_customListener.displayImageFromUrl(action, urlString)) {
                // If listener declined to handle request the pass it further to the default handler
                _defaultHandler.didFiredShowImage(s, action, urlString);
            }
        }
    }

    @Override
    public void didFiredAddTag(Situation s, Action action, String tagName, String value) {
        // Only the tag name is checked for null. The value is passed on as-is to the listener or
        // the default handler and may be null.
        if (tagName != null) {
            // Always track action details first
            _eventTracker.trackAction(action, "add_tag", tagName);

            // See if listener want to handle it
            if (_customListener == null || !_customListener.addTag(action, tagName, value)) {
                // If listener declined to handle request the pass it further to the default handler
                _defaultHandler.didFiredAddTag(s, action, tagName, value);
            }
        }
    }

    @Override
    public void didFiredPlaySound(Situation s, Action action, String soundName) {
        if (soundName != null) {
            // Always track action details first
            _eventTracker.trackAction(action, "play_sound", soundName);

            // See if listener want to handle it
            if (_customListener == null || !_customListener.playNotificationSound(action, soundName)) {
                // If listener declined to handle request the pass it further to the default handler
                _defaultHandler.didFiredPlaySound(s, action, soundName);
            }
        }
    }

    @Override
    public void didFiredShowCard(Situation s, Action action, String urlString, CardProvider provider) {
        // The listener sees only the URL. The card provider is passed only to the default handler.
        if (urlString != null) {
            // Always track action details first
            _eventTracker.trackAction(action, "show_card", urlString);

            // See if listener want to handle it
            if (_customListener == null || !_customListener.displayPassFromUrl(action, urlString)) {
                // If listener declined to handle request the pass it further to the default handler
                _defaultHandler.didFiredShowCard(s, action, urlString, provider);
            }
        }
    }

    @Override
    public void didFiredCustomAction(Situation s, Action action, String customAttribute) {
        if (customAttribute != null) {
            // This is the reverse of the other actions: tracking happens only when the listener
            // returns true. When it declines or is absent, nothing is tracked here.
            if (_customListener != null && _customListener.performCustomAction(action, customAttribute)) {
                // Custom actions are tracked only when a client handles them.
                _eventTracker.trackAction(action, "custom", customAttribute);
            } else {
                // Otherwise pass it further to the default handler
                _defaultHandler.didFiredCustomAction(s, action, customAttribute);
            }
        }
    }

    /**
     * A null action is ignored. Because the situation is PushClicked, the default handler's repeat
     * delay is skipped for this fire.
     */
    public void handleActionFromPush(Action action) {
        if (action != null) {
            // Push notification leads to immediate action fire
            action.fire(Situation.PushClicked, this);
        }
    }

    private MOCAProximityService.ActionListener _customListener;
    private MOCAProximityService.ActionFilter _customFilter;
    private ActionHandler _defaultHandler;
    private EventTracker _eventTracker;
    private ProfileTracker _profileTracker;
}
