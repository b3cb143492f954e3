package br.com.dorvotia.mobponto.vo;

/**
 * Outcome of a web-service or saving task, shown in the screen's dialog. send and backPonto tell
 * RegistrarPontoActivity where to go after it.
 */
public class AvisoWS {

	public boolean status;
	public String message;
	public boolean send;
	public boolean backPonto;
}
