/*
 * Tells whether a package is installed by asking the PackageManager for its info;
 * NameNotFoundException means it is not.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageHelper {
	private PackageHelper() {
	}

	public static boolean isAppInstall(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
