/*
 * Keeps the last sync date-time as a string in a private preferences file. It also checks whether
 * a new date-time goes back from the stored one by more than ten minutes.
 */
package br.com.dorvotia.mobponto.controller.clock;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.dorvotia.mobponto.util.DateFormat;
import br.com.dorvotia.mobponto.util.StringUtils;

import java.util.Date;

public class LastDateSyncSP {

	private static String SP_LAST_DATE_SYNC = "SP_LAST_DATE_SYNC";
	private static String DATE_TIME = "DATE_TIME";
	
	public static void setLastDateSync(Context context, String dateTime) throws Exception{
		try {

			SharedPreferences.Editor prefEditor = context.getSharedPreferences(SP_LAST_DATE_SYNC, Context.MODE_PRIVATE).edit();  
			prefEditor.putString(DATE_TIME, dateTime);  
			// commit writes synchronously, so the value is stored when the method returns.
			prefEditor.commit();	
		
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static String getLastDateSync(Context context) throws Exception{
		try {

			// Returns "" when nothing was stored, which dataValida treats as no previous date.
			return context.getSharedPreferences(SP_LAST_DATE_SYNC, Context.MODE_PRIVATE).getString(DATE_TIME, "");	
		
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns false only when the current date is earlier than the previous one by more than ten
	 * minutes. Example: previous 10:30, current 10:15 gives 15, so false; current 10:25 gives 5,
	 * so true. Parse errors from DateFormat propagate.
	 */
	public static boolean dataValida(Context context, String dateTimeAtual, String dateTimeAnterior) throws Exception{
		try {
			
			boolean retorno = true;
			
			if(StringUtils.isEmpty(dateTimeAnterior))
				retorno = true;
			else {
				
				Date dtAtual = DateFormat.stringToDate(dateTimeAtual);
				Date dtAnterior = DateFormat.stringToDate(dateTimeAnterior);
				
				if(dtAtual.compareTo(dtAnterior) < 0 ){
					// Integer division truncates to whole minutes, so a gap of 10 min 59 s counts
					// as 10 and is accepted.
					long dif = Math.abs((dtAnterior.getTime() - dtAtual.getTime()) / (60 * 1000));
					if( dif > 10 ){
						retorno = false;
					}
				} 
			}
			
			return retorno;
			
		} catch (Exception e) {
			throw e;
		}
	}	
	
	public static void destroy(Context context) throws Exception{
		try {

			SharedPreferences.Editor prefEditor = context.getSharedPreferences(SP_LAST_DATE_SYNC, Context.MODE_PRIVATE).edit();  
			// Removes every key in this preferences file.
			prefEditor.clear();
			prefEditor.commit();	
		
		} catch (Exception e) {
			throw e;
		}
	}
	
}
