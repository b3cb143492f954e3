/*
 * Tells whether location is switched on, choosing the check by permission and API level. With
 * fine-location permission it asks LocationManager about the GPS and network providers. Without
 * that permission it reads the system location settings instead.
 */
package br.com.dorvotia.mobponto.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class GPSUtils {

    private static boolean checkPermission(Context context, String permission) {
        int result = context.checkCallingOrSelfPermission(permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * TargetApi only silences lint for the KitKat constants below; the SDK_INT check is what
     * actually chooses the branch.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isGpsEnabled(Context context) {
        boolean hasLocationFinePermission = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationFinePermission) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Location counts as on if either provider is enabled.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Before KitKat this setting holds the enabled providers as a comma-separated
                // list; a null or empty value means none is enabled.
                String string = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (TextUtils.isEmpty(string)) return false;
                return string.contains(LocationManager.GPS_PROVIDER) || string.contains(LocationManager.NETWORK_PROVIDER);
            } else {
                int mode;
                try {
                    // A missing LOCATION_MODE setting is treated as off.
                    mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
                // Every mode other than off counts as on, including sensors-only. An unrecognised
                // value falls through to false.
                switch (mode) {
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        return true;
                    case Settings.Secure.LOCATION_MODE_OFF:
                        return false;
                }
                return false;
            }
        }
    }
}
