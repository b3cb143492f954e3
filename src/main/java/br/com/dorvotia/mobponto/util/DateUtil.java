/*
 * Builds and splits "dd/MM/yyyy HH:mm:ss" strings, checks day-of-month limits with leap years, and
 * reads the current date from Calendar. getDateAndHour joins getDate and getHour with one space,
 * which is the separator that getTimeFromDate and getDateFromDateHour split on. getSystemDH does
 * its formatting through DateFormat.dateToString. All methods are static and share no state.
 */
package br.com.dorvotia.mobponto.util;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Classe utilitária para definicao e disponibilizacao de datas.
 *
 *
 */
public class DateUtil {

	public static String getDateAndHour(int dia, int mes, int ano, int hora, int minuto){
		String data = getDate(dia, mes, ano);
		String horario = getHour(hora, minuto);
		
		return (data+" "+horario);		
	}
	
	/**
	 * Day and month below 10 get one leading zero and the year is written as given, so day 5 and
	 * month 3 start the result with "05/03/".
	 */
	public static String getDate(int dia, int mes, int ano){
		String d = "", m = "";
		
		try{
		
			if(dia <= 9) d = "0"+dia;
			else d = dia+"";

			if(mes <= 9) m = "0"+mes;
			else m = mes+"";
			
			return d+"/"+m+"/"+ano;		
		
		}catch(Throwable e){
			throw e;
		}		
	
	}
	
	/**
	 * Seconds are always written as ":00", so (8, 5) gives "08:05:00".
	 */
	public static String getHour(int hora, int minuto){
		String h = "", m = "";
		
		try{
			if(hora <= 9)
				h = "0"+hora;
			else
				h = hora+"";
			
			if(minuto <= 9)
				m = "0"+minuto;
			else
				m = minuto+"";
				
			return h+":"+m+":00";		
		
		}catch(Throwable e){
			throw e;
		}		
	}
	
    public static boolean dayOfMonthValid(int dia, int mes, int ano) {    
    	boolean valido = false;
    	// The table is indexed by month 1 to 12, with a placeholder at slot 0. A month outside 0
    	// to 12 throws ArrayIndexOutOfBoundsException.
    	int diasMes[] = {0,31,28,31,30,31,30,31,31,30,31,30,31};
    	
    	int diaMes = (diasMes[mes]);
  
    	// February gains its 29th day in leap years.
    	if((mes==2) && isBissesto(ano)){
    		diaMes = diaMes + 1;
    	}
    
    	if(dia <= diaMes){
    		valido = true;
    	}
		
    	return valido;
    }  
   
    private static boolean isBissesto(int ano) {  
    	boolean bissesto = false;
    	
        // This is the Gregorian rule. 1900 divides by 100 but not by 400, so it is not a leap
        // year; 2000 divides by 400, so it is.
        if((ano % 4) == 0){  
            if((ano % 100) != 0){
            	bissesto = true;
            }else if((ano % 400) == 0){
            	bissesto = true; 
            }
        }
    	
        return bissesto;
    }

	/**
	 * Extrai a hora da data/hora.-
	 * @param dataHora
	 * @return
	 */
	public static String getTimeFromDate(String dataHora){
		try{
			// Returns the second space-separated token, so "d h" yields "h". Input with no space
			// makes nextToken throw NoSuchElementException.
			StringTokenizer st = new StringTokenizer(dataHora, " ");
			st.nextToken();
			return st.nextToken();
		}catch(Throwable e){
			throw e;
		}
	}
	
	/**
	 * Extrai a data da data/hora.-
	 * @param dataHora
	 * @return
	 */
	public static String getDateFromDateHour(String dataHora){
		try{
			StringTokenizer st = new StringTokenizer(dataHora, " ");
			return st.nextToken();
		}catch(Throwable e){
			throw e;
		}
	}
	
	/**
	 * Recupar a data/hora do sistema.-
	 * @return
	 * @throws Exception
	 */
	public static String getSystemDH() throws Exception{
		String dataHora = "";
		
		try{
			Calendar c = Calendar.getInstance();
			// dateToString returns an empty string on failure instead of throwing, so the check
			// below turns that case into an exception.
			dataHora = DateFormat.dateToString(c.getTime(), "dd/MM/yyyy HH:mm:ss");
			
			if(StringUtils.isEmpty(dataHora)){
				throw new Exception("Date System Empty");
			}
			
		}catch(Exception e){
			throw e;
		}
		
		return dataHora;
		
	}

    public static int getAnoAtual() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    public static int getMesAtual() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January comes back as 0 and is returned as 1.
        return (calendar.get(Calendar.MONTH)+1);
    }
}
