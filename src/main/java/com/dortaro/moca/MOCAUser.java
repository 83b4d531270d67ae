/*
 * The logged-in user tied to an instance: an id, an email and a birth date, plus the shared
 * property access. It reports whether it is logged in, can log out, and can be saved to the cloud
 * through a callback.
 */
package com.dortaro.moca;

import java.util.Date;

/**
 * The logged-in user of an instance.
 */
public interface MOCAUser extends MOCAPropertyContainer {

    String getId();

    String getEmail();

    void setEmail(String email);

    Date getBirthDate();

    void setBirthDate(Date birthDate);

    boolean isLoggedIn();

    void logout();

    void save(MOCACallback<MOCAUser> callback);
}
