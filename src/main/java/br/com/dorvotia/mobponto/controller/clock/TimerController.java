/*
 * Checks "dd/MM/yyyy HH:mm:ss" strings and stores the parsed parts in shared static fields as it
 * goes. restStaticVars sets the numbers back to zero and the two markers to their reset values.
 */
package br.com.dorvotia.mobponto.controller.clock;

import br.com.dorvotia.mobponto.util.StringUtils;

import java.util.StringTokenizer;

public class TimerController {

	public static String dhManual = "X1";
	public static String infoDH = "Y1";
	
	public static int day = 0;
	public static int month = 0;
	public static int year = 0;
	public static int hour = 0;
	public static int minute = 0;
	public static int second = 0;
	
	/**
	 * Synchronized on the class, so two checks can't interleave writes to the fields. A failed
	 * call keeps the parts parsed so far, and missing tokens throw NoSuchElementException.
	 * Example: "05/03/2024 14:07:00" sets day 5, month 3, year 2024, hour 14, minute 7.
	 */
	public synchronized static boolean isValidDH(String dateTime) throws Exception {
		try {
	    	
			if(StringUtils.isEmpty(dateTime))
				throw new Exception("[APP004] Data e hora em branco!");
			
	    	StringTokenizer stk = new StringTokenizer(dateTime, " ");
	    	String s_date = stk.nextToken();
	    	String s_time = stk.nextToken();
	    	
	    	stk = new StringTokenizer(s_date, "/");
	    	
	    	day = StringUtils.toInteger(stk.nextToken());
	    	month = StringUtils.toInteger(stk.nextToken());
	    	year = StringUtils.toInteger(stk.nextToken());
	    	
	    	// Day is checked only as 1 to 31, not against the month, and years before 2013 are
	    	// rejected.
	    	if(day <=0 || day > 31 || month <=0 || month > 12 || year < 2013)
	    		throw new Exception("[APP005] Data inválida: " + dateTime);
	    	
	    	stk = new StringTokenizer(s_time, ":");
	    	
	    	hour = StringUtils.toInteger(stk.nextToken());
	    	minute = StringUtils.toInteger(stk.nextToken());
	    	second = StringUtils.toInteger(stk.nextToken());
	    	
	    	if(hour < 0 || hour > 23 || minute < 0 || minute > 59 || second <0 || second > 59)
	    		throw new Exception("[APP007] Hora inválida: " + dateTime);
		
		} catch (Exception e) {
			// Prints the trace, then rethrows so the caller still sees the error.
			e.printStackTrace();
			throw e;
		}
		
		return true;
	}
	
	public static void restStaticVars(){
		dhManual = "X2";
		infoDH = "Y2";
		day = 0;
		month = 0;
		year = 0;
		hour = 0;
		minute = 0;
		second = 0;
	}
	
}
