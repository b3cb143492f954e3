package br.com.dorvotia.mobponto.vo;

/**
 * The app's clock as saved in MOB_CLOCK: "dd/MM/yyyy HH:mm", day, month and the time of day in
 * minutes.
 */
public class ClockVO {

	public String time;
	public int day;
	public int month;
	public int inMinutes;
}
