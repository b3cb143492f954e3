package br.com.dorvotia.mobponto.vo;

/**
 * A mark (PONTO row), filled screen by screen in AppController.ponto and saved by
 * DbAdapter.savePonto. employeeSubs and nota start empty, as notaSubs is built from both.
 */
public class MarksVO {

	public int id;
	public long id_workplace;
	public String name_workplace;
	public int id_employer;
	public int id_employee;
	public String name_employee;
	public String codeMobile;
	public int qtdeMarcacoes;
	public boolean useDescanco;
	public int dayMark;
	public int monthMark;
	public int hourMinutes;
	public String dh_mark;
	public String dh_mark_cel;
	public String dh_manual;
	public String infoDH;
	public String latitude;
	public String longitude;
	public String timeGPS;
	public String typeGPS;
	public int parada;
	public String numeroAtendimento;
	public int offline;
	public String employeeSubs = "";
	public String nota = "";
	public String notaSubs;
	public String photo;
	public int id_etapa;
	public String etapaDsc;
	public String justificativa;
}
