/*
 * Package-private unchecked exception; inside this package its simple name hides
 * java.lang.UnsupportedOperationException.
 */
package br.com.dorvotia.mobponto.util;

class UnsupportedOperationException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
