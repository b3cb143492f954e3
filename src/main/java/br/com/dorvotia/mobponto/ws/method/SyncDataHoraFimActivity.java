/*
 * Synchronizes the device's date and time with a web service, then moves the user on to a marking
 * screen. onCreate checks connectivity, sends the request in callWS, and starts a polling thread
 * (run) that advances the progress bar every 500 ms. Polling stops when WSController.retornoWS
 * holds a reply or the tick limit passes. The poller then hands doProcess to the UI thread, which
 * parses the reply, picks server time or phone time, restarts MyService with the resulting date
 * fields and routes through goToNextScreen. Static state in WSController, TimerController and
 * AppController carries the reply and the chosen clock between these steps.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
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
import br.com.dorvotia.mobponto.ui.marks.EmpregadoBarCodeActivity;
import br.com.dorvotia.mobponto.ui.marks.EmpregadoCPFActivity;
import br.com.dorvotia.mobponto.ui.marks.GPSActivity;
import br.com.dorvotia.mobponto.ui.marks.ListaEmpregadoActivity;
import br.com.dorvotia.mobponto.ui.marks.LocaisActivity;
import br.com.dorvotia.mobponto.util.DateUtil;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ConfigVO;
import br.com.dorvotia.mobponto.vo.TimeZoneVO;
import br.com.dorvotia.mobponto.ws.HttpConn;

/**
 * The activity is its own polling Runnable; run executes on tProgress, not on the UI thread.
 */
public class SyncDataHoraFimActivity extends Activity implements Runnable {

	/**
	 * Created in onCreate on the UI thread, so work posted here from either polling thread updates
	 * the progress bar on the UI thread.
	 */
	private Handler handler;
	private ProgressBar progress;
	private volatile Thread tProgress;
	/**
	 * Counted in 500 ms ticks, so 120 ticks bound the wait at roughly 60 seconds; callWS passes
	 * the same product, 120 × 500 = 60000, to HttpConn.
	 */
	private int TIMEOUT = 120;
	/**
	 * Keeps the second progress animation looping while doProcess runs; the finally block in
	 * doProcess clears it, which ends that thread's loop.
	 */
	private boolean progressPersist = true;
	/**
	 * Set by callWS to the endpoint actually called, so doProcess parses the reply for the same
	 * method; it stays empty if callWS fails before a request is made.
	 */
	private String methodCall = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_data_hora);

		//orientação do sistema nesta activity sempre retrato
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);  
			android.view.WindowManager.LayoutParams layoutParams = getWindow()
					.getAttributes();
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(layoutParams);
		}

		// MANTER TELA ACESA(DESBLOQUEADA)
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		progress = (ProgressBar) this.findViewById(R.id.progressBar3);
		handler = new Handler();

		// callWS must run before the poller starts: it sets methodCall, and on a local error it
		// fills retornoWS so the poller exits on its first check.
		if (verificaConexao()) {
			callWS();
			tProgress = new Thread(this);
			tProgress.start();
		} else {
			// With no network nothing is requested; the dialog chain lets the user retry or fall
			// back to the phone clock.
			dialog("Aviso", "Para sincronizar a data e hora, é necessário estar conectado a internet!");
		}

	}

	/**
	 * Counts as connected only when an active network exists and reports itself both available and
	 * connected.
	 */
	private boolean verificaConexao() {
		ConnectivityManager conn = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		return (conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected());
	}

	public void run() {

		int progresso = 0;

		try {

			// Ends on whichever comes first: 121 ticks (0 through 120), a non-empty reply in the
			// shared retornoWS, or interruption of tProgress.
			while (progresso <= TIMEOUT
					&& StringUtils.isEmpty(WSController.retornoWS)
					&& !tProgress.isInterrupted()) {

				Thread.sleep(500);

				handler.post(new Runnable() {
					public void run() {
						progress.setProgress(progress.getProgress() + 1);
					}
				});

				progresso++;

			}
			
			
			// Marks a timeout only when the limit passed with no reply, so a reply that lands on
			// the last tick is still processed normally.
			if(progresso > TIMEOUT && StringUtils.isEmpty(WSController.retornoWS)){
				WSController.retornoWS = WSController.TIMEOUT;
			}
			

			// Runs on timeout as well; doProcess handles the TIMEOUT marker like any other reply.
			runOnUiThread(doProcess);

		} catch (InterruptedException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts a separate animation thread so the bar keeps moving while doProcess works; it runs
	 * until progressPersist is cleared or an exception ends it.
	 */
	private synchronized void startProgressPersiste() {

		new Thread() {
			public void run() {

				try {

					while (progressPersist) {

						Thread.sleep(500);

						handler.post(new Runnable() {
							public void run() {
								progress.setProgress(progress.getProgress() + 1);
							}
						});

					}

				} catch (Exception e) {
					progressPersist = false;
				}

			}
		}.start();

	}

	private Runnable doProcess = new Runnable() {
		public void run() {

			try {
				
				startProgressPersiste();
				
				WSController.processResponseWS(methodCall);

				// Success means server time ("A"). When the date is valid, the sync moment is
				// stored, MyService is started with the day-to-second fields TimerController holds
				// after the validity check, and the activity moves on. An invalid date leaves this
				// screen open.
				if (WSController.isSUCCESS()) {

					TimerController.dhManual = "A"; //data e hora automática
					TimerController.infoDH = WSController.getInfoDH();
					
					if(TimerController.isValidDH(WSController.getDataReturn())){
						
						//salva última data sync
						LastDateSyncSP.setLastDateSync(SyncDataHoraFimActivity.this.getApplicationContext(), WSController.getDataReturn());
						
						final Intent newIntent = new Intent(SyncDataHoraFimActivity.this, MyService.class);
						newIntent.putExtra("day", TimerController.day);
						newIntent.putExtra("month", TimerController.month);
						newIntent.putExtra("year", TimerController.year);
						newIntent.putExtra("hour", TimerController.hour);
						newIntent.putExtra("minute", TimerController.minute);
						newIntent.putExtra("second", TimerController.second);
						SyncDataHoraFimActivity.this.startService(newIntent);
						
						goToNextScreen();

						finish();
						
					}

				} else {

					// Any unsuccessful reply, the timeout marker included, reaches this
					// phone-clock fallback ("C").
					TimerController.dhManual = "C"; //data e hora celular
					AppController.DH_MANUAL = DateUtil.getSystemDH();
					
					if(TimerController.isValidDH(AppController.DH_MANUAL)){
	
						//Para serviço de verificação de data hora e reinicia novamente
						try{
							stopService(new Intent(SyncDataHoraFimActivity.this,	MyService.class));
						}catch(Exception e){ /* exceção se o serviço não estiver rodando */}
						final Intent newIntent = new Intent(SyncDataHoraFimActivity.this, MyService.class);
						newIntent.putExtra("day", TimerController.day);
						newIntent.putExtra("month", TimerController.month);
						newIntent.putExtra("year", TimerController.year);
						newIntent.putExtra("hour", TimerController.hour);
						newIntent.putExtra("minute", TimerController.minute);
						newIntent.putExtra("second", TimerController.second);
						SyncDataHoraFimActivity.this.startService(newIntent);
						
						goToNextScreen();

						finish();
						
					}
					
				}

			} catch (Exception e) {

				// Stops the animation before the dialog appears; the dialog then offers a retry or
				// the phone clock.
				progressPersist = false;
				
				dialog("Aviso Falha", "Houve uma falha inesperada: "	+ e.getMessage());
				
				e.printStackTrace();
				
			}finally{
			
				// Ends the animation and clears WSController's shared reply on every path, so a
				// later attempt, such as the retry relaunch, does not reuse this reply.
				progressPersist = false;
				WSController.clear();
				
			}
		}
	};

	/**
	 * GPS takes precedence. Otherwise, when locais exist, per-employee locais with modeMarking 0
	 * or 1 open the employee list or CPF entry, and non-per-employee locais or modeMarking 2 open
	 * LocaisActivity. Without locais, modeMarking 0, 1 or 2 picks list, CPF or bar code. For
	 * example, useGPS false, locais present, per-employee true and modeMarking 2 leads to
	 * LocaisActivity. Some paths start no screen, such as modeMarking 3 with no locais, yet
	 * callers still finish. The database is closed on every path.
	 */
	private void goToNextScreen() throws Exception {

		DbAdapter db = null;

		try {

			db = new DbAdapter(this.getApplicationContext());
			db.open();

			if(AppController.useGPS){
				startActivity(new MyIntent(this.getApplicationContext(),GPSActivity.class).getIntent());
			} else if (db.existsLocais()) {
				if (db.locaisPorFuncionario() && AppController.modeMarking != 2) {
					if (AppController.modeMarking == 0) {
						startActivity(new MyIntent(this.getApplicationContext(),ListaEmpregadoActivity.class).getIntent());
					} else if (AppController.modeMarking == 1) {
						startActivity(new MyIntent(this.getApplicationContext(),EmpregadoCPFActivity.class).getIntent());
					}
				} else {
					startActivity(new MyIntent(this.getApplicationContext(),LocaisActivity.class).getIntent());
				}
			} else if (AppController.modeMarking == 0) {
				startActivity(new MyIntent(this.getApplicationContext(),ListaEmpregadoActivity.class).getIntent());
			} else if (AppController.modeMarking == 1) {
				startActivity(new MyIntent(this.getApplicationContext(),EmpregadoCPFActivity.class).getIntent());
			} else if(AppController.modeMarking == 2){
				startActivity(new MyIntent(this.getApplicationContext(),EmpregadoBarCodeActivity.class).getIntent());
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Picks the endpoint by whether a stored timezone exists. With one, syncDateHourTZ sends
	 * AppController's identity values, the timezone and the Android release string. Without one,
	 * syncDateHour sends the stored config values and the SDK level. No reply is returned here; it
	 * arrives later in WSController.retornoWS, which run polls.
	 */
	private void callWS() {

		DbAdapter db = null;

		try {

			db = new DbAdapter(this.getApplicationContext());
			db.open();
			TimeZoneVO timezoneVO = db.loadTimeZone();
			ConfigVO configVO = db.loadConfigsWS();
			// The installed version name replaces the stored one before the parameters are built.
			configVO.appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			
			if(timezoneVO != null && !StringUtils.isEmpty(timezoneVO.timeZone)){
				
				String[][] paramsWS = {{"user", AppController.user},
						{"cod_cel", AppController.codeMobile},
						{"version", AppController.APP_VERSION},
						{"timezone", timezoneVO.timeZone},
						{"android_version", "" + android.os.Build.VERSION.RELEASE},
						{"uid", AppController.UID}};
			
				HttpConn http = new HttpConn("syncDateHourTZ", paramsWS, TIMEOUT * 500);
				http.execute("");
				methodCall = "syncDateHourTZ";
			
			}else{

				String[][] paramsWS = {{"user", configVO.user},
						{"cod_cel", configVO.codeMobile},
						{"version", configVO.appVersion},
						{"android_version", "" + android.os.Build.VERSION.SDK_INT},
						{"uid", AppController.UID}};
			
				HttpConn http = new HttpConn("syncDateHour", paramsWS, TIMEOUT * 500);
				http.execute("");
				methodCall = "syncDateHour";
			
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Filling retornoWS with a local error makes the poller stop at once so doProcess
			// reports this failure.
			WSController.retornoWS = WSController.ERROR_MOB + WSController.STATUS_PARSE + e.getMessage();
		} finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Shows a notice that cannot be cancelled, touched away or closed with back; its OK button
	 * leads to the retry question in dialog2. Nothing is shown once the activity is finishing.
	 */
	private void dialog(String title, String message) {

		if (!isFinishing()){
			
			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							dialog2("Aviso",
									"Deseja tentar atualizar a data e hora novamente ?");

						}
					});

			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else {
						return false;
					}

				}
			});

			alertDialog.show();
			
		}
	}

	private void dialog2(String title, String message) {

		if (!isFinishing()){

			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SIM",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
		
							// Retries by finishing and relaunching this activity, which repeats
							// the connectivity check and the request from onCreate.
							finish();
		
							MyIntent myIntent = new MyIntent(
									getApplicationContext(),
									SyncDataHoraFimActivity.class);
		
							startActivity(myIntent.getIntent());
		
						}
					});
	
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NÃO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try{
								// The same phone-clock fallback as in doProcess, except that an
								// invalid phone date throws and is shown as error Mob107 rather
								// than leaving the screen silently open.
								TimerController.dhManual = "C";
								AppController.DH_MANUAL = DateUtil.getSystemDH();
								
								
								if(!TimerController.isValidDH(AppController.DH_MANUAL)) throw new Exception("Data inválida " + AppController.DH_MANUAL);
								
								//Para serviço de verificação de data hora e reinicia novamente
								try{
									stopService(new Intent(SyncDataHoraFimActivity.this,	MyService.class));
								}catch(Exception e){ /* exceção se o serviço não estiver rodando */}
								final Intent newIntent = new Intent(SyncDataHoraFimActivity.this, MyService.class);
								newIntent.putExtra("day", TimerController.day);
								newIntent.putExtra("month", TimerController.month);
								newIntent.putExtra("year", TimerController.year);
								newIntent.putExtra("hour", TimerController.hour);
								newIntent.putExtra("minute", TimerController.minute);
								newIntent.putExtra("second", TimerController.second);
								SyncDataHoraFimActivity.this.startService(newIntent);
								
								goToNextScreen();

								finish();
							}catch(Exception e){
								new ShowError(SyncDataHoraFimActivity.this).show("Mob107",e, false);
							}
						}
					});
	
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else {
						return false;
					}

				}
			});
	
			alertDialog.show();

		}
	}

	/**
	 * Back does nothing, so the user leaves only through a completed sync or the dialogs.
	 */
	@Override
	public void onBackPressed(){
		//Botão DESABILITADO
	}
	
	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
}
