/*
 * Refreshes the stored workplaces from a web service and then sends the user on to the next sync
 * screen. onCreate checks connectivity and fires the request through callWS. It then starts
 * doProcess on a new thread, which polls the shared static WSController.retornoWS every 500 ms
 * while advancing the progress bar, and marks a timeout if no reply appears in time.
 * PersistAsyncTask then interprets the reply, writes the workplaces to the database on success,
 * calls WSController.clear() and passes an AvisoWS to dialog. From there the user moves on to the
 * stage or employee sync, or is offered a retry that relaunches this activity.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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

/**
 * Each launch runs one sync. A retry starts a fresh instance instead of reusing this one, so the
 * fields are set only once in onCreate.
 */
@SuppressLint("HandlerLeak")
public class SyncLocaisActivity extends Activity {

	/**
	 * PersistAsyncTask passes this name to processResponseWS. callWS sends the same literal as the
	 * request method.
	 */
	private final String methodCall = "syncWorkplace";
	private ProgressBar progress;
	private Handler handler;
	/**
	 * Counts 500 ms polls. The loop in doProcess runs for count 0 through 120, so it lasts at most
	 * 121 polls, about 60.5 s. callWS also hands TIMEOUT * 500 = 60000 to HttpConn.
	 */
	private int TIMEOUT = 120;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_locais);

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

		// Keeps the display awake for the wait, which can last up to about a minute.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		progress = (ProgressBar) findViewById(R.id.progressBar1);
		// The Handler is created on the UI thread. Runnables the polling thread posts to it can
		// therefore touch the progress bar safely.
		handler = new Handler();

		// SE ESTIVER CONECTADO, TENTARA INICIAR O METODO WS.
		if (verificaConexao()) {
			// callWS must run before the poll thread starts. If callWS fails, it writes an error
			// into retornoWS, so the poll loop exits on its first check and that error gets
			// reported.
			callWS();
			// Ativando a Progress e aguardando o retorno do WebService, que
			// será tratada no
			// post execute.
			new Thread(doProcess).start();
		} else {
			// Passing isOK false means that pressing OK leads to the retry question.
			dialog("Aviso", "Para atualizar os locais, É necessário estar conectado a internet!", false);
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
	 * active network, for example with no connection at all, gives false.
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
	 * Este método ira chamar realmente o WebService
	 * 
	 * **/
	@SuppressLint("HandlerLeak")
	private void callWS() {
		// db is declared outside the try so the finally block can close it even when loadConfigsWS
		// or getPackageInfo throws.
		DbAdapter db = null;
		try {
			db = new DbAdapter(this.getApplicationContext());
			db.open();
			ConfigVO configs = db.loadConfigsWS();

			configs.appVersion = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;

			// Each inner array is a name/value pair sent with the request. The user and device
			// code come from the stored config, and the app and Android versions are read at call
			// time.
			String[][] params = {
			// Parametros passados para o WSDL
					{ "user", configs.user }, { "cod_cel", configs.codeMobile },
					{ "version", configs.appVersion },
					{ "android_version", Build.VERSION.RELEASE + "" } };

			// This class reads the reply only through WSController.retornoWS, which the doProcess
			// loop watches.
			new HttpConn("syncWorkplace", params, (TIMEOUT * 500)).execute("");
		} catch (Exception e) {
			e.printStackTrace();
			// Writing a non-empty error value ends the poll loop at once. The failure then flows
			// through PersistAsyncTask like any other reply.
			WSController.retornoWS = WSController.ERROR_MOB + WSController.STATUS_PARSE + e.getMessage();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Interprets the reply and saves it off the UI thread. onPostExecute then shows the resulting
	 * AvisoWS on the UI thread.
	 */
	private class PersistAsyncTask extends AsyncTask<String, Void, AvisoWS> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected AvisoWS doInBackground(String... params) {
			DbAdapter db = null;
			AvisoWS aviso = new AvisoWS();
			try {
				// The status checks below are only asked after this call, so they describe the
				// reply for this method.
				WSController.processResponseWS(methodCall);

				// The database is opened only on success. On the failure branches the message is
				// the server's return data. If no branch matches, aviso keeps what the AvisoWS
				// constructor set.
				if (WSController.isSUCCESS()) {
					db = new DbAdapter(getApplicationContext());
					db.open();

					db.updateLocais(WSController.getDataReturn());

					aviso.status = true;
					aviso.message = "Locais atualizados com sucesso!";

				} else if (WSController.isTIMEOUT()) {
					aviso.status = false;
					aviso.message = "Tempo limite excedido, tente novamente.";
				} else if (WSController.isFAIL()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn();
				} else if (WSController.isERROR()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn();
				} else if (WSController.isERROR_MOB()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn();
				} else if (WSController.isEMPTY()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn();
				}

			} catch (Exception e) {
				// Any exception in parsing or saving becomes a failed notice carrying the
				// exception message.
				aviso.status = false;
				aviso.message = "Houve uma falha inesperada: " + e.getMessage();
			} finally {
				// Runs on every path, so the shared WSController state is cleared whether the sync
				// succeeded or failed.
				WSController.clear();
				if (db != null) {
					db.close();
					db = null;
				}
			}

			return aviso;
		}

		protected void onPostExecute(final AvisoWS result) {
			// result.status decides what OK does. True moves on to the next screen; false asks
			// whether to retry.
			dialog("Aviso", result.message, result.status);
		}
	}

	/**
	 * Executar codigo apos retorno do WS
	 * **/

	private Runnable doProcess = new Runnable() {
		@Override
		public void run() {
			int count;
			try {
				// Example: with no reply, count goes 0 to 120, sleeping 500 ms and bumping the bar
				// each time. The loop then exits with count 121. It also exits early as soon as
				// retornoWS becomes non-empty.
				for (count = 0; count <= TIMEOUT
						&& StringUtils.isEmpty(WSController.retornoWS); count++) {
					Thread.sleep(500);
					handler.post(new Runnable() {
						@Override
						public void run() {
							progress.setProgress(progress.getProgress() + 1);
						}
					});
				}

				// count > TIMEOUT means every poll ran. The second test keeps a reply that arrived
				// during the last sleep, because the loop condition short-circuits on count and
				// does not re-check retornoWS.
				if (count > TIMEOUT
						&& StringUtils.isEmpty(WSController.retornoWS)) {
					WSController.retornoWS = WSController.TIMEOUT;
				}

				// Starts the result processing only after a reply, an error value or the timeout
				// marker is in retornoWS.
				new PersistAsyncTask().execute("");

			} catch (InterruptedException e) {
				// Chamado quando o processo eh cancelado...
			} catch (Exception e) {
				e.printStackTrace();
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
								// AppController.useEtapa selects the next screen: the stage sync
								// when set, otherwise the employee sync.
								if (AppController.useEtapa) {
									MyIntent intent = new MyIntent(
											getApplicationContext(),
											SyncEtapasActivity.class);
									startActivity(intent.getIntent());
								}else{
									MyIntent intent = new MyIntent(
											getApplicationContext(),
											SyncEmpregadosActivity.class);
									startActivity(intent.getIntent());
								}

								// Finishing removes this screen, so going back from the next sync
								// screen does not return here.
								finish();
							} else {
								dialog2("Aviso",
										"Deseja tentar atualizar os locais novamente ?");
							}
						}
					});
			// Returning true for the back key consumes it. The dialog can then only be closed with
			// its button.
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
							// SIM finishes this instance and starts a new one, whose onCreate runs
							// the whole sync again.
							finish();
							MyIntent intent = new MyIntent(
									getApplicationContext(),
									SyncLocaisActivity.class);
							startActivity(intent.getIntent());
						}
					});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NÃO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// NÃO skips the workplace update and follows the same route as a
							// success.
							if (AppController.useEtapa) {
								MyIntent intent = new MyIntent(
										getApplicationContext(),
										SyncEtapasActivity.class);
								startActivity(intent.getIntent());

							}else{
								MyIntent intent = new MyIntent(
										getApplicationContext(),
										SyncEmpregadosActivity.class);
								startActivity(intent.getIntent());
							}
							finish();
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
