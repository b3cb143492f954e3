/*
 * Parses the raw web-service reply held in retornoWS into static fields, which the getters and is*
 * checks then read. A reply is a string of fields separated by "$": the first field is the status
 * code and the second is the payload in dataReturn. Any further fields are read only for the
 * method names "syncMarkingsDroid" and "syncDateHour". All parsed values live in public static
 * fields shared by every caller. The caller must set retornoWS and call processResponseWS before
 * reading any result, and may call clear between requests.
 */
package br.com.dorvotia.mobponto.controller.ws;

import br.com.dorvotia.mobponto.util.StringUtils;

import java.util.StringTokenizer;

/**
 * Controladora de retorno do WebService
 * O retorno para qualquer chamada no webservice dever ser 
 * feito iniciando com um dos status abaixo:
 * FAIL = 0
 * SUCCESS = 1
 * ERROR = 2
 * EMPTY = 3
 */

public class WSController {
	
	public static final String FAIL = "0";
	public static final String SUCCESS = "1";
	public static final String ERROR = "2";
	public static final String EMPTY = "3";
	public static final String ERROR_MOB = "97";
	public static final String TIMEOUT = "98";

	/**
	 * Raw reply text that the caller sets before processResponseWS; while it is empty, parsing
	 * leaves every other field as it was.
	 */
	public static String retornoWS = "";
	public static String statusCode = "";
	public static String dataReturn = "";
	public static String new_url_ws = "";
	public static String new_url_ws_sync = "";
	public static String upgradeVersion = "";
	public static String info_dh = "";
	public static String executeProcess = "";
	
	public static final String COLUMN_PARSE = "|";
	public static final String LINE_PARSE = "#";
	public static final String STATUS_PARSE = "$";
	
	/**
	 * The lock covers only this parse; the getters read the same static fields without it.
	 * StringTokenizer treats consecutive "$" as one separator, so empty fields are skipped and
	 * later fields move forward by one position.
	 */
	public synchronized static void processResponseWS(String method) throws Exception {
		try {
			if (!StringUtils.isEmpty(retornoWS)) {
				StringTokenizer st = new StringTokenizer(retornoWS, STATUS_PARSE);
				statusCode = st.nextToken();
				if (st.hasMoreTokens()) {
					dataReturn = st.nextToken();
					
					// For "syncMarkingsDroid", the reply "1$A$B$C" gives statusCode "1",
					// dataReturn and new_url_ws_sync "A", executeProcess "B" and new_url_ws "C".
					if (method.equals("syncMarkingsDroid") && !StringUtils.isEmpty(dataReturn)) {
						new_url_ws_sync = dataReturn;
					}
					if (method.equals("syncMarkingsDroid") && st.hasMoreTokens()) {
						executeProcess = StringUtils.trimToEmpty(st.nextToken());
					}
				}
				// For "syncDateHour", the reply "1$D$V$H" gives dataReturn "D", upgradeVersion "V"
				// and info_dh "H"; this branch consumes two tokens after checking for only one.
				if (method.equals("syncDateHour") && st.hasMoreTokens()) {
					upgradeVersion = StringUtils.trimToEmpty(st.nextToken());
					info_dh = StringUtils.trimToEmpty(st.nextToken());
				}
				if (method.equals("syncMarkingsDroid") && st.hasMoreTokens()) {
					new_url_ws = StringUtils.trimToEmpty(st.nextToken());
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static String getStatusCode() {
		return statusCode;
	}

	public static String getDataReturn() {
		return dataReturn;
	}
	
	public static String getInfoDH() {
		return info_dh;
	}
	
	/**
	 * Each is* check compares statusCode against one constant by string equality, so an unparsed
	 * or empty statusCode matches none of them.
	 */
	public static boolean isFAIL() {
		if (statusCode.equals(FAIL)) {
			return true;
		}
		return false;
	}
	
	public static boolean isSUCCESS() {
		if (statusCode.equals(SUCCESS)) {
			return true;
		}
		return false;
	}
	
	public static boolean isERROR() {
		if (statusCode.equals(ERROR)) {
			return true;
		}
		return false;
	}
	
	public static boolean isEMPTY() {
		if (statusCode.equals(EMPTY)) {
			return true;
		}
		return false;
	}
	
	public static boolean isERROR_MOB() {
		if (statusCode.equals(ERROR_MOB)) {
			return true;
		}
		return false;
	}
	
	public static boolean isTIMEOUT() {
		if (statusCode.equals(TIMEOUT)) {
			return true;
		}
		return false;
	}
	
	/**
	 * upgradeVersion and info_dh are not reset here, so they keep their last parsed values across
	 * requests.
	 */
	public static void clear() {
		retornoWS = "";
		statusCode = "";
		dataReturn = "";
		new_url_ws = "";
		new_url_ws_sync = "";
		executeProcess = "";
	}
}
