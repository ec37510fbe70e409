/*
 * Checks a package name for an exact match in the downloaded blacklist_apps.xml through FileScan.
 */
package com.taldera.antivirus.security.android2016.utils;

import android.content.Context;

public class ApkScan {

	public static boolean isBlackListed(Context context, String packageName) {
		return FileScan.isListed(context, "blacklist_apps.xml", packageName);
	}
}
