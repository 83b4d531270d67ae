/*
 * The app installation as the app sees it: its id, session count and advertising id, its user, a
 * set of named tags with numeric values, its segments and its properties. It can be saved to the
 * cloud through a callback.
 */
package com.dortaro.moca;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This app installation: its profile, tags and user.
 */
public interface MOCAInstance extends MOCAPropertyContainer {

    String getId();

    MOCAUser getUser();

    long getSessionNumber();

    String getAdId();

    Date getBirthDay();

    MOCAUser login(String userId);

    Set<MOCATag> getTags();

    void addTag(String tagName);

    void removeTag(String tagName);

    void addTag(String tagName, String value);

    boolean containsTag(String tagName);

    Double getTagValue(String tagName);

    void save(MOCACallback<MOCAInstance> callback);

    List<String> getSegments();
}
