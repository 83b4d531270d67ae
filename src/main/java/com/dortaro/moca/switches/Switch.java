/*
 * Base for an SDK service that can be toggled, with its on/off choice kept in the default
 * SharedPreferences under the subclass's key. Subclasses supply the config default and the start,
 * stop, running, availability and permission hooks; the base decides when to call them. start and
 * stop record the choice first and then act. setEnabled wraps their failures in MOCAException,
 * while safeStart and safeStop log failures and return false instead.
 */
package com.dortaro.moca.switches;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.utils.MLog;

public abstract class Switch {

    private final String _name;
    private final String _key;

    protected Switch(String name, String key) {
        _name = name;
        _key = key;
    }

    public String getName() {
        return _name;
    }

    protected String getKey() {
        return _key;
    }

    /**
     * A stored choice beats the config, which is used only when the key was never written.
     * Example: the config says off but an earlier start() stored true, so this returns true.
     */
    public boolean isEnabled() {
        MOCAConfig config = MOCA.shared().getConfig();
        boolean defValue = getEnabledInConfig(config);
        return isOn(defValue);
    }

    /**
     * Availability is tested first, so an unavailable service reads "Unavailable" even if it is
     * running.
     */
    public String getStatusString() {
        return !isAvailable() ? "Unavailable" : isRunning() ? "Running" : "Stopped";
    }

    public boolean setEnabled(boolean enabled) {
        try {
            return enabled ? start() : stop();
        }
        catch (Exception ex) {
            MOCAException.ErrorCode code = enabled ?
                    MOCAException.ErrorCode.ServiceStartFailed :
                    MOCAException.ErrorCode.ServiceStopFailed;
            throw new MOCAException(code, "Service " + _name + " failed", ex);
        }
    }

    public boolean start() {
        boolean result = true;
        // The choice is saved before the checks, so a service refused for availability or
        // permission stays enabled and initServices tries it again next time.
        setOn(true);
        // When the service is already running this returns true without calling startService
        // again.
        if (!isRunning()) {
            if (!isAvailable()) {
                MLog.w("Service " + _name + " not available on this device.");
                result = false;
            }
            else if (!isPermitted()) {
                MLog.w("Service " + _name + " was not permitted by the user. Service is disabled now.");
                result = false;
            }
            else {
                MLog.d("Starting service " + _name);
                startService();
            }
        }
        return result;
    }

    public boolean stop() {
        boolean result = true;
        // Calls stopService only when running; the result stays true unless an exception escapes.
        setOn(false);
        if (isRunning()) {
            MLog.d("Stopping service " + _name);
            stopService();
        }
        return result;
    }

    public boolean safeStart() {
        boolean result = true;
        try {
            result = start();
        }
        catch (Exception ex) {
            MLog.e("Start service " + _name + " failed. Service will not be used.", ex);
            result = false;
        }
        return result;
    }

    /**
     * Used at shutdown: the service is stopped but the stored choice stays, so the next init starts
     * it again.
     */
    public boolean safeStop() {
        boolean result = true;
        try {
            if (isRunning()) {
                MLog.d("Stopping service " + _name);
                stopService();
            }
        }
        catch (Exception ex) {
            MLog.e("Stop service " + _name + " failed. Ignore & continue.", ex);
            result = false;
        }
        return result;
    }

    public abstract boolean getEnabledInConfig(MOCAConfig config);

    protected abstract void startService();

    protected abstract void stopService();

    public abstract boolean isRunning();

    public abstract boolean isAvailable();

    public abstract boolean isPermitted();

    /**
     * Any failure reading preferences falls back to defaultValue.
     */
    protected boolean isOn(boolean defaultValue) {
        boolean result = defaultValue;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
            result = prefs.getBoolean(_key, defaultValue);
        }
        catch (Exception ex) {
            MLog.e("isOn (" + _name + ") failed. Using defaults.", ex);
        }
        return result;
    }

    protected void setOn(boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOCA.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(_key, enabled);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isOn sees the new value immediately.
        editor.apply();
    }
}
