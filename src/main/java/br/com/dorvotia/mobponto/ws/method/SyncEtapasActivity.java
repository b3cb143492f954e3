/*
 * Runs the stage sync screen with the same wait-and-persist flow as SyncEmpregadosActivity: a
 * network check, an HttpConn request for "syncStage" built from the stored settings, a worker
 * thread polling WSController.retornoWS in half-second ticks while the progress bar advances, then
 * PersistAsyncTask storing the stages through updateEtapas. It differs in where the user goes
 * next: whether the stages were saved or the user declines a retry, the flow continues to
 * SyncEmpregadosActivity, and only a failure offers to start this screen over.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.AvisoWS;
import br.com.dorvotia.mobponto.vo.ConfigVO;
import br.com.dorvotia.mobponto.ws.HttpConn;

public class SyncEtapasActivity extends Activity {
	
	/**
	 * Operation name used for both the HttpConn request and processResponseWS, keeping the request
	 * and its reply handling on the same method.
	 */
	private final String methodCall = "syncStage";
	/**
	 * Counted in 500 ms ticks: 120 allows at most 121 sleeps in the wait loop and gives 120 * 500
	 * = 60000 as HttpConn's argument.
	 */
	private int TIMEOUT = 120; // 60seg
	private Handler handler;
	private ProgressBar progress;
	private Runnable doProcess = new Runnable() {
		public void run() {
			int cont = 0;
			try {
				// Stops on the first non-empty retornoWS or once cont reaches 121; each tick posts
				// one progress step to the UI thread through handler.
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

				// Written only if nothing arrived, so the persist task gets either the real reply
				// or the timeout marker.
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
		
		setContentView(R.layout.activity_sync_etapas);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// This layout's bar is progressBar1; both fields are set before doProcess starts, since
		// the worker thread uses them.
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		handler = new Handler();
		
		// Without a connection nothing is requested; dialog gets isOK false, which leads to the
		// retry question.
		if (verificaConexao()) {
			// CONEXÃO: ATIVA
			callWS(); // MONTA E EXECUTA A CHAMADA DO WEB SERVICE.
			new Thread(doProcess).start(); // CHAMA PROCESSO DE EXIBIÇÃO DO LOADER.
		}
		else
			// CONEXÃO: OFFLINE OU INATIVA
			dialog("Aviso", "Para atualizar as etapas, é necessário estar conectado a internet!", false);
	}
	
	/*
	 * RECUPERA STATUS DA CONEXÃO COM A INTERNET DO DISPOSITIVO.
	 */
	private boolean verificaConexao() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The null test comes first because getActiveNetworkInfo yields null when no network is
		// active.
		return (cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isAvailable())
				&& (cm.getActiveNetworkInfo().isConnected());
	}

	/**
	 * MONTA A CHAMADA DO WEB SERVICE
	 */
	private void callWS() {
		// Reads user and codeMobile from the stored settings, adds the app and Android versions,
		// and launches the request; the database is closed in finally whether or not this
		// succeeds.
		DbAdapter dba = null;

		try {
			dba = new DbAdapter(getApplicationContext());
			dba.open();

			ConfigVO configs = dba.loadConfigsWS();

			configs.appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			// 1. MONTA PARAMETROS DA CHAMADA DO WS.
			String[][] params = { { "user", configs.user }, { "cod_cel", configs.codeMobile },
					{ "version", configs.appVersion }, { "android_version", "" + Build.VERSION.RELEASE } };
			 
			// 2. EXECUTA CHAMADA AO WEB SERVICE.
			new HttpConn(methodCall, params, (TIMEOUT*500)).execute("");

		} catch (Exception e) {
			// The failure ends the wait as an error reply, with its message.
			e.printStackTrace();
			// This error reply ends the wait at once and is then classified by PersistAsyncTask.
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

		// No dialog is shown once the activity is finishing.
		if (isFinishing())
			return;

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Success moves on to employee sync; any failure asks whether to retry.
				if (isOK) {
					// ENVIA USUÁRIO PARA TELA DE ATUALIZAÇÃO DE EMPREGADOS
					MyIntent intent = new MyIntent(getApplicationContext(), SyncEmpregadosActivity.class);
					startActivity(intent.getIntent());
					finish();
				} else {
					dialog2("Aviso", "Deseja tentar atualizar as etapas novamente ?");
				}
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				return (keyCode == KeyEvent.KEYCODE_BACK);
			}
		});
		dialog.show();

	}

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
				
				// Restarts this screen so that onCreate repeats the connection check and the
				// request.
				finish();
				
				MyIntent intent = new MyIntent(getApplicationContext(), SyncEtapasActivity.class);
				startActivity(intent.getIntent());				
			}
		});
		dialog2.setButton(DialogInterface.BUTTON_NEGATIVE, "NÃO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog2, int which) {
								
				// Declining still continues to employee sync, so stage sync can be skipped without
				// blocking the rest of the flow.
				dialog2.dismiss();
				
				// ENVIA USUÁRIO PARA TELA DE ATUALIZAÇÃO DE EMPREGADOS
				MyIntent intent = new MyIntent(getApplicationContext(), SyncEmpregadosActivity.class);
				startActivity(intent.getIntent());
				finish();	
				
			}
		});

		dialog2.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				// Consumes Back so it cannot dismiss the dialog.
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
			AvisoWS aviso = new AvisoWS();
			DbAdapter dba = null;
						
			// Status checks follow processResponseWS(methodCall) and the first match wins; only
			// success opens the database and calls updateEtapas.
			try {
				// PROCESSA RESPOSTA DO WEB SERVICE
				WSController.processResponseWS(methodCall);
				
				// SUCESSO
				if (WSController.isSUCCESS()) {
					// INICIA CONEXÃO COM O SQLITE
					dba = new DbAdapter(getApplicationContext());
					dba.open();
					
					// INSERE/ATUALIZA ETAPAS
					dba.updateEtapas(WSController.getDataReturn());

					// CONFIGURA RETORNO: SUCESSO
					aviso.status = true;
					aviso.message = "Etapas atualizadas com sucesso!";					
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
				// Cleared in finally, even on exception, so a later wait loop does not stop on
				// this run's reply.
				WSController.clear(); // LIMPA VARIAVEIS DO WS
				
				if (dba != null)
					dba.close();
			}
			
			return aviso;
		}

		@Override
		protected void onPostExecute(AvisoWS aviso) {
			// aviso.status doubles as dialog's isOK, choosing between moving on and the retry
			// prompt.
			dialog("Aviso", aviso.message, aviso.status);
		}

	}

	/**
	 * DESABILITA TECLA BACK
	 */
	@Override
	public void onBackPressed() { }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added, so the menu stays empty.
		return true;
	}
}
