package br.com.dorvotia.mobponto.vo;

/**
 * A batch of pending marks: DATA is the records to send, IDS their ids as "3,4,5,".
 */
public class SentPontosVO {

	public String IDS = "";
	public StringBuffer DATA = new StringBuffer();
}
