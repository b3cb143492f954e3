/*
 * Supplies the item lists for month and year pickers. The month list has twelve MesVO entries
 * pairing ids "1" to "12" with Portuguese month abbreviations. The year list has strings from 2013
 * through the year after the current one.
 */
package br.com.dorvotia.mobponto.util;

import br.com.dorvotia.mobponto.vo.MesVO;

import java.util.ArrayList;

public class FixedSpinn {
	
	public ArrayList<Object> getMes(){
		
		ArrayList<Object> arrayList = new ArrayList<Object>();
		
		for(int i=1; i<=12; i++){
			MesVO mesVO = new MesVO();
			mesVO.id = String.valueOf(i);
			
			if(i==1){
				mesVO.valor = "JAN";
			}else if(i==2){
				mesVO.valor = "FEV";
			}else if(i==3){
				mesVO.valor = "MAR";
			}else if(i==4){
				mesVO.valor = "ABR";
			}else if(i==5){
				mesVO.valor = "MAI";
			}else if(i==6){
				mesVO.valor = "JUN";
			}else if(i==7){
				mesVO.valor = "JUL";
			}else if(i==8){
				mesVO.valor = "AGO";
			}else if(i==9){
				mesVO.valor = "SET";
			}else if(i==10){
				mesVO.valor = "OUT";
			}else if(i==11){
				mesVO.valor = "NOV";
			}else if(i==12){
				mesVO.valor = "DEZ";
			}
			
			arrayList.add(mesVO);
		}
		
		return arrayList;		
	}

	public ArrayList<Object> getAno(){
		
		ArrayList<Object> arrayList = new ArrayList<Object>();

        int anoInicio = 2013;
        // The +1 puts next year in the list. Because the loop is inclusive, the list size is that
        // bound minus 2013, plus one.
        int anoAtual = (DateUtil.getAnoAtual()+1);
		
		for(int i=anoInicio; i<=anoAtual; i++){
			arrayList.add(String.valueOf(i));
		}
		
		return arrayList;		
	}
}
