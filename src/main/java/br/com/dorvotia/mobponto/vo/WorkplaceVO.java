package br.com.dorvotia.mobponto.vo;

import br.com.dorvotia.mobponto.util.StringTokenizer;
import br.com.dorvotia.mobponto.util.StringUtils;

/**
 * A workplace (LOCAIS row). empregados is the EMPREGADO field of syncWorkplace: the ID_EMPREGADO
 * values of the employees tied to the place, separated by commas ("7,12,30"), or empty when the
 * place is tied to nobody.
 */
public class WorkplaceVO {

	public int id;
	public int id_local;
	public String descricao;
	public String empregados;

	/**
	 * True when idEmpregado is in empregados; false for an empty list.
	 */
	public boolean existsParaFuncionario(long idEmpregado) {
		if (StringUtils.isEmpty(empregados)) {
			return false;
		}
		StringTokenizer st = new StringTokenizer(empregados, ",");
		while (st.hasMoreTokens()) {
			if (st.nextToken().trim().equals(String.valueOf(idEmpregado))) {
				return true;
			}
		}
		return false;
	}
}
