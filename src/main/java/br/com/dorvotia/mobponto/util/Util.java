/*
 * Static helpers: one prints an exception's stack trace into a string, and the other asks the
 * Activity's LocationManager whether GPS or network location is enabled.
 */
package br.com.dorvotia.mobponto.util;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Util {
	
	public static String getTracer(Exception e) {
		StringWriter stringWriter = new StringWriter();
		 
		try {
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			
		} catch (Exception ex) {
			ex.printStackTrace(new PrintWriter(stringWriter));
		}
		   
		return stringWriter.toString();
	}
	
	public static boolean isGPSEnabled(Activity activity) throws Exception {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		
		try {
		  boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		  boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		  // True when either provider is on, so network-based location alone is enough for this
		  // method to return true.
		  return gps_enabled || network_enabled;
		  
		} catch (Throwable t) {
			throw t;
		}
	}
}
