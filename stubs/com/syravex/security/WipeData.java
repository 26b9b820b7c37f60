// Stand-in for the secure-container platform's component policy. The platform is a host and is
// not rebuilt: no policy is in force here, so every component is allowed.
package com.syravex.security;

import android.content.Context;
import android.content.Intent;

public class WipeData {

	public static boolean verifyComponentAllowed(Context context, Intent intent, int type, boolean wipe) {
		return true;
	}
}
