/*
 * Fetches the partner's logo from a web service, stores it, and then routes the user to the
 * workplace or employee sync. onCreate checks connectivity, sends the request through callWS, and
 * then calls sincronizeLogo. That starts the tProgress thread, which polls the shared static
 * WSController.retornoWS every 500 ms and advances the bar. When a reply arrives or the polls run
 * out, doProcess runs on the UI thread. It starts a second ticker thread through
 * startProgressPersiste, interprets the reply, saves the logo on success and shows a dialog.
 * Clearing progressPersist in its finally block stops that ticker. The dialogs either move the
 * user on or relaunch this activity for a retry.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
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
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ConfigVO;
import br.com.dorvotia.mobponto.ws.HttpConn;

/**
 * Each launch runs one sync. A retry starts a fresh instance, so progressPersist and the threads
 * are never reused.
 */
@SuppressLint("HandlerLeak")
public class SyncLogoActivity extends Activity {

	/**
	 * doProcess passes this name to processResponseWS. callWS sends the same literal as the
	 * request method.
	 */
	private final String methodCall = "syncLogoParceiro";
	private ProgressBar progress;
	private Handler handler;
	/**
	 * Counts 500 ms polls. tProgress runs for count 0 through 120, at most about 60.5 s. callWS
	 * also passes TIMEOUT * 500 = 60000 to HttpConn.
	 */
	private int TIMEOUT = 120;
	/**
	 * Assigned before start() and read inside its own run() to test for interruption on every
	 * poll.
	 */
	private volatile Thread tProgress;
	/**
	 * Starts true. doProcess clears it in both its catch and finally blocks, which ends the ticker
	 * loop in startProgressPersiste.
	 */
	private boolean progressPersist = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_logo);

		// A rotation would recreate the activity and rerun onCreate, which would send the request
		// again. Locking to portrait avoids that.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Verificar se tela eh cheia
		if (AppController.fullscreen) {
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			this.getWindow().setAttributes(attrs);
		}

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		progress = (ProgressBar) findViewById(R.id.progressBarLogo);
		// The Handler is bound to the UI thread, so progress updates that both worker threads post
		// run where views may be touched.
		handler = new Handler();

		// SE ESTIVER CONECTADO, TENTARA INICIAR O METODO WS.
		if (verificaConexao()) {
			// callWS must run before sincronizeLogo. A failure in callWS writes an error into
			// retornoWS, so the poll loop exits on its first check.
			callWS();
			// Ativando a Progress e aguardando o retorno do WebService.
			sincronizeLogo();
		} else {
			// Passing false means that pressing OK leads to the retry question.
			dialog("Aviso",
					"Para sincronizar sua logomarca, é necessário estar conectado a internet!",
					false);
		}

	}

	@Override
	public void onBackPressed() {
		// Método vazio para que o botão "VOLTAR" do celular fique inativo
		// enquanto
		// estiver no layout de espera do resultado do processamento.
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Returns true only when an active network exists and is both available and connected. A null
	 * active network gives false.
	 */
	private boolean verificaConexao() {
		boolean conectado;
		ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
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
	 * Starts the polling thread and returns at once, so onCreate is not blocked.
	 */
	public synchronized void sincronizeLogo() {
		tProgress = new Thread() {
			public void run() {
				int count;
				try {
					// The loop stops on the first of three conditions: 121 polls done, a non-empty
					// retornoWS, or an interrupt. Example: with no reply, count ends at 121 after
					// about 60.5 s.
					for (count = 0; count <= TIMEOUT
							&& StringUtils.isEmpty(WSController.retornoWS)
							&& !tProgress.isInterrupted(); count++) {

						Thread.sleep(500);
						handler.post(new Runnable() {
							@Override
							public void run() {
								progress.setProgress(progress.getProgress() + 1);
							}
						});
					}

					// count > TIMEOUT holds only when every poll ran. Re-checking retornoWS keeps
					// a reply that landed during the last sleep, because the loop condition
					// short-circuits on count.
					if (count > TIMEOUT
							&& StringUtils.isEmpty(WSController.retornoWS)) {
						WSController.retornoWS = WSController.TIMEOUT;
					}

					// doProcess shows dialogs and opens the database. Running it through
					// runOnUiThread puts that work on the UI thread.
					SyncLogoActivity.this.runOnUiThread(doProcess);

				} catch (InterruptedException e) {
					// Chamado quando o processo eh cancelado...
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		tProgress.start();
	}

	/**
	 * Each call starts a new thread that bumps the bar every 500 ms while progressPersist is true.
	 * Any exception, including an interrupted sleep, clears the flag and ends the thread.
	 */
	private synchronized void startProgressPersiste() {
		Thread tProgressPersiste = new Thread() {
			public void run() {
				try {
					while (progressPersist) {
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

	/**
	 * Este método ira chamar realmente o WebService
	 * 
	 * **/
	@SuppressLint("HandlerLeak")
	private void callWS() {
		// db is declared outside the try so the finally block can close it even if loading the
		// config or the package info throws.
		DbAdapter db = null;
		try {
			db = new DbAdapter(this.getApplicationContext());
			db.open();

			ConfigVO configs = db.loadConfigsWS();

			configs.appVersion = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;

			// Name/value pairs for the request. The user and device code come from the stored
			// config, plus a fixed runAS of "A" and the Android release.
			String[][] params = {
			// Parametros passados para o WSDL
					{ "user", configs.user }, { "cod_cel", configs.codeMobile },
					{ "runAS", "A" }, { "android_version", Build.VERSION.RELEASE + ""} };

			// The reply reaches this class only through WSController.retornoWS, which tProgress
			// watches.
			new HttpConn("syncLogoParceiro", params, (TIMEOUT * 500))
					.execute("");
		} catch (Exception e) {
			e.printStackTrace();
			// A non-empty error value stops the poll loop at once. That error is then handled by
			// doProcess like any other reply.
			WSController.retornoWS = WSController.ERROR_MOB + WSController.STATUS_PARSE + e.getMessage();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Executar codigo apos retorno do WS
	 * **/
	private Runnable doProcess = new Runnable() {
		// Kept as a field of the runnable so the finally block can close it. It is reset to null
		// after closing.
		DbAdapter db = null;

		@Override
		public void run() {
			try {
				// ===== INICIANDO A PROGRESS DA PERSISTENCIA =====
				startProgressPersiste();
				// ================================================

				WSController.processResponseWS(methodCall);

				// The database is opened only on success. The other branches show the server's
				// return data, or a fixed message on timeout. If no branch matches, no dialog
				// appears.
				if (WSController.isSUCCESS()) {
					db = new DbAdapter(getApplicationContext());
					db.open();

					db.insertLogoMarca(WSController.getDataReturn());
					// true makes OK move on to the next sync screen.
					dialog("Aviso", "Logomarca sincronizada com sucesso!", true);

				} else if (WSController.isTIMEOUT()) {
					dialog("Aviso", "Tempo limite excedido, tente novamente.",
							false);
				} else if (WSController.isFAIL()) {
					dialog("Aviso", WSController.getDataReturn(), false);
				} else if (WSController.isERROR()) {
					dialog("Aviso", WSController.getDataReturn(), false);
				} else if (WSController.isERROR_MOB()) {
					dialog("Aviso", WSController.getDataReturn(), false);
				} else if (WSController.isEMPTY()) {
					dialog("Aviso", WSController.getDataReturn(), false);
				}

			} catch (Exception e) {
				// Stops the ticker before the failure dialog. The finally block clears the flag
				// again for the paths that did not throw.
				progressPersist = false;
				dialog("Aviso Falha",
						"Houve uma falha inesperada: " + e.getMessage(), false);
				e.printStackTrace();
			} finally {
				progressPersist = false;
				// Runs on every path, leaving the shared WSController state cleared before the
				// user moves on or retries.
				WSController.clear();
				if (db != null) {
					db.close();
					db = null;
				}
			}

		}

	};

	/**
	 * Shows a modal notice that cannot be cancelled. Nothing is shown if the activity is already
	 * finishing.
	 */
	private void dialog(String titulo, String mensagem, final boolean isOK) {
		if (!isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(titulo);
			dialog.setMessage(mensagem);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							if (isOK) {
								// CASO A EMPRESA EH PJ IRA SINCRONIZAR OS LOCAIS
								if (AppController.isPJ) {
									MyIntent intent = new MyIntent(
											getApplicationContext(),
											SyncLocaisActivity.class);
									startActivity(intent.getIntent());
									finish();
									// CASO FOR PF IRA SINCRONIZAR OS EMPREGADOS
								}else{
									MyIntent intent = new MyIntent(
											getApplicationContext(),
											SyncEmpregadosActivity.class);
									startActivity(intent.getIntent());
									finish();
								}
							} else {
								dialog2("Aviso",
										"Deseja tentar sincronizar sua logomarca novamente ?");
							}
						}
					});
			// Returning true for the back key consumes it, so only the OK button closes the
			// dialog.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					// if keycode is BACK then disable the BACK button.
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
			dialog.show();
		}
	}

	/**
	 * Asks whether to retry. Both answers leave this instance.
	 */
	private void dialog2(String titulo, String mensagem) {
		if (!isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(titulo);
			dialog.setMessage(mensagem);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "SIM",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// SIM finishes this instance and starts a new one, whose onCreate
							// repeats the whole logo sync.
							finish();
							MyIntent intent = new MyIntent(
									getApplicationContext(),
									SyncLogoActivity.class);
							startActivity(intent.getIntent());
						}
					});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NÃO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// CASO A EMPRESA EH PJ IRA SINCRONIZAR OS LOCAIS
							if (AppController.isPJ) {
								MyIntent intent = new MyIntent(
										getApplicationContext(),
										SyncLocaisActivity.class);
								startActivity(intent.getIntent());
								finish();
								// CASO FOR PF IRA SINCRONIZAR OS EMPREGADOS
							}else{
								MyIntent intent = new MyIntent(
										getApplicationContext(),
										SyncEmpregadosActivity.class);
								startActivity(intent.getIntent());
								finish();
							}
						}
					});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					// if keycode is BACK then disable the BACK button.
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
			dialog.show();
		}
	}

}
