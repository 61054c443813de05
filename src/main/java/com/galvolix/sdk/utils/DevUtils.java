package com.galvolix.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device and app details sent to the pages. The device id is never null: the IMEI where the app
 * may read it, else the Android id, else an id made once and kept in preferences.
 */
public class DevUtils {

	private static final String SP_NAME = "galvolix_dev";
	private static final String DEV_ID_KEY = "dev_id";
	private static final int SHOW_ID_LENGTH = 4;

	@SuppressLint({ "MissingPermission", "HardwareIds" })
	public static String getDevId(Context context) {
		String devId = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId may throw without the phone-state permission, or may return null. Either
			// way the next source is tried.
			devId = tm.getDeviceId();
		} catch (Exception e) {
			// no permission, or not allowed on this API level
		}
		// A blank value counts as missing, the same as null.
		if (isEmpty(devId)) {
			devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (isEmpty(devId)) {
			SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			devId = sp.getString(DEV_ID_KEY, null);
			if (isEmpty(devId)) {
				// 32 lowercase hex characters, since the UUID's hyphens are removed.
				devId = UUID.randomUUID().toString().replace("-", "");
				// commit writes before returning, so later calls read the same id from
				// preferences.
				sp.edit().putString(DEV_ID_KEY, devId).commit();
			}
		}
		return devId;
	}

	/**
	 * The last four characters of an id, as shown to players.
	 */
	public static String getShowId(String id) {
		if (id == null) {
			return "";
		}
		// For example, "a1b2c3d4e5f63456" gives "3456". An id of four characters or fewer is
		// returned whole.
		return id.length() > SHOW_ID_LENGTH ? id.substring(id.length() - SHOW_ID_LENGTH) : id;
	}

	public static String getShowId(Context context) {
		return getShowId(getDevId(context));
	}

	public static String getAppVersion(Context context) {
		try {
			// Any failure gives "" rather than an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
