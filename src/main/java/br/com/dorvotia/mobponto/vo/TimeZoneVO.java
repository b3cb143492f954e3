/*
 * Holds a timeZone string together with its uf value; plain data with no behavior.
 */
package br.com.dorvotia.mobponto.vo;

public class TimeZoneVO {

	public String timeZone;
	public String uf;
}
