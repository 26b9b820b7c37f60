// Stand-in for the secure-container platform's process names. The platform is a host and is
// not rebuilt: here each secured app runs in its own process.
package com.syravex;

public class SecureProcessName {

	public static boolean isCombined(String processName) {
		return false;
	}
}
