/*
 * Holds a date and time as plain mutable fields and formats them as dd/MM/yyyy with HH:mm:ss or
 * HH:mm, padding any value up to 9 with a leading zero.
 */
package br.com.dorvotia.mobponto.controller.clock;

public class Clock {

	public int DAY = 0;
	public int MONTH = 0;
	public int YEAR = 0;

	public int HOUR = 0;
	public int MINUTE = 0;
	public int SECOND = 0;
	
	public Clock(int day, int month, int year, int hour, int minute, int second){
		DAY = day;
		MONTH = month; 
		YEAR = year;
		HOUR = hour;
		MINUTE = minute;
		SECOND = second;
	}

	/**
	 * Minutes since midnight, seconds ignored: 13:45 gives 13*60+45 = 825.
	 */
	public int getHoursInMinutes(){
		return (HOUR * 60) + MINUTE;
	}
	
	public String getHourStr() {		
		return (HOUR<=9?"0"+HOUR:""+HOUR) + ":" 
				+ (MINUTE<=9?"0"+MINUTE:""+MINUTE) + ":" 
				+ (SECOND<=9?"0"+SECOND:""+SECOND);
	}

	private String getHourStrNoSecond() {		
		return (HOUR<=9?"0"+HOUR:""+HOUR) + ":" + (MINUTE<=9?"0"+MINUTE:""+MINUTE);
	}
	
	public String getDateStr() {		
		// Years are padded the same way, so a year of 5 prints as "05".
		return (DAY<=9?"0"+DAY:""+DAY) + "/" + (MONTH<=9?"0"+MONTH:""+MONTH) + "/" + (YEAR<=9?"0"+YEAR:""+YEAR);
	}
	
	public String getDateAndHour() {
		return getDateStr() + " " + getHourStr();
	}	
	
	public String getDateAndHourNoSecond() {
		return getDateStr() + " " + getHourStrNoSecond();
	}
	
}
