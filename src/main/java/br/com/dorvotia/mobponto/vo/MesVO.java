package br.com.dorvotia.mobponto.vo;

/**
 * A month for the spinners: id "1".."12", valor "JAN".."DEZ".
 */
public class MesVO {

	public String id;
	public String valor;
}
