/*
 * Runs the employee sync screen: after a network check it reads the web-service settings from the
 * local database, fires an HttpConn request for "syncEmployee", and starts a worker thread that
 * polls the shared static WSController.retornoWS every half second while advancing the progress
 * bar on the UI thread. When a reply appears or the wait runs out, PersistAsyncTask classifies it
 * through WSController, writes the employees to SQLite on success and clears the shared state. The
 * resulting message goes to dialog, whose OK button either routes on through the AppController
 * flags or offers a retry via dialog2. The wait loop stops on any non-empty retornoWS, which is
 * why each run clears it when done.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

public class SyncEmpregadosActivity extends Activity {
	
	/**
	 * Operation name passed both to HttpConn and to WSController.processResponseWS, so the request
	 * and the parsing of its reply refer to the same method.
	 */
	private final String methodCall = "syncEmployee";
	/**
	 * Counts half-second ticks, not seconds: the loop below sleeps 500 ms per tick, and callWS
	 * derives its HttpConn argument as 120 * 500 = 60000.
	 */
	private int TIMEOUT = 120; // 60seg
	private Handler handler;
	private ProgressBar progress;	
	/**
	 * Runs on a plain worker thread started in onCreate; it must not touch views directly, so each
	 * tick goes through handler, which was created on the UI thread.
	 */
	private Runnable doProcess = new Runnable() {
		public void run() {
			int cont = 0;
			try {
				// The loop ends as soon as any reply text shows up, or once cont passes TIMEOUT:
				// cont goes 0, 1, ..., 121, so at most 121 sleeps of 500 ms, about 60.5 s.
				while (cont <= TIMEOUT && StringUtils.isEmpty(WSController.retornoWS)) {
					Thread.sleep(500);
					cont++;
					handler.post(new Runnable() {
						public void run() {
							// INCREMENTA PROGRESSO EM 1.
							progress.setProgress(progress.getProgress() + 1);
						}
					});
				}

				// The TIMEOUT marker is stored only when the wait ran out with nothing received,
				// so a reply that arrived on the last tick is still processed normally.
				if (cont > TIMEOUT && StringUtils.isEmpty(WSController.retornoWS))
					WSController.retornoWS = WSController.TIMEOUT;
				
				// INICIA NOVA THREAD ASSINCRONA PARA EXECUÇÃO DA MANIPULAÇÃO DOS DADOS SINCRONIZADOS DO WEB SERVICE.
				new PersistAsyncTask().execute("");
				
			} catch(InterruptedException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sync_empregados);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Fullscreen is optional, driven by the shared AppController.fullscreen flag;
		// FLAG_FULLSCREEN is OR-ed into the current window attributes so the other flags already
		// set survive.
		if (AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
		}
		
		// Keeps the device from sleeping during the wait, which can last about a minute.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Both progress and handler must be assigned before doProcess starts, since the worker
		// thread uses them on every tick.
		progress = (ProgressBar) findViewById(R.id.progressBar2);
		handler = new Handler();
		
		// When offline, no request or wait thread is started; dialog is opened with isOK false, so
		// its OK button leads to the retry question.
		if (verificaConexao()) {
			// CONEXÃO: ATIVA
			callWS(); // MONTA E EXECUTA A CHAMADA DO WEB SERVICE.
			// The request must start first. If callWS failed, retornoWS already holds its error and
			// the wait ends at once.
			new Thread(doProcess).start(); // CHAMA PROCESSO DE EXIBIÇÃO DO LOADER.
		}
		else
			// CONEXÃO: OFFLINE OU INATIVA
			dialog("Aviso", "Para atualizar os funcionários, é necessário estar conectado a internet!", false);
	}
	
	/*
	 * RECUPERA STATUS DA CONEXÃO COM A INTERNET DO DISPOSITIVO.
	 */
	private boolean verificaConexao() {
		// getActiveNetworkInfo returns null when no network is active, so the null test comes
		// first to keep the later calls from throwing; all three conditions must hold for a
		// request to be attempted.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isAvailable()) && (cm.getActiveNetworkInfo().isConnected());
	}

	/**
	 * MONTA A CHAMADA DO WEB SERVICE
	 */
	private void callWS() {
		// dba stays null until construction succeeds, so finally only closes an adapter that
		// exists.
		DbAdapter dba = null;

		try {
			dba = new DbAdapter(getApplicationContext());
			dba.open();

			// The stored settings supply user and codeMobile for the request; the database is
			// needed only for this read and is closed in finally once HttpConn.execute returns.
			ConfigVO configs = dba.loadConfigsWS();

			// versionName of the installed package is sent as the "version" parameter; a failed
			// lookup falls into the catch like any other error.
			configs.appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			// 1. MONTA PARAMETROS DA CHAMADA DO WS.
			String[][] params = { { "user", configs.user }, { "cod_cel", configs.codeMobile },
					{ "version", configs.appVersion }, { "android_version", "" + Build.VERSION.RELEASE } };
			 
			// 2. EXECUTA CHAMADA AO WEB SERVICE.
			new HttpConn(methodCall, params, (TIMEOUT*500)).execute("");

		} catch (Exception e) {
			// The failure ends the wait as an error reply, with its message.
			e.printStackTrace();
			// The error text is ERROR_MOB + STATUS_PARSE + the exception message; the wait loop
			// sees it as a reply and hands it to PersistAsyncTask for WSController to classify.
			WSController.retornoWS = WSController.ERROR_MOB + WSController.STATUS_PARSE + e.getMessage();
		} finally {
			if (dba != null)
				dba.close();
		}
	}
	
	/**	 
	 * EXIBE MENSAGEM DE INFORMAÇÃO PARA O USUÁRIO
	 */
	private void dialog(String title, String message, final boolean isOK) {

		// Returns without showing anything if the screen is already going away.
		if (isFinishing())
			return;

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Neither a touch outside nor Back, consumed by the key listener below, can close it, so
		// OK is the only way out.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				try {
					
					// isOK is aviso.status: true only after the employees were written; false
					// covers offline, timeout, every error status and any exception.
					if (isOK) {
						// finish only takes effect after this click handler returns, so the
						// activities started below still open.
						finish();
						
						// With AppController.isConfigInicial set, justificar opens
						// SyncHorariosActivity, else syncDataHora opens SyncDataHoraActivity, else
						// the clock starts from the phone's time and MenuActivity opens; without
						// it, only justificar opens another screen and otherwise this one just
						// closes.
						if (AppController.isConfigInicial) {
							if (AppController.justificar) {
								MyIntent intent = new MyIntent(getApplicationContext(), SyncHorariosActivity.class);
								startActivity(intent.getIntent());
							} else if (AppController.syncDataHora) {
								MyIntent intent = new MyIntent(getApplicationContext(), SyncDataHoraActivity.class);
								startActivity(intent.getIntent());
							} else {
								// OBTEM DATA/HORA ATUAL DO CELULAR
								TimerController.dhManual = "C";
								AppController.DH_MANUAL = DateUtil.getSystemDH();

								// MyService gets the day-to-second fields read from
								// TimerController only when isValidDH accepts DH_MANUAL; if it is
								// rejected, no next screen is started.
								if (TimerController.isValidDH(AppController.DH_MANUAL)) {
									// INICIALIZA RELÓGIO
									Intent it = new Intent(SyncEmpregadosActivity.this, MyService.class);
									it.putExtra("day", TimerController.day);
									it.putExtra("month", TimerController.month);
									it.putExtra("year", TimerController.year);
									it.putExtra("hour", TimerController.hour);
									it.putExtra("minute", TimerController.minute);
									it.putExtra("second", TimerController.second);
									startService(it);

									// ENVIA USUÁRIO PARA TELA PRINCIPAL
									MyIntent intent = new MyIntent(getApplicationContext(), MenuActivity.class);
									startActivity(intent.getIntent());
									finish();
								}
							}
						} else {
							if (AppController.justificar) {
								MyIntent intent = new MyIntent(getApplicationContext(), SyncHorariosActivity.class);
								startActivity(intent.getIntent());
							}
						}
					} else {
						// A failed or offline attempt ends in a yes/no retry question instead of
						// routing on.
						dialog2("Aviso", "Deseja tentar atualizar os funcionários novamente ?");
					}
				} catch (Exception e) {
					// Any exception while routing is shown through ShowError with code Mob00488
					// instead of escaping the click handler.
					new ShowError(SyncEmpregadosActivity.this).show("Mob00488", e, false);
				}
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				// Returning true for Back consumes the key so the non-cancelable dialog stays
				// open; other keys keep their default handling.
				return (keyCode == KeyEvent.KEYCODE_BACK);
			}
		});
		dialog.show();

	}

	/**
	 * Retry prompt: SIM restarts this activity, rerunning the connection check and request; NÃO
	 * applies the same routing as a successful OK, reporting errors with code Mob00487.
	 */
	private void dialog2(String title, String message) {

		if (isFinishing())
			return;

		AlertDialog dialog2 = new AlertDialog.Builder(this).create();
		dialog2.setTitle(title);
		dialog2.setMessage(message);
		dialog2.setCancelable(false);
		dialog2.setCanceledOnTouchOutside(false);
		dialog2.setButton(DialogInterface.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog2, int which) {
								
				dialog2.dismiss();
				
				// Finishing before starting the fresh instance leaves a single copy of this
				// screen.
				finish();
				
				MyIntent intent = new MyIntent(getApplicationContext(), SyncEmpregadosActivity.class);
				startActivity(intent.getIntent());				
			}
		});
		dialog2.setButton(DialogInterface.BUTTON_NEGATIVE, "NÂO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog2, int which) {
								
				dialog2.dismiss();
				
				try {
					finish();
					
					// Same branch order as in dialog's OK handler; a change to one must be
					// mirrored in the other.
					if (AppController.isConfigInicial) {
						if (AppController.justificar) {
							MyIntent intent = new MyIntent(getApplicationContext(), SyncHorariosActivity.class);
							startActivity(intent.getIntent());
						} else if (AppController.syncDataHora) {
							MyIntent intent = new MyIntent(getApplicationContext(), SyncDataHoraActivity.class);
							startActivity(intent.getIntent());
						} else {
							// OBTEM DATA/HORA ATUAL DO CELULAR
							TimerController.dhManual = "C";
							AppController.DH_MANUAL = DateUtil.getSystemDH();

							if (TimerController.isValidDH(AppController.DH_MANUAL)) {							
								// INICIALIZA RELÓGIO
								Intent it = new Intent(SyncEmpregadosActivity.this, MyService.class);
								it.putExtra("day", TimerController.day);
								it.putExtra("month", TimerController.month);
								it.putExtra("year", TimerController.year);
								it.putExtra("hour", TimerController.hour);
								it.putExtra("minute", TimerController.minute);
								it.putExtra("second", TimerController.second);
								startService(it);

								// ENVIA USUÁRIO PARA TELA PRINCIPAL
								MyIntent intent = new MyIntent(getApplicationContext(), MenuActivity.class);
								startActivity(intent.getIntent());
								finish();
							}
						}
					} else {
						if (AppController.justificar) {
							MyIntent intent = new MyIntent(getApplicationContext(), SyncHorariosActivity.class);
							startActivity(intent.getIntent());
						}
					}
				} catch (Exception e) {
					new ShowError(SyncEmpregadosActivity.this).show("Mob00487", e, false);
				}								
				
			}
		});

		dialog2.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				return (keyCode == KeyEvent.KEYCODE_BACK);
			}
		});
		dialog2.show();
	}
	
	/**
	 * EXECUTA VALIDAÇÕES E PERSISTE OS DADOS NO SQLITE (APP). ASSINCRONO
	 */
	private class PersistAsyncTask extends AsyncTask<String, Void, AvisoWS> {
		
		@Override
		protected void onPreExecute() {}
		
		@Override
		protected AvisoWS doInBackground(String... args) {
			// If no status check below matches, aviso is returned with the values new AvisoWS()
			// gave it.
			AvisoWS aviso = new AvisoWS();
			DbAdapter dba = null;
						
			// The is* checks follow processResponseWS(methodCall) in the order success, timeout,
			// fail, error, mobile error, empty; the first match sets status and message.
			try {
				// PROCESSA RESPOSTA DO WEB SERVICE
				WSController.processResponseWS(methodCall);
				
				// SUCESSO
				if (WSController.isSUCCESS()) {
					// INICIA CONEXÃO COM O SQLITE
					dba = new DbAdapter(getApplicationContext());
					// The database is opened only on success, so on every other path dba stays
					// null and finally skips close.
					dba.open();
					
					// INSERE/ATUALIZA EMPREGADOS
					dba.updateEmpregados(WSController.getDataReturn());

					// CONFIGURA RETORNO: SUCESSO
					aviso.status = true;
					aviso.message = "Funcionários atualizados com sucesso!";					
				}
				// STATUS 98: TIMEOUT
				else if (WSController.isTIMEOUT()) {
					aviso.status = false;
					aviso.message = "Tempo limite excedido, tente novamente.";
				}
				// FALHA
				else if (WSController.isFAIL()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn();
				}
				// ERRO
				else if (WSController.isERROR()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn();
				}
				// ERRO MOB
				else if (WSController.isERROR_MOB()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn();
				}
				// EMPTY
				else if (WSController.isEMPTY()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn();
				}				
			} catch (Exception e) {
				aviso.status = false;
				aviso.message = "Houve uma falha inesperada: " + e.getMessage();
			} finally {
				// Clearing runs in finally, even after an exception, so this run's reply is not
				// left for the next wait loop, which stops on any non-empty retornoWS.
				WSController.clear(); // LIMPA VARIAVEIS DO WS
				
				if (dba != null)
					dba.close();
			}
			
			return aviso;
		}

		@Override
		protected void onPostExecute(AvisoWS aviso) {
			// Runs after the background work; aviso.status becomes dialog's isOK and so chooses
			// between routing on and the retry prompt.
			dialog("Aviso", aviso.message, aviso.status);
		}

	}

	/**
	 * DESABILITA TECLA BACK
	 */
	@Override
	public void onBackPressed() { }

	/**
	 * Returns true without adding any items, so the menu holds no entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
