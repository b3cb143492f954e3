/*
 * Validates an activation code against the syncCodeMobile web service and stores the configuration
 * it returns. onCreate sends the request through HttpConn and starts a worker thread that polls
 * the shared WSController.retornoWS every 500 ms, advancing the progress bar, until a reply
 * appears or the window runs out. The worker then runs PersistAsyncTask, which parses the reply,
 * saves the settings on success and clears WSController. Its result drives a blocking dialog whose
 * OK button opens either the code entry screen again or the next sync screen.
 */
package br.com.dorvotia.mobponto.ws.method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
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
import br.com.dorvotia.mobponto.ui.conf.ValidateCodeActivity;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.AvisoWS;
import br.com.dorvotia.mobponto.ws.HttpConn;

import java.util.StringTokenizer;

public class SyncCodeWSActivity extends Activity {

	/**
	 * Also passed to WSController.processResponseWS, so the stored reply is read for this same
	 * method.
	 */
	private final String methodCall = "syncCodeMobile";

	private ProgressBar progress;
	private Runnable doProcess;

	private String codeValue;
	/**
	 * Number of 500 ms polls the worker makes before giving up; it also sets the HTTP timeout in
	 * callWS, so both windows last about 60 seconds.
	 */
	private int TIMEOUT = 120;
	/**
	 * Created in onCreate on the main thread; the worker posts progress updates through it because
	 * the ProgressBar may only be touched on that thread.
	 */
	private Handler handler;

	public SyncCodeWSActivity () {
		// Built here but only started at the end of onCreate, after progress and handler exist,
		// since run uses both.
		doProcess = new Runnable () {
			@Override
			public void run () {
				int count = 0;

				try {
					// The count runs from 0 to 120 inclusive, so a silent server gives 121 sleeps,
					// about 60.5 seconds, and 121 progress steps.
					while (count <= TIMEOUT &&
							StringUtils.isEmpty (WSController.retornoWS)) {

						Thread.sleep (500);

						handler.post (new Runnable () {
							@Override
							public void run () {
								progress.setProgress (progress.getProgress () + 1);
							}//fim run ()
						});

						count++;
					}//fim while ()

					// Marking the empty reply as a timeout lets processResponseWS and isTIMEOUT
					// report it like any other outcome instead of leaving it empty.
					if (count > TIMEOUT && StringUtils.isEmpty (WSController.retornoWS)) {
						WSController.retornoWS = WSController.TIMEOUT;
					}//fim if ()

					// Started from the worker thread once a reply or timeout is set; the parse and
					// save happen in its background step.
					new PersistAsyncTask ().execute ("");
				}
				catch (InterruptedException e) {

				}
				catch (Exception error) {
					error.printStackTrace ();
				}
			}//fim run ()
		};
	}//fim SyncCodeWSActivity ()

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_sync_code_ws);

		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (AppController.fullscreen) {
			getWindow ().addFlags (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow ().addFlags (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			WindowManager.LayoutParams attrs = getWindow ().getAttributes ();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow ().setAttributes (attrs);
		}//fim if ()

		getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		progress = (ProgressBar) findViewById (R.id.progressBar);
		handler = new Handler ();

		Bundle extras = getIntent ().getExtras ();
		// The launching intent must carry the code under the "code" key; it is sent as cod_cel and
		// saved with the settings.
		codeValue = extras.getString ("code");

		// The request goes out before polling starts; if building it throws, callWS writes an
		// error into retornoWS, so the loop ends on its first check.
		this.callWS ();
		new Thread (doProcess).start ();
	}//fim onCreate ()

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		return true;
	}//fim onCreateOptionsMenu ()

	/**
	 * Back is ignored so the screen cannot be left while the reply is pending.
	 */
	@Override
	public void onBackPressed () {
		//desativar botão BACK
	}//fim onBackPressed ()

	private void callWS () {
		try {
			PackageInfo packageInfo = this.getPackageManager ().getPackageInfo (this.getPackageName (), 0);
			String version = packageInfo.versionName;

			// Sent as name/value pairs; version is the installed versionName read from the package
			// manager.
			String [] [] param = {{"cod_cel", codeValue},
					{"version", version},
					{"uid", AppController.UID},
					{"runAS", "A"},
					{"android_version", "" + Build.VERSION.RELEASE}};

			HttpConn conn = new HttpConn (methodCall, param, (TIMEOUT * 500));// 120 * 500ms = 60 segundos
			conn.execute ("");
		}
		catch (Exception error) {
			WSController.retornoWS = WSController.ERROR_MOB + WSController.STATUS_PARSE + error.getMessage ();
		}
	}//fim callWS ()

	/**
	 * status true means the code was accepted. Nothing is shown once the activity is finishing, so
	 * a result that arrives after the screen closes is dropped.
	 */
	private void dialog (String title, String message, boolean status) {
		if (!isFinishing ()) {
			AlertDialog alert = new AlertDialog.Builder (this).create ();
			alert.setTitle (title);
			alert.setMessage (message);
			alert.setCancelable (false);
			alert.setCanceledOnTouchOutside (false);

			// On failure OK returns to the code entry screen so the user can try again.
			if (!status) {
				alert.setButton (DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						dialog.dismiss ();

						MyIntent it = new MyIntent (getApplicationContext (),
								ValidateCodeActivity.class);
						startActivity (it.getIntent ());
						finish ();
					}//fim onClick ()
				});
			}
			else {
				// On success OK moves to the next sync screen: the logo sync if
				// AppController.useLogoMarca is set, else locations when isPJ, else employees;
				// each path closes this screen.
				alert.setButton (DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						dialog.dismiss ();

						//se funcionalidade ativa, então sincronizar logomarca...
						if (AppController.useLogoMarca) {
							MyIntent it = new MyIntent (getApplicationContext (),
									SyncLogoActivity.class);
							startActivity (it.getIntent ());
							finish ();
						}
						else if (AppController.isPJ) {
							MyIntent it = new MyIntent (getApplicationContext (),
									SyncLocaisActivity.class);
							startActivity (it.getIntent ());
							finish ();
						}
						else {
							MyIntent it = new MyIntent (getApplicationContext (),
									SyncEmpregadosActivity.class);
							startActivity (it.getIntent ());
							finish ();
						}
					}//fim onClick ()
				});
			}

			// Together with setCancelable(false), consuming the Back key keeps the user from
			// leaving without pressing OK.
			alert.setOnKeyListener (new DialogInterface.OnKeyListener () {
				@Override
				public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
					//desativar o botão BACK...
					return (keyCode == KeyEvent.KEYCODE_BACK);
				}//fim onKey ()
			});

			alert.show ();
		}//fim if ()
	}//fim dialog ()

	////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////AsyncTask para persistir/////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	private class PersistAsyncTask extends AsyncTask <String, Void, AvisoWS> {

		@Override
		protected void onPreExecute () {
		}//fim onPreExecute ()

		/**
		 * Runs on a background thread; every outcome, parse errors included, ends up as an AvisoWS
		 * for onPostExecute.
		 */
		@Override
		protected AvisoWS doInBackground (String... arg0) {
			//valores de retorno
			AvisoWS aviso = new AvisoWS ();
			// These defaults are what gets saved when a field is not overwritten.
			// timeSync starts at 1800.
			String user = "";
			String qtdeMarcacoes = "";
			StringTokenizer st;
			DbAdapter dba = null;
			String netLocation = null;
			String timeOutGPS = null;
			String tempoMarcacoes = null;
			int listCPF = 0;
			int tipoCliente = 0;
			int useLogo = 0;
			int useDescanso = 0;
			int useNumeroAtendimento = 0;
			int numeroAtendimentoObrigatorio = 0;
			int isRevenda = 0;
			int fullscreen = 0;
			int useGPS = 0;
			int multiLeituraCracha = 0;
			int spyModule = 0;
			int senhaPonto = 0;
			int useSubstituto = 0;
			int syncDataHora = 0;
			String masterPass = null;
			int solDHmanual = 0;
			int gpsObrigatorio = 0;
			int takePhoto = 0;
			int useEtapa = 0;
			int useFrontCam = 0;
			int syncDHfim = 0;
			int permiteLocalFicticio = 0;
			int useQRcodeLocal = 0;
			int justificar = 0;
			int timeSync = 1800;
			try {
				WSController.processResponseWS (methodCall);

				if (WSController.isSUCCESS ()) {
					//sincronizar dados retornados...
					st = new StringTokenizer (WSController.getDataReturn (), "#");

					// Only the text before the first '#' is used, and it is split on '|' into
					// positional fields read in a fixed order. StringTokenizer skips empty tokens,
					// so each field must be present and non-empty for the later fields to line up.
					st = new StringTokenizer (st.nextToken (), "|");
					user = st.nextToken ();

					//"1" e "2" são aceitos, qualquer outro valor vira 0
					String listCPFStr = StringUtils.trimToEmpty (st.nextToken ());
					// Example: " 2 " trims to "2" and gives 2, while "3" gives 0.
					listCPF = listCPFStr.equals ("1")
							? 1
							: listCPFStr.equals ("2")
									? 2
									: 0;

					// Flags use different truth markers: "2" here, "1" or "S" below, and from
					// syncDHfim on anything other than "0".
					tipoCliente = StringUtils.trimToEmpty (st.nextToken ()).equals ("2") ? 1 : 0;
					useLogo = StringUtils.trimToEmpty (st.nextToken ()).equals ("1") ? 1 : 0;
					qtdeMarcacoes = st.nextToken ();
					netLocation = st.nextToken ();
					timeOutGPS = st.nextToken ();
					tempoMarcacoes = st.nextToken ();
					useDescanso = StringUtils.trimToEmpty (st.nextToken ()).equals ("1") ? 1 : 0;
					useNumeroAtendimento = StringUtils.trimToEmpty (st.nextToken ()).equals ("1") ? 1 : 0;
					numeroAtendimentoObrigatorio = StringUtils.trimToEmpty (st.nextToken ()).equals ("1") ? 1 : 0;
					isRevenda = StringUtils.trimToEmpty (st.nextToken ()).equals ("1") ? 1 : 0;
					fullscreen = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					useGPS = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					multiLeituraCracha = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					spyModule = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					senhaPonto = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					useSubstituto = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					syncDataHora = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					solDHmanual = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					gpsObrigatorio = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					takePhoto = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					useEtapa = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					// A text field sits between useEtapa and useFrontCam, so keep this position when
					// adding fields.
					masterPass = st.nextToken ();
					useFrontCam = StringUtils.trimToEmpty (st.nextToken ()).equals ("S") ? 1 : 0;
					// Here even an empty field counts as true, since only "0" maps to 0.
					syncDHfim = !StringUtils.trimToEmpty (st.nextToken ()).equals ("0") ? 1 : 0;
					permiteLocalFicticio = !StringUtils.trimToEmpty (st.nextToken ()).equals ("0") ? 1 : 0;
					useQRcodeLocal = !StringUtils.trimToEmpty (st.nextToken ()).equals ("0") ? 1 : 0;
					justificar = !StringUtils.trimToEmpty (st.nextToken ()).equals ("0") ? 1 : 0;

					//pode ser que não tenha intervalo de sincronização...
					String intervalo = st.hasMoreTokens () ? st.nextToken () : "";
					// Only the last field is optional; when present it must parse as an integer,
					// or the catch below turns it into a failure message.
					if (!StringUtils.isEmpty (intervalo)) {
						timeSync = Integer.parseInt (intervalo);
					}//fim if ()

					//salvar tudo...
					dba = new DbAdapter (getApplicationContext ());
					dba.open ();

					//atualizar o código sincronizado...
					dba.updateConfiguracoesSyncCode (codeValue, user, listCPF, tipoCliente, useLogo,
							qtdeMarcacoes, netLocation, timeOutGPS, tempoMarcacoes,
							useDescanso, useNumeroAtendimento, numeroAtendimentoObrigatorio, isRevenda,
							fullscreen, useGPS, multiLeituraCracha, spyModule, senhaPonto,
							useSubstituto, syncDataHora, solDHmanual, gpsObrigatorio, takePhoto,
							useEtapa, masterPass, useFrontCam,
							syncDHfim, permiteLocalFicticio, useQRcodeLocal, justificar, timeSync);

					//atualizar a primeira vez
					dba.updateFirstAccess ();
					//primeira vez atualizada globalmente...
					AppController.isFirstAccess = false;

					aviso.status = true;
					aviso.message = "Seu código foi validado com sucesso!";
				}
				else if (WSController.isTIMEOUT ()) {
					aviso.status = false;
					aviso.message = "Tempo limite excedido, tente novamente.";
				}
				else if (WSController.isFAIL ()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn ();
				}
				else if (WSController.isERROR ()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn ();
				}
				else if (WSController.isERROR_MOB ()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn ();
				}
				else if (WSController.isEMPTY ()) {
					aviso.status = false;
					aviso.message = WSController.getDataReturn ();
				}
			}
			catch (Exception error) {
				// A missing field raises NoSuchElementException and a bad interval raises
				// NumberFormatException; both land here as a failure with the exception text.
				aviso.status = false;
				aviso.message = "Houve uma falha inesperada: " + error.getMessage ();
			}
			finally {
				//limpar dados...
				WSController.clear ();

				//fechar conexao...
				if (dba != null) {
					// WSController.clear runs on every path and empties the shared reply so the
					// next request polls from scratch; the adapter is closed only if the success
					// branch opened it.
					dba.close ();
				}
			}

			// When no status branch matched, aviso comes back as constructed, with no fields set
			// here.
			return aviso;
		}//fim doInBackground ()

		@Override
		protected void onPostExecute (AvisoWS result) {
			// Runs on the main thread, where the dialog can be built.
			dialog ("Aviso", result.message, result.status);
		}//fim onPostExecute ()
	}
}//fim SyncCodeWSActivity
