/*
 * Sends a POST of form-encoded parameters to the base URL plus "/" plus the method, and reads the
 * whole reply as UTF-8 text. The base URL is URL_WS, replaced by AppController.new_url_ws when
 * that is set; for syncMarkingsDroid only, AppController.new_url_ws_sync replaces both when it is
 * set. The reply, or the error string, is returned as the task's result too.
 */
package br.com.dorvotia.mobponto.ws;

import android.os.AsyncTask;

import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Chamada ao WebService: POST dos parametros (form, UTF-8) em <url>/<metodo>.
 * O retorno vai para WSController.retornoWS ainda em doInBackground, pois as telas
 * consultam retornoWS a cada 500 ms. Falha no aparelho vira "97$mensagem" (ERROR_MOB).
 */
public class HttpConn extends AsyncTask<String, Void, String> {

	public static final String URL_WS = "http://localhost:8765/ws";

	private String method;
	private String[][] params;
	private int timeout;

	public HttpConn(String method, String[][] params, int timeout) {
		this.method = method;
		this.params = params;
		this.timeout = timeout;
	}

	@Override
	protected String doInBackground(String... args) {
		String retorno;
		HttpURLConnection conn = null;
		try {
			String url = URL_WS;
			if (!StringUtils.isEmpty(AppController.new_url_ws)) {
				url = AppController.new_url_ws;
			}
			if (method.equals("syncMarkingsDroid") && !StringUtils.isEmpty(AppController.new_url_ws_sync)) {
				url = AppController.new_url_ws_sync;
			}

			StringBuilder body = new StringBuilder();
			for (String[] param : params) {
				if (body.length() > 0) {
					body.append("&");
				}
				// Keys and values are URL-encoded, and a null value is sent as empty:
				// {{"cpf","123"},{"mes","5"}} gives "cpf=123&mes=5".
				body.append(URLEncoder.encode(param[0], "UTF-8")).append("=")
						.append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
			}

			conn = (HttpURLConnection) new URL(url + "/" + method).openConnection();
			// The same timeout in ms bounds the connection and each read separately, not the whole
			// call.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			OutputStream out = conn.getOutputStream();
			try {
				out.write(body.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}

			// HttpURLConnection throws here on an HTTP error status, so that reply ends in the
			// catch as an error string.
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				// Decoding only after all chunks are read keeps a UTF-8 character that was split
				// across two 4096-byte reads intact.
				retorno = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			retorno = WSController.ERROR_MOB + WSController.STATUS_PARSE + e.getMessage();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// An empty reply body leaves retornoWS empty, so a polling screen keeps waiting until its
		// own limit.
		WSController.retornoWS = retorno;
		return retorno;
	}
}
