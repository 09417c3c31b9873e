/*
 * Static helpers that read the device's network state on every call and keep none. They answer
 * whether the active network is available, optionally showing a toast on failure; whether that
 * network is Wi-Fi; and, when not on Wi-Fi, whether the preferred mobile APN is one of three WAP
 * names.
 */
package com.torvatia.flashalert.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

public class APNUtil {
	public static boolean isConnect(Context context) {
		return isConnect(context, false);
	}

	public static boolean isConnect(Context context, boolean issShowToast) {
		if (context == null) {
			return false;
		} else {
			boolean netAvalible = checkConnected(context);
			// The toast appears only when the network check fails and the caller asked for it.
			if (!netAvalible && issShowToast) {
				Toast.makeText(context, "网络连接失败,请重试", Toast.LENGTH_LONG).show();
			}
			return netAvalible;
		}
	}

	private static boolean checkConnected(Context context) {
		ConnectivityManager connctivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean netAvalible = false;
		if (connctivity != null) {
			NetworkInfo info = connctivity.getActiveNetworkInfo();
			// A missing connectivity service and a missing active network both count as
			// disconnected.
			if (info != null && info.isAvailable()) {
				netAvalible = true;
			}
		}
		return netAvalible;
	}

	/**
	 * 判断手机是否处于wifi网络状态。
	 * 
	 * @param mContext
	 * @return true--- 手机处于wifi状态，否则返回false.
	 */
	public static boolean isWifi(Context mContext) {
		boolean is_wifi = false;
		// Any exception, such as one from a null context, is swallowed and reported as not Wi-Fi.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo != null
					&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				is_wifi = true;
			}
		} catch (Exception e) {
		}
		return is_wifi;
	}

	/**
	 * 判断当前APN是否是CMWAP。
	 * 
	 */
	public static boolean isCurrentAPNCmwap(Context context) {
		boolean isCmwap = false;

		if (isWifi(context)) {
			isCmwap = false;
		} else {

			try {
				// content provider of access point
				Uri PREFERAPN_URI = Uri
						.parse("content://telephony/carriers/preferapn");
				ContentResolver resolver = context.getContentResolver();
				// Index 1, read below, is the apn column of this projection.
				String[] projection = new String[] { "_id", "apn", "type" };
				Cursor cursor = resolver.query(PREFERAPN_URI, projection, null,
						null, null);
				cursor.moveToFirst();
				// An empty result leaves the cursor after the last row, which counts as not WAP.
				if (!cursor.isAfterLast()) {
					String apn = cursor.getString(1);
					if (apn == null) {
						isCmwap = false;
					} else {
						// Lowercasing with a fixed locale keeps the exact-match comparison
						// independent of the device language.
						apn = apn.toLowerCase(Locale.ENGLISH);
						if (apn.equals("cmwap") || apn.equals("3gwap")
								|| apn.equals("uniwap")) {
							isCmwap = true;
						} else {
							isCmwap = false;
						}
					}

				} else {
					isCmwap = false;
				}
				cursor.close();

			} catch (Exception e) {
				isCmwap = false;
			}
		}
		return isCmwap;
	}
}
