// Stand-in for the secure-container platform's receiver hook. The platform is a host and is not
// rebuilt: the receiver always goes on.
package com.syravex.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyravexBroadcastReceiver {

	public static boolean initOnReceive(BroadcastReceiver receiver, Context context, Intent intent) {
		return true;
	}
}
