// Stand-in for the secure-container platform's provider authority mapping. The platform is a
// host and is not rebuilt: a secured authority carries the ".SEC_APP" ending, as package names do.
package com.syravex.content;

import android.net.Uri;

import com.syravex.SecurePackageName;

public class SecureUri {

	public static String ensureProviderHost(String authority) {
		return SecurePackageName.ensurePackageName(authority);
	}

	public static Uri unensureProviderHost(Uri uri) {
		String authority = uri.getEncodedAuthority();
		if (authority == null) {
			return uri;
		}
		return uri.buildUpon().encodedAuthority(SecurePackageName.unensurePackageName(authority)).build();
	}

	public static String unensureProviderHost(String data) {
		if (!data.startsWith("content://")) {
			return data;
		}
		return unensureProviderHost(Uri.parse(data)).toString();
	}
}
