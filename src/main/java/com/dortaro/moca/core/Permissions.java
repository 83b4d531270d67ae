/*
 * Reports every permission as granted, whatever the context or permission name.
 */
package com.dortaro.moca.core;

import android.content.Context;

public class Permissions {

    public boolean checkPermission(Context ctx, String perm)
    {
        return true;
    }
}
