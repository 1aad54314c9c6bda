/*
 * Static helpers that read package metadata through PackageManager, open the system package
 * installer for an APK file, and find the current process name among the running app processes.
 * When a package lookup fails, the stack trace is printed and a default value is returned instead
 * of an exception.
 */
package com.quavovo.hsing.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.quavovo.hsing.HSingApplication;

import java.io.File;

public class AppUtils {
	
	public static void noOp(Context context, String key) { }
	
	/**
	 * Looks up the application's own package name, not ctx's, and returns 0 when PackageManager
	 * cannot find it.
	 */
	public static int getVersionCode(Context ctx){
		int versionCode = 0;
		try {
			PackageInfo packinfo = ctx.getPackageManager().getPackageInfo(HSingApplication.getInstance().getPackageName(), 0);
			versionCode = packinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * A NameNotFoundException means the package is not installed, so the method returns false
	 * after printing the stack trace.
	 */
	public static boolean isPackageInstalled(Context ctx, String packageName){
		
		try {
			PackageInfo packinfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
			return packinfo != null;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Does the same lookup as getVersionCode; if it fails, the initial value is returned
	 * unchanged.
	 */
	public static String getVersionName(Context ctx) {
		String versionName = "";
		try {
			PackageInfo packinfo = ctx.getPackageManager().getPackageInfo(HSingApplication.getInstance().getPackageName(), 0);
			versionName = packinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Opens the system installer for the APK at apkPath (through HSingFileProvider on Android 7 and
	 * later).
	 */
	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(HSingFileProvider.toShareUri(new File(apkPath)), "application/vnd.android.package-archive");
		// NEW_TASK lets a non-Activity context start the installer, and the read grant lets the
		// installer open the shared file URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	public static String getCurrentProcessName() {
		int pid = Process.myPid();
		String processName = "";
		ActivityManager manager = (ActivityManager) HSingApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		// Every entry is checked and the last one whose pid matches wins; if nothing matches, the
		// initial value is returned.
		for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
			if (process.pid == pid) {
				processName = process.processName;
			}
		}
		return processName;
	}
}
