/*
 * Switch that starts and stops GCM handling through PushManager. Its default comes from the
 * automatic push setup flag, it is available only when GCM is, and it checks no runtime
 * permission.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.push.PushManager;

public class RemotePushSwitch extends Switch {

    private PushManager _manager;

    protected RemotePushSwitch(PushManager manager) {
        super("remote push", "com.moca.switch.REMOTE_PUSH_ENABLED");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isAutomaticPushSetupEnabled();
    }

    @Override
    protected void startService() {
        _manager.startGcm();
    }

    @Override
    protected void stopService() {
        _manager.stopGcm();
    }

    @Override
    public boolean isRunning() {
        return _manager.isGcmRunning();
    }

    @Override
    public boolean isAvailable() {
        return PushManager.isGcmAvailable(MOCA.getApplicationContext());
    }

    @Override
    public boolean isPermitted() {
        return true;
    }
}
