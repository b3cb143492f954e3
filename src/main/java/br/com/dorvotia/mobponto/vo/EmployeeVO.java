package br.com.dorvotia.mobponto.vo;

/**
 * An EMPREGADOS row. id is the local row id, id_employee the server's ID_EMPREGADO.
 */
public class EmployeeVO {

	public int id;
	public int id_employee;
	public String name;
	public String cpf;
	public String cracha;
	public int useQtde;
	public int qtdeMarcacoes;
	public int tolerancia;
	public String hrEntrada;
	public String hrAlmoco;
	public String hrRetorno;
	public String hrSaida;
	public String entradaDifSemana;
	public String entradaDifHora;
	public String saidaDifSemana;
	public String saidaDifHora;
}
