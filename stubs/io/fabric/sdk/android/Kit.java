// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric is not served): a service that
// Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getIdentifier();
}
