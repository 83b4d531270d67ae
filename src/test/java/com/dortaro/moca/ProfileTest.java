package com.dortaro.moca;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SdkRig {

    /**
     * Puts the saved entity in result[0] for the caller to poll; failure turns the error into an
     * assertion failure with its message.
     */
    private static <T> MOCACallback<T> saved(final Object[] result) {
        return new MOCACallback<T>() {
            @Override
            public void success(T entity) {
                result[0] = entity;
            }

            @Override
            public void failure(MOCAException error) {
                fail(error.getMessage());
            }
        };
    }

    @Test
    public void instanceAndUserProfilesAreKeptAndSavedToTheCloud() throws Exception {
        Application app = app();
        MOCAInstance instance = MOCA.getInstance();
        instance.setProperty("favouriteBeach", "Es Trenc");
        // With culture at 2, the following "+1" adds one, giving the weight 3.0 checked in the
        // cloud entity and after the restart.
        instance.addTag("culture", "2");
        instance.addTag("culture", "+1");
        instance.addTag("beach");
        // The user returned by login is the one instance.getUser() then gives back.
        MOCAUser user = instance.login("user-42");
        user.setEmail("ana@example.org");
        user.setProperty("vip", true);
        assertSame(user, instance.getUser());

        final Object[] savedInstance = new Object[1];
        final Object[] savedUser = new Object[1];
        instance.save(ProfileTest.<MOCAInstance>saved(savedInstance));
        user.save(ProfileTest.<MOCAUser>saved(savedUser));
        // Both saves finish asynchronously, so the test polls until each callback has stored a
        // result.
        SdkRig.await("profiles saved", () -> savedInstance[0] != null && savedUser[0] != null);

        JSONObject entity = new JSONObject(SdkRig.cloud("/entity/" + instance.getId()));
        assertEquals("instance", entity.getString("type"));
        assertEquals("user-42", entity.getString("user"));
        assertEquals("Es Trenc", entity.getJSONObject("custom").getString("favouriteBeach"));
        // Tags are sent as objects with a weight, 2 + 1 = 3.0 for culture.
        assertEquals(3.0, entity.getJSONObject("tags").getJSONObject("culture").getDouble("weight"), 0);
        assertTrue(entity.getJSONObject("tags").has("beach"));
        JSONObject userEntity = new JSONObject(SdkRig.cloud("/entity/user-42"));
        assertEquals("user", userEntity.getString("type"));
        assertEquals(instance.getId(), userEntity.getString("instance"));
        // The user entity records the logged-in flag and its instance id; the e-mail is stored
        // under custom as user.email.
        assertTrue(userEntity.getBoolean("user.logged"));
        assertEquals("ana@example.org", userEntity.getJSONObject("custom").getString("user.email"));
        assertTrue(userEntity.getJSONObject("custom").getBoolean("vip"));

        user.logout();
        assertNull(instance.getUser());
        assertFalse(user.isLoggedIn());

        // the profile is stored on the device and comes back with the next start
        instance.removeTag("beach");
        // Pending writes drain before the restart, so the tag removal reaches device storage.
        SdkRig.drainTasks();
        SdkRig.restart(app);
        MOCAInstance again = MOCA.getInstance();
        assertEquals(instance.getId(), again.getId());
        // The restart begins session 2 for the same instance id.
        assertEquals(2, again.getSessionNumber());
        assertEquals("Es Trenc", again.getProperty("favouriteBeach"));
        assertEquals(3.0, again.getTagValue("culture"), 0);
        assertFalse(again.containsTag("beach"));
        // After logout the restored instance has no user property.
        assertNull(again.getProperty("user"));
    }
}
