package br.com.dorvotia.mobponto.vo;

/**
 * What every web-service call sends to identify the device: user, app code and app version.
 */
public class ConfigVO {

	public String user = "";
	public String codeMobile = "";
	public String appVersion = "";
}
