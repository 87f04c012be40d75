/*
 * Thin wrappers over android.util.Log with the same tag and message; each one prints only while
 * TalkApi.LOG is true, so all logging turns off in one place.
 */
package com.gardavik.talk;

import com.gardavik.api.TalkApi;

public class Log {
	public static void i(String TAG, String msg) {
		if (TalkApi.LOG)
			android.util.Log.i(TAG, msg);
	}

	public static void e(String TAG, String msg) {
		if (TalkApi.LOG)
			android.util.Log.e(TAG, msg);
	}

	public static void d(String TAG, String msg) {
		if (TalkApi.LOG)
			android.util.Log.d(TAG, msg);
	}

	public static void v(String TAG, String msg) {
		if (TalkApi.LOG)
			android.util.Log.v(TAG, msg);
	}

	public static void w(String TAG, String msg) {
		if (TalkApi.LOG)
			android.util.Log.w(TAG, msg);
	}
}
