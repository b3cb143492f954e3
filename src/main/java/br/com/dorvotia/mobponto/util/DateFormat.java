package br.com.dorvotia.mobponto.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Classe com métodos de formatação de data.-
 *
 */
public class DateFormat {

	public static String dateToString(Date date, String format) {
        String dataString = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
            dataString = dateFormat.format(date);
        } catch (Exception e) {
            // ignore
        }
        return dataString;
    }

    public static Date stringToDate(String data) throws Exception {
        try {
            Locale ptBR = new Locale("pt", "BR");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", ptBR);
            return sdf.parse(data);
        } catch (Throwable e) {
            throw e;
        }
    }
	
	public static String hourToString(int hora, int minuto){
		String h = "", m = "";
		
		if(hora <= 9)
			h = "0"+hora;
		else
			h = hora+"";
		
		if(minuto <= 9)
			m = "0"+minuto;
		else
			m = minuto+"";
		
		return h+":"+m+":00";
	}
	
	/**
	 * Converte a hora e data do GPS para o formato do Relogio.<br>
	 * @param time Tempo recebido do GPS (Se 0 retorna o próprio valor como texto)!<br>
	 * @return Data Formatada (dd/MM/yyyy HH:mm:ss)!
	 */
	public static String convertTimeGPS(double time){
		
		try{

			if(time != 0){
				SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

				/* Formata o numero de milissegundos recebido pelo gps */
				return fmt.format(time);
			}else{
				return String.valueOf(time);
			}

		}catch(Exception e){
			return String.valueOf(time);
		}

	}
}
