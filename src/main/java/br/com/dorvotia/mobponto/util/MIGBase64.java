package br.com.dorvotia.mobponto.util;

import java.util.Base64;

/**
 * Base64 padrão (RFC 2045 alphabet, with '=' padding): "19283746" <-> "MTkyODM3NDY=".
 */
public class MIGBase64 {

	/**
	 * @param lineSep true breaks the text every 76 characters with "\r\n", as MIME does
	 */
	public static String encodeToString(byte[] sArr, boolean lineSep) {
		if (lineSep) {
			return Base64.getMimeEncoder().encodeToString(sArr);
		}
		return Base64.getEncoder().encodeToString(sArr);
	}

	/**
	 * Line breaks and other characters outside the alphabet are ignored. Returns null when the
	 * text is corrupted.
	 */
	public static byte[] decode(String str) {
		try {
			return Base64.getMimeDecoder().decode(str);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Same as decode(String), over the Base64 text's bytes. */
	public static byte[] decode(byte[] sArr) {
		try {
			return Base64.getMimeDecoder().decode(sArr);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
