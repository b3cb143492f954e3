package br.com.dorvotia.mobponto.vo;

/**
 * An employee's ULT_PONTOS row: the marks of the current day. id 0 means there is no row yet.
 */
public class LastMarkEmployeeVO {

	public int id;
	public int id_employee;
	public int quantityMarkings;
	public int day;
	public int month;
	public int hourMinutes;
	public String ponto1;
	public String ponto2;
	public String ponto3;
	public String ponto4;
}
