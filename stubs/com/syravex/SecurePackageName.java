// Stand-in for the secure-container platform's package name mapping. The platform is a host
// and is not rebuilt: a secured package carries the ".SEC_APP" ending.
package com.syravex;

public class SecurePackageName {

	static final String SUFFIX = ".SEC_APP";

	public static String ensurePackageName(String packageName) {
		return packageName.endsWith(SUFFIX) ? packageName : packageName + SUFFIX;
	}

	public static String unensurePackageName(String packageName) {
		return packageName.endsWith(SUFFIX)
				? packageName.substring(0, packageName.length() - SUFFIX.length()) : packageName;
	}
}
