// Stand-in for the secure-container platform's permission check. The platform is a host and is
// not rebuilt: no platform grants the permission here.
package com.syravex.content;

import android.content.Context;

public class SecurePermssion {

	public static boolean hasSecAppPermission(Context context, String packageName) {
		return false;
	}
}
