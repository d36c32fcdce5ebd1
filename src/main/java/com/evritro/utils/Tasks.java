/*
 * Reads the app's version name from the package manager, or returns an empty string if the package
 * lookup fails.
 */
package com.evritro.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Tasks {
	//取得清单里的版本名
	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
