/*
 * Fetches work schedules from a web service and stores them locally, blocking the screen and back
 * button while it waits. onCreate checks connectivity, sends the "syncHorarios" request through
 * callWS, then starts doProcess on a plain thread. doProcess polls the static
 * WSController.retornoWS every 500 ms and hands off to PersistAsyncTask. PersistAsyncTask
 * classifies the reply, writes it through DbAdapter, and always clears WSController. The result
 * dialog then either asks to retry, which restarts this activity, or moves on to the next setup
 * screen.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ProgressBar;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.util.DateUtil;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.AvisoWS;
import br.com.dorvotia.mobponto.vo.ConfigVO;
import br.com.dorvotia.mobponto.ws.HttpConn;

/**
 * Suppresses warnings for deprecated AsyncTask and NetworkInfo APIs used below.
 */
@SuppressWarnings("deprecation")
public class SyncHorariosActivity extends Activity {

	private ProgressBar progress;
	private Handler handler;
	/**
	 * The same name labels the outgoing request and selects how WSController.processResponseWS
	 * parses the reply, so both must stay in step.
	 */
	private final String methodCall = "syncHorarios";
	/**
	 * Also the loop bound in doProcess, so changing it changes the HTTP timeout and the length of
	 * the poll together.
	 */
	private int TIMEOUT = 120; // *500milis = 60segundos
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_horarios);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
    	// Adds the fullscreen flags only when the app-wide flag is set; otherwise the normal
    	// status bar stays.
    	if(AppController.fullscreen){
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    		WindowManager.LayoutParams attrs = getWindow().getAttributes();
    		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    		getWindow().setAttributes(attrs);
    	}
		
		// HOLD TELA LIGADA...
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	progress = (ProgressBar) findViewById(R.id.progressBar2);
    	handler = new Handler();
		
		// When offline, no request is sent and no poll runs. The dialog gets isOK false, so
		// pressing OK leads to the retry question.
		if(this.verificaConexao()){
			this.callWS();
			// Started after callWS returns, so an error reply callWS wrote to retornoWS is already
			// there on the first check and the loop exits without sleeping.
			new Thread(doProcess).start();
		} else
			this.dialog("Aviso", "Para atualizar os horários, é necessário estar conectado a internet!", false);
	}

    /**
     * Left empty so the user cannot leave mid-sync; the dialogs are the only way out.
     */
    @Override
    public void onBackPressed() {
    	//do nothing... (put btn back disabled)
    }
	
	private boolean verificaConexao() {
		boolean conectado;
		ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		// The null check comes first because getActiveNetworkInfo returns null when no network is
		// active; each later call queries again.
		if (conectivtyManager.getActiveNetworkInfo() != null
				&& conectivtyManager.getActiveNetworkInfo().isAvailable()
				&& conectivtyManager.getActiveNetworkInfo().isConnected()) {
			conectado = true;
		} else {
			conectado = false;
		}
		return conectado;
	}
	
    /**
     * A failure here is left in WSController.retornoWS as an error reply, so the polling in
     * doProcess ends at once and shows its message.
     */
    private void callWS() {
		DbAdapter db = null;
		
    	try {
    		// LOAD CONFIG ("user", "cod_cel", and "version"). RECORD START...
    		db = new DbAdapter(getApplicationContext());
    		db.open();
    		ConfigVO configWS = db.loadConfigsWS();
    		db.close();
    		// Nulling the reference stops the finally block from closing the adapter a second
    		// time.
    		db = null;
    		configWS.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    		
    		// SEND START REQUEST TO WS ...
            String[][] params = new String[][] {{ "user", configWS.user }, { "cod_cel", configWS.codeMobile }, { "version", configWS.appVersion }, { "android_version", ""+Build.VERSION.RELEASE }};
            // 120 * 500 gives a 60000 ms request timeout, matching the poll length in doProcess.
            new HttpConn(methodCall, params, TIMEOUT*500).execute("");
			
		} catch (Exception ex) {
			ex.printStackTrace();
			WSController.retornoWS = WSController.ERROR_MOB + WSController.STATUS_PARSE + ex.getMessage();
		} finally{
    		if(db != null) db.close();
		}
    }
	
	/**
	 * Runs after polling ends and turns the shared reply into an AvisoWS, with a status flag and a
	 * user message, for the result dialog.
	 */
	private class PersistAsyncTask extends AsyncTask<String, Void, AvisoWS> {

		@Override
		protected void onPreExecute() {
		}

		protected AvisoWS doInBackground(String... urls) {
			AvisoWS vo = new AvisoWS();
			DbAdapter db = null;
			
			// IF ... SUCCESS
			try {
				// Must run before any of the status checks below, which read what it parsed.
				WSController.processResponseWS(methodCall);
				// Every non-success reply returns here without touching the database. If no branch
				// below matches, vo goes back exactly as constructed.
				if(!WSController.isSUCCESS()) {
					if (WSController.isTIMEOUT()) {
						vo.status = false;
						vo.message = "Tempo limite excedido, tente novamente.";

					} else if (WSController.isFAIL()) {
						vo.status = false;
						vo.message = WSController.getDataReturn();

					} else if (WSController.isERROR()) {
						vo.status = false;
						vo.message = WSController.getDataReturn();

					} else if (WSController.isERROR_MOB()) {
						vo.status = false;
						vo.message = WSController.getDataReturn();
						
					} else if (WSController.isEMPTY()) {
						vo.status = false;
						vo.message = WSController.getDataReturn();
					}
					return vo;
				}

				// =========================================================================================== //
				db = new DbAdapter(getApplicationContext());
				db.open();
				// Only reached on success; the parsed reply data is handed straight to the DAO.
				db.updateHorarios(WSController.getDataReturn());
				db.close();
				db = null;
				
				vo.status = true;
				vo.message = "Horários atualizados com sucesso!";
				// =========================================================================================== //
				return vo;
				
			} catch (Exception ex) {
				vo.status = false;
				vo.message = "Houve uma falha inesperada: " + ex.getMessage();
			} finally{
				// Runs on every path, including the early returns. This leaves retornoWS empty
				// again, which the poll loop needs to wait correctly on the next sync.
				WSController.clear();
				if(db != null) db.close();
			}
			return vo;
		}

		/**
		 * Runs on the UI thread, so it can build the dialog directly.
		 */
		protected void onPostExecute(final AvisoWS vo) {
			dialog("Aviso", vo.message, vo.status);
		}
	}

	/**
	 * Polls on a worker thread so the UI thread stays free to draw progress.
	 */
	private Runnable doProcess = new Runnable() {
		public void run() {
			try {
				int count;
				// Polls every 500 ms until a response appears or count passes TIMEOUT; 121 sleeps
				// (count = 0..120) is about 60.5 s, and each sleep posts one progress-bar step.
				for(count=0; count<=TIMEOUT && StringUtils.isEmpty(WSController.retornoWS); count++){
					Thread.sleep(500);
					// The handler was created in onCreate on the main thread, so the progress
					// update runs there, not on this worker.
					handler.post(new Runnable() {
						public void run() {
							progress.setProgress(progress.getProgress()+1);
						}
					});
				}
				// count > TIMEOUT only when the loop ran out, so "98" is set only then and never
				// overwrites a response that arrived on the last poll.
				if(count>TIMEOUT && StringUtils.isEmpty(WSController.retornoWS))
					WSController.retornoWS = WSController.TIMEOUT;
				
				// NEXT STEP...
				new PersistAsyncTask().execute("");
				
			} catch (InterruptedException ex) {
			} catch (Exception ex) {
				// Other failures are only logged. The task is not started, so no result dialog
				// appears.
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * isOK chooses the OK action. True closes this screen and, during initial configuration,
	 * continues setup. False asks whether to retry.
	 */
	private void dialog(String title, String msg, final boolean isOK) {
		if(!this.isFinishing()){
			AlertDialog mydialog = new AlertDialog.Builder(this).create();
			mydialog.setTitle(title);
			mydialog.setMessage(msg);
			mydialog.setCancelable(false); // back btn ? No cancel...
			mydialog.setCanceledOnTouchOutside(false);
			mydialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					try {
						if(isOK){
							finish();
							// Outside initial configuration, OK only finishes this screen and
							// returns to whatever is below it.
							if(AppController.isConfigInicial){
								if(AppController.syncDataHora){
									MyIntent intentTrocaTela = new MyIntent(getApplicationContext(), SyncDataHoraActivity.class);
									startActivity(intentTrocaTela.getIntent());
								} else {
									// With no date/time sync step configured, the system time
									// becomes the manual date/time. MyService is started, and
									// MenuActivity opened, only if TimerController.isValidDH
									// accepts it.
									TimerController.dhManual = "C";
									AppController.DH_MANUAL = DateUtil.getSystemDH();
									if(TimerController.isValidDH(AppController.DH_MANUAL)){
										final Intent intent = new Intent(SyncHorariosActivity.this, MyService.class);
			                            // The day through second extras are read from
			                            // TimerController after isValidDH has run.
			                            intent.putExtra("day", TimerController.day);
			                            intent.putExtra("month", TimerController.month);
			                            intent.putExtra("year", TimerController.year);
			                            intent.putExtra("hour", TimerController.hour);
			                            intent.putExtra("minute", TimerController.minute);
			                            intent.putExtra("second", TimerController.second);
			                            startService(intent);
			                            
			                            MyIntent intentTrocaTela = new MyIntent(getApplicationContext(), MenuActivity.class);
										startActivity(intentTrocaTela.getIntent());
			                            finish();
									}
								}
							}
							
						} else {
							dialog2("Aviso", "Deseja tentar atualizar os horarios novamente ?");
						}
					} catch(Exception ex){
						// Shows any navigation error under this code instead of crashing the
						// dialog callback.
						new ShowError(SyncHorariosActivity.this).show("Mob00488", ex, false);
					}
				}
			});
			// Consumes the back key so the non-cancelable dialog cannot be dismissed without
			// pressing OK.
			mydialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
				        return true; // do nothing and not close
				    } else {
				        return false; // continue using the key to close the dialog
				    }
				}
			});
			mydialog.show();
		}
	}
	/**
	 * Retry prompt shown after a failed or skipped sync.
	 */
	private void dialog2(String title, String msg) {
		if(!this.isFinishing()){
			AlertDialog mydialog = new AlertDialog.Builder(this).create();
			mydialog.setTitle(title);
			mydialog.setMessage(msg);
			mydialog.setCancelable(false); // back btn ? No cancel...
			mydialog.setCanceledOnTouchOutside(false);
			mydialog.setButton(AlertDialog.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					
					// Finishing and starting a new instance reruns onCreate from the start: a
					// fresh connectivity check, a new request, and a reset progress bar.
					finish();
		            MyIntent intentTrocaTela = new MyIntent(getApplicationContext(), SyncHorariosActivity.class);
					startActivity(intentTrocaTela.getIntent());
				}
			});
			mydialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NÃO", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					try {
						finish();
						
						// Declining follows the same setup routing as the success path in dialog,
						// so a failed sync still lets initial configuration go on.
						if(AppController.isConfigInicial){
							if(AppController.syncDataHora){
								// GO TO SYNC DATAHORA...
								MyIntent intentTrocaTela = new MyIntent(getApplicationContext(), SyncDataHoraActivity.class);
								startActivity(intentTrocaTela.getIntent());
							} else {
								TimerController.dhManual = "C";
								AppController.DH_MANUAL = DateUtil.getSystemDH();
								if(TimerController.isValidDH(AppController.DH_MANUAL)){
									final Intent intent = new Intent(SyncHorariosActivity.this, MyService.class);
		                            intent.putExtra("day", TimerController.day);
		                            intent.putExtra("month", TimerController.month);
		                            intent.putExtra("year", TimerController.year);
		                            intent.putExtra("hour", TimerController.hour);
		                            intent.putExtra("minute", TimerController.minute);
		                            intent.putExtra("second", TimerController.second);
		                            startService(intent);
		                            
		                            MyIntent intentTrocaTela = new MyIntent(getApplicationContext(), MenuActivity.class);
									startActivity(intentTrocaTela.getIntent());
		                            finish();
								}
							}
						}
						
					} catch(Exception ex){
						// Uses its own error code, separate from the one in dialog, so the two
						// paths can be told apart.
						new ShowError(SyncHorariosActivity.this).show("Mob00487", ex, false);
					}
				}
			});
			mydialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
				        return true; // do nothing and not close
				    } else {
				        return false; // continue using the key to close the dialog
				    }
				}
			});
			mydialog.show();
		}
	}
	
	/**
	 * Returns true without adding items, so the menu has nothing to show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
