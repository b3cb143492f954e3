/*
 * Holds the app's global state as public static fields: tracked activities, the mark in progress
 * (ponto), configuration switches, service URLs and credentials, read and written directly by
 * other classes. The reset methods clear this state at growing depth. resetPublicVarsBarCode
 * clears chosen fields of the existing ponto. resetPublicVars replaces ponto. resetAllStaticVars
 * also restores some configuration defaults and clears TimerController and WSController. closeApp
 * finishes the tracked activities, deletes the stored clock, resets everything and ends the
 * process.
 */
package br.com.dorvotia.mobponto.controller;

import android.app.Activity;

import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.vo.MarksVO;

public class AppController {

	/**
	 * Left null, closeApp skips finishing that activity.
	 */
	public static Activity mainMenuActivity = null;
	public static Activity otherActivity = null;
	
	public static MarksVO ponto = new MarksVO();
	
	/**
	 * 1800 seconds is 30 minutes.
	 */
	public static int timeSyncInSeconds = 1800;
	
	public static int timeoutGPS = 120;

	public static boolean useNetworkLocation = true;
	public static boolean useGPS = true;
	public static long tempoEntreMarcacoes = 5;
	
	public static int qtdeMarcacoes = 4;
	public static int modeMarking = 0;
	public static boolean permiteLocalFicticio = false;
	public static boolean multiLeitura = false;
	
	public static boolean isPJ = true;
	public static boolean isRevenda = true;
	
	public static boolean fullscreen = false;
	
	public static boolean useFrontCamera = false;
	
	public static boolean disableGPS_Mobile = false;
	public static boolean FrontCam_Mobile = false;
	public static boolean leituraCracha_Mobile = false;
	
	public static boolean useDescanco = false;
	public static boolean useEtapa = false;
	public static boolean useSubstituto = false;
	
	public static boolean justificar = false;
	public static boolean qrcodeLocal = false;
	public static boolean takePhoto = false;
	public static boolean obrigatorio_ativar_gps = false;
	public static boolean numAtendimentoObrigatorio = false;
	public static boolean useNumeroAtendimento = false;

	public static boolean validatedCode = false;
	public static boolean senhaPonto = false;
	
	public static boolean syncEmpregadosConfiguracoes = false;
	public static boolean sync_dh_no_fim = false;
	
	public static String new_url_ws = "";
	public static String new_url_ws_sync = "";
	
	public static String user = "";
	public static String password = "";
	public static String codeMobile = "";
	
	public static String APP_VERSION = "";
	public static String UID = "";

	public static boolean sol_dh_manual = true;
	public static boolean syncDataHora = true;
	public static boolean isFirstAccess = true;
	public static boolean isConfigInicial = true;
	public static String RUN_MODE = "";
	public static boolean IS_UPGRADE_DB = false;
	
	public static boolean useLogoMarca = false;
	
	public static String DH_MANUAL = "";
	
	/**
	 * Clears fields on the existing ponto in place, so every holder of that same reference sees
	 * the change; fields not listed keep their values. GPS fields go to "" and 0, not to the "0.0"
	 * declared in GPSController.
	 */
	public static void resetPublicVarsBarCode(){
		ponto.id_employee = 0;
		ponto.qtdeMarcacoes = 0;
		ponto.name_employee = "";
		ponto.dayMark = 0;
		ponto.monthMark = 0;
		ponto.hourMinutes = 0;
		ponto.dh_mark = "";
		ponto.useDescanco = false;
		ponto.photo = "";
		GPSController.STOP_PROGRESS = false;
		GPSController.LATITUDE = "";
		GPSController.LONGITUDE = "";
		GPSController.TIME = 0;
		GPSController.TIME_GPS = "";
		GPSController.TYPE_LOCATION = "";
		GPSController.MOCK_LOCATION = false;
	}
	
	/**
	 * Replaces ponto with a new MarksVO, so references taken earlier keep the old data.
	 */
	public static void resetPublicVars(){
		ponto = new MarksVO();
		GPSController.STOP_PROGRESS = false;
		GPSController.LATITUDE = "";
		GPSController.LONGITUDE = "";
		GPSController.TIME = 0;
		GPSController.TIME_GPS = "";
		GPSController.TYPE_LOCATION = "";
		GPSController.MOCK_LOCATION = false;
	}
	
	/**
	 * Restores only the listed fields; others such as useGPS, user, fullscreen and
	 * tempoEntreMarcacoes keep their current values.
	 */
	public static void resetAllStaticVars(){
		timeoutGPS = 120;

		useNetworkLocation = true;
		qtdeMarcacoes = 4;
		modeMarking = 0;
		isPJ = true;
		new_url_ws = "";
		new_url_ws_sync = "";
		password = "";
		validatedCode = false;
		isConfigInicial = true;
		isFirstAccess = true;
		useLogoMarca = false;
		DH_MANUAL = "";
		numAtendimentoObrigatorio = false;
		useNumeroAtendimento = false;
		ponto = new MarksVO();
		GPSController.STOP_PROGRESS = false;
		GPSController.LATITUDE = "";
		GPSController.LONGITUDE = "";
		GPSController.TIME = 0;
		GPSController.TIME_GPS = "";
		GPSController.TYPE_LOCATION = "";
		GPSController.MOCK_LOCATION = false;
		
		TimerController.restStaticVars();
		
		WSController.retornoWS = "";
		WSController.statusCode = "";
		WSController.dataReturn = "";
		WSController.upgradeVersion = "";
		WSController.new_url_ws = "";
		WSController.new_url_ws_sync = "";
	}
	
	public static void closeApp(){
		
		// Each finish has its own try, so a failure on one activity does not stop the rest of
		// shutdown.
		if(otherActivity != null){
			try {
				otherActivity.finish();
				otherActivity = null;
			} catch (Exception e) {}
		}
		
		if(mainMenuActivity != null){
			try {
				// The stored clock is deleted before the main menu finishes; if destroyClock
				// throws, finish is skipped but shutdown still goes on.
				SharedClock.destroyClock(mainMenuActivity.getApplicationContext());
				
				mainMenuActivity.finish();
				mainMenuActivity = null;
			} catch (Exception e) {}
		}
		
		// State is reset before the process ends.
		resetAllStaticVars();
		
		System.exit(1);
        android.os.Process.killProcess(android.os.Process.myPid());
	
	}			
}
