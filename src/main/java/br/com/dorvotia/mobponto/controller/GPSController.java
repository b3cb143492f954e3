/*
 * Holds the latest location result as shared static fields, cleared by AppController's reset
 * methods.
 */
package br.com.dorvotia.mobponto.controller;

public class GPSController {

	public static boolean STOP_PROGRESS = false;
	public static String LATITUDE = "0.0";
	public static String LONGITUDE = "0.0";
	public static double TIME = 0;
	public static String TIME_GPS = "";
	public static String TYPE_LOCATION = "";
	public static boolean MOCK_LOCATION = false;
	
}
