package com.dortaro.moca.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.action.ActionFactory;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.Strings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push message from cloud parser
 */
public class PushMessage implements Parcelable {

    /**
     * These keys are read from the GCM data Bundle; changing them requires matching server
     * payloads.
     */
    public static final String FIELD_PUSH_ID = "push_id";
    public static final String FIELD_TITLE   = "title";
    public static final String FIELD_COMMAND = "com.moca.push.cmd";
    public static final String FIELD_SEGMENT = "com.moca.push.segment";
    public static final String FIELD_ALERT   = "alert";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_ACTION  = "com.moca.push.action";
    public static final String FIELD_SUBJECT = "subject";
    public static final String FIELD_CATEGORY = "category";

    public static final String FIELD_EXPIRATION = "expiration";

    /* Creator to satisfy Parcelable interface  */
    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            // Parcel form is just the wrapped Bundle, mirroring writeToParcel.
            return new PushMessage(in.readBundle());
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    private final Bundle data;

    public PushMessage(Bundle data) {
        this.data = data;
    }

    /**
     * Checks if the push payload has an expiration time in the past.
     * Malformed expiration times are ignored.
     *
     * @return true if expired and should be ignored
     */
    public boolean isExpired() {
        String expirationStr = data.getString(FIELD_EXPIRATION);

        if (!Strings.isEmpty(expirationStr)) {
            MLog.v("Notification expiration time is \"" + expirationStr + "\"");
            try {
                // Expiration is seconds since the epoch, e.g. "1700000000" becomes 1700000000000
                // ms; empty or non-numeric values never expire.
                long expirationTime = Long.parseLong(expirationStr) * 1000;
                if (expirationTime < System.currentTimeMillis()) {
                    return true;
                }
            } catch (NumberFormatException ex) {
                MLog.v("Ignoring malformed expiration time: " + ex.getMessage());
            }
        }
        return false;
    }

    public String getCanonicalPushId() {
        return data.getString(FIELD_PUSH_ID);
    }

    public String getAlert() {
        String alert = data.getString(FIELD_ALERT);
        // "message" is the fallback key when "alert" is absent.
        if (alert == null) {
            alert = data.getString(FIELD_MESSAGE);
        }
        return alert;
    }

    /**
     * Retrieves the push message title.
     *
     * @return {@link String} title or null if not present.
     */
    public String getTitle() {
        return data.getString(FIELD_TITLE);
    }

    public String getCommand() {
        return data.getString(FIELD_COMMAND);
    }

    public String getSegment() {
        return data.getString(FIELD_SEGMENT);
    }

    public boolean isCommand() {
        // Any present command field, even an empty one, makes the message a command.
        return data.getString(FIELD_COMMAND) != null;
    }

    /**
     * Checks if the push message contains a message intended for the user.
     *
     * @return {@link Boolean} indicating if the message has user information or not.
     */
    public boolean hasUserMessage() {
        return getAlert() != null;
    }

    /**
     * Determines if the message push has a custom action.
     * @return {@link Boolean} indicating whether the push has a custom action.
     */
    public boolean isCustomAction() {
        Action action = getAction();
        // A custom action is identified purely by its caption, compared case-insensitively.
        return action != null && "custom action".equalsIgnoreCase(action.getCaption());
    }

    /**
     * Retrieves notification category.
     * @return Notification category expected from Android specification.
     */
    public String getCategory() { return data.getString(FIELD_CATEGORY); }

    /**
     * Retrieves message subject.
     * @return {@link String} message subject or null if there is not such element.
     */
    public String getSubject() { return data.getString(FIELD_SUBJECT); }

    /**
     * Retrieves action json data
     * @return {@link JSONObject} object containing action information or null if incorrect.
     */
    public JSONObject getActionJson() {
        JSONObject json = null;
        try {
            String jsonDataString = data.getString(PushMessage.FIELD_ACTION);
            if (jsonDataString != null) {
                json = new JSONObject(jsonDataString);
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and yields null, the same as an absent action.
            MLog.e("Invalid MOCA action json received in push", e);
        }
        return json;
    }

    /**
     * Creates a full action instance from the action json data if present.
     * @return {@link Action} instance with the action data.
     */
    public Action getAction() {
        Action action = null;
        try {
            JSONObject json = getActionJson();
            if (json != null) {
                action = ActionFactory.actionFromJson(json);
            }
        } catch (Exception e) {
            MLog.e("Parse action from push failed", e);
        }
        return action;
    }

    @Override
    public String toString() {
        return data.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(data);
    }
}
