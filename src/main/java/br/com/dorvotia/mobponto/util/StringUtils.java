package br.com.dorvotia.mobponto.util;

/**
 * Static helpers for nullable text input, where null and whitespace-only values are treated as
 * empty.
 */
public class StringUtils {

	/**
	 * checks if String is empty
	 * @param data String data (empty or not empty)
	 * returns  boolean value
	 */
	public static boolean isEmpty(String data) {
		
		return (data == null || data.trim().equals(""));
	}

	/**
	 * True only for "S" after trimming, case-sensitive; null, blank and any other value give
	 * false.
	 */
	public static boolean toBoolean(String data) {
		
		return (!isEmpty(data) && data.trim().equals("S"));
	}

	/**
	 * String replace function replaceing a String parameter with another String parameter
	 * @param str String data
	 * @param pattern String pattern to replace
	 * @param replace String replace pattern
	 * returns  String value
	 */
	public static String replace(String str, String pattern, String replace) {
        
		int s = 0;
        StringBuffer result = new StringBuffer();
        s = str.indexOf(pattern);

        while ((s) != -1) {
            result.append(str.substring(0, s));
            result.append(replace);
            str = str.substring(s + pattern.length());

            s = str.indexOf(pattern);
        }
        result.append(str);

        return result.toString();
    }        
    
	/**
	 * any String value parameter trimming
	 * @param data String data for trimming
	 * returns  String retrimming value
	 */
	public static String trimToEmpty(String data) {
		
		if(data != null) {
			return data.trim();
		} else {
			
			return "";
		}
	}
	
	/**
	 * String value parameter converting to int value, 0 when empty
	 * @param data String value parameter 
	 * returns  int converting
	 */
	
	public static int toInteger(String data) {
		
		if(data == null || data.trim().equals("")) {
			return 0;
		}
		
		return Integer.parseInt(data.trim());
	}
	

	public static long toLong(String data) {
		
		if(data == null || data.trim().equals("")) {
			return 0;
		}
		
		return Long.parseLong(data.trim());
	}
	
	/**
	 * Inserts the whole padding each time, so the result can exceed size: leftPAD("7", 4, "00")
	 * gives "00007". Longer input is returned unchanged.
	 */
	public static String leftPAD(String data,int size, String padding) {
		StringBuilder str = new StringBuilder(data);
		
	     while(str.length() < size){
	         str.insert(0, padding);
	     }
	     
	     return str.toString();
	}
	
	/**
	 * boolean parameter value parsing to int parameter value
	 * @param data boolean data value
	 * returns  int value
	 */
	public static int booleanToInt(boolean data) {
		
		return data ? 1 : 0;
	}
	
	/**
	 * int parameter value parsing to boolean parameter value  
	 * @param data int value parameter
	 * returns  boolean value parameter
	 */
	public static boolean toBoolean(int data) {
		
		return (data != 0);
	}
}
