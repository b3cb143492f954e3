package br.com.dorvotia.mobponto.util.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device data for syncMarkingsDroid. A value that cannot be read (no permission, no telephony)
 * comes back as "".
 */
public class DeviceInfo {

	/**
	 * The value of each device item asked for, joined by a space when more than one is given.
	 */
	public static String getDeviceInfo(Context context, Device... devices) {
		StringBuilder sb = new StringBuilder();
		for (Device device : devices) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(read(context, device));
		}
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	public static String getDeviceIMEI(Context context) {
		try {
			return telephony(context).getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	private static String read(Context context, Device device) {
		try {
			switch (device) {
			case DEVICE_VERSION_API:
				return String.valueOf(Build.VERSION.SDK_INT);
			case DEVICE_HARDWARE_MODEL:
				return Build.MANUFACTURER + " " + Build.MODEL;
			case DEVICE_NUMBER:
				return telephony(context).getLine1Number();
			case DEVICE_SIM_OPERADOR:
				return telephony(context).getSimOperatorName();
			}
		} catch (Exception e) {
			// SecurityException without READ_PHONE_STATE, or no telephony service
		}
		return "";
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
