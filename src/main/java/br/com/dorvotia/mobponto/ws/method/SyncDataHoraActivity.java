/*
 * Synchronizes the device date and time with a web service before opening the main menu. onCreate
 * checks connectivity, sends the request through callWS, and starts a background thread (run) that
 * polls the static WSController.retornoWS every half second while advancing the progress bar. When
 * a response arrives or the wait runs out, doProcess interprets it on the UI thread: on success it
 * stores the date, starts MyService with the date parts and opens MenuActivity; otherwise dialog
 * and then dialog2 offer a retry or a fallback. State passes through static fields of
 * WSController, TimerController and AppController, so the shared response must be cleared after
 * each attempt.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ProgressBar;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.LastDateSyncSP;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.ui.conf.InformaDataActivity;
import br.com.dorvotia.mobponto.util.DateUtil;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ConfigVO;
import br.com.dorvotia.mobponto.vo.TimeZoneVO;
import br.com.dorvotia.mobponto.ws.HttpConn;

public class SyncDataHoraActivity extends Activity implements Runnable{

	/**
	 * Wait limit counted in 500 ms polling ticks; it is also multiplied by 500 (120 * 500 = 60000)
	 * for the HttpConn constructor in callWS.
	 */
	private int TIMEOUT = 120;
	
	private Handler handler;
	private ProgressBar progress;
	/**
	 * Polling thread started in onCreate; run checks its interrupted flag as one of the loop
	 * exits.
	 */
	private volatile Thread tProgress; 
	/**
	 * Keeps the second progress loop in startProgressPersiste running; doProcess clears it in its
	 * finally block.
	 */
	private boolean progressPersist = true;
	/**
	 * Name of the web method actually called, chosen in callWS and handed to
	 * WSController.processResponseWS so the response is parsed for that call.
	 */
	private String methodCall = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_data_hora);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if(AppController.fullscreen){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			
			WindowManager.LayoutParams lp = this.getWindow().getAttributes();
	        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	        this.getWindow().setAttributes(lp);
		}
		
		// Keeps the screen on while the sync is waiting, so the display does not turn off
		// mid-request.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		progress = (ProgressBar)findViewById(R.id.progressBar3);
		handler = new Handler();

		// When this flag is set, the sync is skipped entirely and the menu opens at once.
		if(AppController.sync_dh_no_fim){
			startActivity( new MyIntent(getApplicationContext(), MenuActivity.class).getIntent() );
			finish();
		}else{
			if(verificaConexao()){
				// callWS runs first so that, if it fails, retornoWS already holds an error and the
				// polling loop ends on its first check.
				callWS();
				tProgress = new Thread(this);
				tProgress.start();
			}else{
				dialog("Aviso", "Para atualizar a data e hora, \u00e9 necess\u00e1rio estar conectado a internet!");
			}
		}
	}

	/**
	 * Counts as connected only when an active network exists and reports both available and
	 * connected; a null active network means offline.
	 */
	private boolean verificaConexao() {
	    ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	return conManager.getActiveNetworkInfo() != null && conManager.getActiveNetworkInfo().isAvailable() && conManager.getActiveNetworkInfo().isConnected();
	}

	@Override
	public void run() {

		try {
			int count = 0;
			// Ends when a response arrives, the thread is interrupted, or count passes TIMEOUT;
			// with TIMEOUT 120, count runs 0 to 120, so the wait is at most 121 ticks, about 60.5
			// seconds.
			while(count <= TIMEOUT && (StringUtils.isEmpty(WSController.retornoWS) && !tProgress.isInterrupted())){
				Thread.sleep(500);
				// Progress bar changes must happen on the UI thread, so each tick posts the
				// increment through the handler created in onCreate.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress.setProgress(progress.getProgress() + 1);
					}
				});
				count++;
			}
			
			// marca timeout
			if(count > TIMEOUT && StringUtils.isEmpty(WSController.retornoWS))
				WSController.retornoWS = WSController.TIMEOUT;
			
			// processa os dados que retornaram
			runOnUiThread(doProcess);
			
		} catch (InterruptedException e){
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	
	}
	
/**
 * Runs on the UI thread after polling ends and maps the status held in WSController to navigation
 * or a dialog.
 */
private Runnable doProcess = new Runnable() {
		
		@Override
		public void run() {
			try {
				
				// inicia progress
				startProgressPersiste();
				
				// processa retorno
				WSController.processResponseWS(methodCall);
				if(WSController.isSUCCESS()){
					
					// Marks the date as obtained automatically; the manual fallback in dialog2
					// sets "C" instead.
					TimerController.dhManual = "A";
					TimerController.infoDH = WSController.getInfoDH();
					
					// Saving, starting the service and navigating happen only when the returned
					// date passes this check.
					if(TimerController.isValidDH(WSController.getDataReturn())){
						
						LastDateSyncSP.setLastDateSync( SyncDataHoraActivity.this.getApplicationContext(), WSController.getDataReturn());
						
						Intent mIntentService = new Intent(SyncDataHoraActivity.this, MyService.class);
			    		// The service receives the date parts that TimerController holds at this
			    		// point, after isValidDH has been called.
			    		mIntentService.putExtra("day", TimerController.day);
			    		mIntentService.putExtra("month", TimerController.month);
			    		mIntentService.putExtra("year", TimerController.year);
			    		mIntentService.putExtra("hour", TimerController.hour);
						mIntentService.putExtra("minute", TimerController.minute);
						mIntentService.putExtra("second", TimerController.second);
			    		startService(mIntentService);
			    		
			    		MyIntent i = new MyIntent(SyncDataHoraActivity.this.getApplicationContext(), MenuActivity.class);
						startActivity(i.getIntent());
						finish();
					}
					
				}else if(WSController.isTIMEOUT()){
					dialog("Aviso", "Tempo limite excedido, tente novamente.");
				}else if(WSController.isFAIL()){
					dialog("Aviso", WSController.getDataReturn());
				}else if(WSController.isERROR()){
					dialog("Aviso", WSController.getDataReturn());
				}else if(WSController.isERROR_MOB()){
					dialog("Aviso", WSController.getDataReturn());
				}else if(WSController.isEMPTY()){
					dialog("Aviso", WSController.getDataReturn());
				}
				
			} catch (Exception e) {
				// Cleared here too, so the progress loop stops before the error dialog is shown.
				progressPersist = false;
				dialog("Aviso Falha", "Houve uma falha inesperada: "+e.getMessage() );
				e.printStackTrace();
			} finally{
				// Runs for every outcome: stops the progress loop and calls clear on WSController,
				// so a restarted attempt does not reuse this response.
				progressPersist = false;
				WSController.clear();
			}
		 
		}
	};
	
	/**
	 * Starts a thread that keeps the progress bar moving every 500 ms until progressPersist
	 * becomes false; the loop exits at the first check after the flag is cleared.
	 */
	private synchronized void startProgressPersiste() {
		
		Thread tProgressPersiste = new Thread() {
			
			@Override
			public void run() {
				
				try {
					while(progressPersist){
						Thread.sleep(500);
						handler.post(new Runnable() {
							@Override
							public void run() {
								progress.setProgress(progress.getProgress() + 1);
							}
						});
					}
				} catch (Exception e) {
					progressPersist = false;
				}
			}
		};
		
		tProgressPersiste.start();
	}

	private void callWS(){
		DbAdapter db = null;
		try {
			
			db = new DbAdapter( getApplicationContext() );
			db.open();
			
			// The timezone record decides which web method is used: syncDateHourTZ when a timezone
			// is stored, syncDateHour otherwise.
			TimeZoneVO tzVO = db.loadTimeZone();
			ConfigVO configVO = db.loadConfigsWS();
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			configVO.appVersion = packageInfo.versionName;
			
			if(tzVO != null && !StringUtils.isEmpty(tzVO.timeZone)){
				
				// Each row is a parameter name and value pair; the timezone variant sends six
				// pairs using AppController values and the readable Android release.
				String postData[][] = new String[6][2];
				postData[0][0] = "user";	postData[0][1] = AppController.user;
				postData[1][0] = "cod_cel";	postData[1][1] = AppController.codeMobile;
				postData[2][0] = "version";	postData[2][1] = AppController.APP_VERSION;
				postData[3][0] = "timezone";	postData[3][1] = tzVO.timeZone;
				postData[4][0] = "android_version";	postData[4][1] = Build.VERSION.RELEASE + "";
				postData[5][0] = "uid";	postData[5][1] = AppController.UID;
				
				new HttpConn("syncDateHourTZ", postData, TIMEOUT*500).execute("");
				methodCall = "syncDateHourTZ";
			}else{
				
				// The fallback sends five pairs using the stored config, the package versionName,
				// and the numeric SDK level instead of the release name.
				String postData[][] = new String[5][2];
				postData[0][0] = "user";	postData[0][1] = configVO.user;
				postData[1][0] = "cod_cel";	postData[1][1] = configVO.codeMobile;
				postData[2][0] = "version";	postData[2][1] = configVO.appVersion;
				postData[3][0] = "android_version";	postData[3][1] = Build.VERSION.SDK_INT + "";
				postData[4][0] = "uid";	postData[4][1] = AppController.UID;
				
				new HttpConn("syncDateHour", postData, TIMEOUT*500).execute("");	
				methodCall = "syncDateHour";
				
			}

		} catch(Exception ex) {
			ex.printStackTrace();
			// Writing an ERROR_MOB status here makes the polling loop stop at once and doProcess
			// report the failure via isERROR_MOB.
			WSController.retornoWS = WSController.ERROR_MOB + WSController.STATUS_PARSE + ex.getMessage();
		} finally {
			// The database is closed whether the request was sent or an exception occurred.
			if(db != null)
				db.close();			
		}
	}
	/**
	 *  Dialog informativo 
	 **/
	private void dialog(String title, String msg){
		
		// Skips the dialog when the activity is finishing, since showing one from a finishing
		// activity's window can fail.
		if(!SyncDataHoraActivity.this.isFinishing()){
			
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			// The only button leads to dialog2, so every failure message is followed by the retry
			// question.
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dialog2("Aviso", "Deseja tentar atualizar a data e hora novamente ?");
				}
			});
			// Swallows the back key so the dialog can only be closed through its button.
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}else
						return false;
				}
			});
			alertDialog.show();
		
		}
		
	}
	
	private void dialog2(String title, String msg){
		
		if(!SyncDataHoraActivity.this.isFinishing()){
			
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			// Retrying finishes this instance and starts a new one, which repeats the connectivity
			// check and the request in onCreate.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SyncDataHoraActivity.this.finish();

					MyIntent i = new MyIntent(getApplicationContext(), SyncDataHoraActivity.class);
					startActivity(i.getIntent());
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "N\u00c3O", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					try {
						
						// When this flag is set, the user is sent to InformaDataActivity to enter
						// the date; otherwise the device's own date and time are used.
						if(AppController.syncDataHora){
					
							MyIntent i = new MyIntent(getApplicationContext(), InformaDataActivity.class);
							startActivity(i.getIntent());
							SyncDataHoraActivity.this.finish();
							
						}else{
							
							// "C" marks the date as taken from the device; it is passed through
							// the same validation and service start as a successful sync.
							TimerController.dhManual = "C";
							AppController.DH_MANUAL = DateUtil.getSystemDH();
							
							if(TimerController.isValidDH(AppController.DH_MANUAL)){
								
								Intent mIntentService = new Intent(SyncDataHoraActivity.this, MyService.class);
					    		mIntentService.putExtra("day", TimerController.day);
					    		mIntentService.putExtra("month", TimerController.month);
					    		mIntentService.putExtra("year", TimerController.year);
					    		mIntentService.putExtra("hour", TimerController.hour);
								mIntentService.putExtra("minute", TimerController.minute);
								mIntentService.putExtra("second", TimerController.second);
					    		startService(mIntentService);
					    		
					    		MyIntent i = new MyIntent(SyncDataHoraActivity.this.getApplicationContext(), MenuActivity.class);
								startActivity(i.getIntent());
								finish();
								
							}
						}
						
					} catch (Exception e) {
						// Any failure in the fallback is reported through ShowError under the code
						// Mob107.
						new ShowError(SyncDataHoraActivity.this).show("Mob107", e, false);
					}
					
				}
			});
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}else
						return false;
				}
			});
			alertDialog.show();
		
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu has no items.
		return true;
	}
	
	/**
	 * Left empty so the back button cannot leave the screen while syncing or before a choice is
	 * made.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
}
