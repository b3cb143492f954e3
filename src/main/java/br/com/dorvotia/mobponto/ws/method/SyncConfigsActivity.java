/*
 * Asks a web service for this device's settings and waits for the reply while a progress bar
 * advances. It then parses the pipe-separated reply and stores the settings in the local database.
 * onCreate sends the request through callWS and then starts a worker thread. That thread polls the
 * shared static WSController.retornoWS every half second until a value appears or the tick limit
 * passes. It then runs PersistAsyncTask, which reads the status, writes the settings through
 * DbAdapter and clears WSController. The result is shown in a dialog that cannot be cancelled, and
 * its OK button closes the screen and may open a further sync screen.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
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
import br.com.dorvotia.mobponto.util.StringTokenizer;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.AvisoWS;
import br.com.dorvotia.mobponto.vo.ConfigVO;
import br.com.dorvotia.mobponto.ws.HttpConn;

public class SyncConfigsActivity extends Activity {

	private final String methodCall = "syncConfigs";
	private ProgressBar progress;
	private Handler handler;
	/**
	 * Counts polling ticks, not seconds. Each tick sleeps 500 ms, so 120 ticks is about 60
	 * seconds. callWS passes TIMEOUT * 500, that is 60000, to HttpConn, so both limits come from
	 * this one value.
	 */
	private int TIMEOUT = 120;

	private Runnable doProcess = new Runnable() {

		@Override
		public void run() {
			int count = 0;
			try {
				// The loop stops as soon as retornoWS is no longer empty. Because count runs from
				// 0 to 120 inclusive, it can sleep 121 times, about 60.5 seconds.
				while (count <= TIMEOUT && StringUtils.isEmpty(WSController.retornoWS)) {
					Thread.sleep(500);
					// The progress bar is a view created on the main thread, so this worker thread
					// posts each increment through the handler instead of touching the view
					// directly.
					handler.post(new Runnable() {
						@Override
						public void run() {
							progress.setProgress(progress.getProgress() + 1);
						}
					});
					count++;
				}

				// This is reached only when the loop ran out of ticks with no reply. It writes
				// WSController.TIMEOUT into the shared reply so that the status checks in
				// PersistAsyncTask see a timeout rather than an empty value.
				if (count > TIMEOUT && StringUtils.isEmpty(WSController.retornoWS)) {
					WSController.retornoWS = WSController.TIMEOUT;
				}

				new PersistAsyncTask().execute("");
			} catch (InterruptedException ie) {
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_configs);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		progress = (ProgressBar) findViewById(R.id.progressBarConf);
		handler = new Handler();

		// callWS must run before the polling thread starts. If it fails, it has already filled
		// retornoWS with an error, so the loop ends at once and the error is reported.
		callWS();

		new Thread(doProcess).start();

	}

	private void callWS() {
		DbAdapter dbAdapter = null;
		try {
			dbAdapter = new DbAdapter(getApplicationContext());
			dbAdapter.open();
			ConfigVO configVO = dbAdapter.loadConfigsWS();

			configVO.appVersion = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;

			// Each row is a name/value pair sent to the service. runAS is always "A" from this
			// screen.
			String[][] params = { { "user", configVO.user },
					{ "cod_cel", configVO.codeMobile }, { "runAS", "A" },
					{ "uid", AppController.UID },
					{ "android_version", Build.VERSION.RELEASE + "" } };

			new HttpConn(methodCall, params, TIMEOUT * 500).execute("");

		} catch (Exception e) {
			e.printStackTrace();
			// Writing a non-empty error reply here also ends the polling loop early, so the user
			// sees this message instead of waiting for the timeout.
			WSController.retornoWS = WSController.ERROR_MOB + WSController.STATUS_PARSE + e.getMessage();
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
	}

	// SALVA AS CONFIGURACOES DE LIBERACOES DA EFETUAR PONTO E RELATORIOS
	private class PersistAsyncTask extends AsyncTask<String, Void, AvisoWS> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected AvisoWS doInBackground(String... params) {

			AvisoWS avisoWS = new AvisoWS();
			DbAdapter dbAdapter = null;
			try {
				// Parses the shared reply for this method name. This must happen before any of the
				// isSUCCESS/isTIMEOUT style checks below.
				WSController.processResponseWS(methodCall);

				if (!WSController.isSUCCESS()) {
					if (WSController.isTIMEOUT()) {
						avisoWS.status = false;
						avisoWS.message = "Tempo limite excedido, tente novamente.";
					} else if (WSController.isFAIL()) {
						avisoWS.status = false;
						avisoWS.message = WSController.getDataReturn();
					} else if (WSController.isERROR()) {
						avisoWS.status = false;
						avisoWS.message = WSController.getDataReturn();
					} else if (WSController.isERROR_MOB()) {
						avisoWS.status = false;
						avisoWS.message = WSController.getDataReturn();
					} else if (WSController.isEMPTY()) {
						avisoWS.status = false;
						avisoWS.message = WSController.getDataReturn();
					}
				} else {

					// With empty tokens returned, two adjacent pipes still yield a field, so
					// positions stay aligned. For example, "1||5" gives "1", "", "5".
					StringTokenizer st = new StringTokenizer(
							WSController.getDataReturn(), "|");// separador
																// de
																// campos
					st.setReturnEmptyTokens(true);

					String listCPFStr = StringUtils.trimToEmpty(st
							.nextToken());
					// Worked cases: "2" gives 2, " 1 " trimmed gives 1, and anything else,
					// including an empty field, gives 0.
					int listCPF = listCPFStr.equals("1") ? 1
							: listCPFStr.equals("2") ? 2 : 0;

					// Only the logo field is guarded by hasMoreTokens. Every later field is read
					// by position with nextToken.
					String logo = st.hasMoreTokens() ? st
							.nextToken() : "";

					String qtdeMarcacoes = st.nextToken();
					String netLocation = st.nextToken();
					String timeOutGPS = st.nextToken();
					String tempoMarcacoes = st.nextToken();

					// useDescanso to isRevenda are on only for "1" and fullscreen to useFrontCam only
					// for "S"; any other value means off.
					boolean useDescanso = StringUtils
							.trimToEmpty(st.nextToken()).equals("1");
					boolean useNumeroAtendimento = StringUtils.trimToEmpty(
							st.nextToken()).equals("1");
					boolean numeroAtendimentoObrigatorio = StringUtils.trimToEmpty(
							st.nextToken()).equals("1");
					boolean isRevenda = StringUtils.trimToEmpty(st.nextToken())
							.equals("1");

					boolean fullscreen = StringUtils
							.trimToEmpty(st.nextToken()).equals("S");

					boolean useGPS = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");
					boolean multiLeituraCracha = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");
					boolean spyModule = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");
					boolean senhaPonto = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");
					boolean useSubstituto = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");

					boolean syncDataHora = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");
					boolean solDHmanual = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");
					boolean gpsObrigatorio = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");

					boolean takePhoto = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");
					boolean useEtapa = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");

					String masterPass = st.nextToken();

					boolean useFrontCam = StringUtils.trimToEmpty(
							st.nextToken()).equals("S");

					// syncDHfim to justificar are on for any value other than "0", including an empty
					// field.
					boolean syncDHfim = !StringUtils.trimToEmpty(
							st.nextToken()).equals("0");
					boolean permiteLocalFicticio = !StringUtils.trimToEmpty(
							st.nextToken()).equals("0");
					boolean useQRcodeLocal = !StringUtils.trimToEmpty(
							st.nextToken()).equals("0");

					boolean justificar = !StringUtils.trimToEmpty(
							st.nextToken()).equals("0");
					String timeSyncStr = st.nextToken();
					// An empty field falls back to 1800. A non-numeric value throws
					// NumberFormatException, which the catch below reports as an unexpected
					// failure.
					int timeSync = StringUtils.isEmpty(timeSyncStr) ? 1800
							: Integer.parseInt(timeSyncStr);

					dbAdapter = new DbAdapter(getApplicationContext());

					dbAdapter.open();

					// Argument order must match the reply's field order. Each boolean is stored as
					// 1 or 0.
					dbAdapter.updateConfiguracoesSyncConfigs(
							listCPF, logo,
							qtdeMarcacoes, netLocation,
							timeOutGPS, tempoMarcacoes,
							useDescanso ? 1 : 0,
							useNumeroAtendimento ? 1 : 0, numeroAtendimentoObrigatorio ? 1 : 0,
							isRevenda ? 1 : 0,
							fullscreen ? 1 : 0,
							useGPS ? 1 : 0,
							multiLeituraCracha ? 1 : 0,
							spyModule ? 1 : 0, senhaPonto ? 1 : 0,
							useSubstituto ? 1 : 0,
							syncDataHora ? 1 : 0,
							solDHmanual ? 1 : 0,
							gpsObrigatorio ? 1 : 0,
							takePhoto ? 1 : 0, useEtapa ? 1 : 0,
							masterPass, useFrontCam ? 1 : 0,
							syncDHfim ? 1 : 0, permiteLocalFicticio ? 1 : 0,
							useQRcodeLocal ? 1 : 0, justificar ? 1 : 0,
							timeSync);
					avisoWS.status = true;
					avisoWS.message = "Configurações atualizadas com sucesso!";

				}
			} catch (Exception e) {
				avisoWS.status = false;
				avisoWS.message = "Houve uma falha inesperada: "
						+ e.getMessage();
			} finally {
				// Clearing in finally empties the shared reply even after a failure. Otherwise the
				// next sync's polling loop would find a stale value and stop immediately.
				WSController.clear();
				if (dbAdapter != null) {
					dbAdapter.close();
				}
			}
			return avisoWS;
		}

		@Override
		protected void onPostExecute(AvisoWS avisoWS) {
			// Runs on the main thread, so building the dialog here is allowed.
			dialog("Aviso", avisoWS.message);
		}
	}

	private void dialog(String title, String msg) {
		// Skips the dialog when the activity is already closing, since there would be no screen to
		// show it on.
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(title);
			dialog.setMessage(msg);

			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			dialog.setButton(
					DialogInterface.BUTTON_NEUTRAL,
					"OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// The screen closes first. The flag is reset before the next activity
							// starts, so the chain runs only once: SyncLocaisActivity when isPJ is
							// set, otherwise SyncEmpregadosActivity.
							finish();

							if (AppController.syncEmpregadosConfiguracoes) {
								AppController.syncEmpregadosConfiguracoes = false;
								if (AppController.isPJ) {
									startActivity(new MyIntent(
											getApplicationContext(),
											SyncLocaisActivity.class)
											.getIntent());
								} else {
									startActivity(new MyIntent(
											getApplicationContext(),
											SyncEmpregadosActivity.class)
											.getIntent());
								}
							}

						}
					});

			// consome o botao voltar
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					// Returning true only for Back consumes that key, so the dialog can be left
					// only through OK. Other keys pass through.
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});

			dialog.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the options menu stays empty.
		return true;
	}

	/**
	 * The empty body ignores Back during the sync. The screen can be left only through the
	 * dialog's OK button.
	 */
	@Override
	public void onBackPressed() {
		// DISABLED BACK BUTTON
	}
}
