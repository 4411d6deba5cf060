/*
 * Static helpers that classify a device name or ID as Z1, compute the local UTC offset in hours,
 * and extract one typed field from BLE advertisement bytes.
 */
package com.renledex.restonsdk.util;

import java.util.Calendar;
import java.util.TimeZone;

public class SleepUtil {
	/**
	 * 检查是否REST-ON设备（任何名称都视为REST-ON设备）
	 */
	public static boolean checkRestOn(String deviceName) {
		// Accepts every name, so the Z1 check reduces to null and prefix.
		return true;
	}

	/**
	 * 检查设备是否ReST-On Z1
	 */
	public static boolean checkRestOnZ1(String deviceName) {
		if (deviceName == null) { return false; }
		return (checkRestOn(deviceName) && deviceName.startsWith("Z1"));
	}

	/**
	 * 获取时区
	 */
	public static float getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance();
		// Raw offset plus current DST, in milliseconds, becomes hours: 28800000 gives 8.0.
		float zone = (tz.getRawOffset() + calendar.get(Calendar.DST_OFFSET)) / 1000f / 60f / 60f;
		// The int cast truncates toward zero to two decimals: 5.756 becomes 5.75.
		zone = (int) (zone * 100) / 100f;
		return zone;
	}

	/**
	 * 获取设备类型
	 */
	public static short getDeviceTypeById(String deviceId) {
		short dType = 9;
		if (checkRestOnZ1(deviceId))
			dType = 1;
		return dType;
	}

	/**
	 * 从BLE广播包中获取指定类型字段的内容（如设备名称）
	 */
	public static String getBleDeviceName(int type, byte[] data) {
		byte[] ret = null;
		int len, tp, idx = 0;
		while (idx + 1 < data.length) {
			len = 0xFF & data[idx];
			tp = 0xFF & data[idx + 1];

			// Each entry is a length byte covering type plus data; parsing stops past 31 bytes, at
			// zero length, or at array end.
			if ((idx + len + 1) > 31 || len == 0 || (idx + len + 1) > data.length) {
				break;
			}

			if (type == tp) {
				ret = new byte[len - 1];
				for (int i = 0; i < len - 1; i++) {
					ret[i] = data[idx + 2 + i];
				}
				break;
			}
			idx += len + 1;
		}

		if (ret != null) { return new String(ret); }
		return null;
	}
}
