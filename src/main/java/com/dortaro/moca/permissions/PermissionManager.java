/*
 * Checks runtime permissions against the application context held by MOCA, and treats a missing
 * context or any exception during the check as not granted.
 */
package com.dortaro.moca.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

public class PermissionManager {
	
	
	/**
	 * Returns true only if every listed permission is granted, stopping and logging at the first
	 * one that is not; an empty array yields true when a context exists.
	 */
	public static boolean isPermitted(String[] permissions) {
		boolean result = false;
		
		Context ctx = MOCA.getApplicationContext();
		if(ctx != null) {
			try {
				for(String perm : permissions) {
					int permStatus = ContextCompat.checkSelfPermission(ctx, perm);
					if(permStatus != PackageManager.PERMISSION_GRANTED) {
						MLog.i("Permission " + perm + " not granted by user.");
						return result;
					}
				}
				
				result = true;
			} catch(Exception ex) {
				MLog.e("Check for user permissions failed. Assuming no permissions.", ex);
				return result;
			}				
		}
		
		return result;
	}
	
	
	/**
	 * Single-permission form of the check above; it logs a denial at debug rather than info level.
	 */
	public static boolean isPermitted(String permission) {
		boolean result = false;
		
		Context ctx = MOCA.getApplicationContext();
		if(ctx != null) {
			try {
				int permStatus = ContextCompat.checkSelfPermission(ctx, permission);
				if(permStatus != PackageManager.PERMISSION_GRANTED) {
					MLog.d("Permission " + permission + " not granted by user.");
					return result;
				} else {
					result = true;
				}
				
			} catch(Exception ex) {
				MLog.e("Check for user permission '" + permission + "' failed. Assuming no permissions.", ex);
				return result;
			}				
		}
		
		return result;		
	}

}
