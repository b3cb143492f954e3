package br.com.dorvotia.mobponto.vo;

/**
 * A stage (ETAPAS row) of a workplace.
 */
public class StageVO {

	public int id;
	public int id_local;
	public String codigo;
	public String descricao;
}
