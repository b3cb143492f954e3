/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.dorvotia.mobponto.util;

public class CheckInitialization {
}
