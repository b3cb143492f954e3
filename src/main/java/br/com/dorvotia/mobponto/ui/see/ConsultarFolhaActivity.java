/*
 * Queries the web service for one employee's marks in a chosen month and year, and lists them.
 * createActions builds the spinners and the list, and the button runs consultar. consultar
 * resolves the CPF, checks the connection, clears WSController, then starts HttpConn and after it
 * ConsultaAsyncTask. HttpConn stores the reply in the static WSController.retornoWS, which holds a
 * single reply shared by every caller. The task polls that field, parses the reply and hands the
 * lines to onPostExecute, which refreshes the list or shows a dialog.
 */
package br.com.dorvotia.mobponto.ui.see;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AlertConnection;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.adapters.ListViewAdapter;
import br.com.dorvotia.mobponto.ui.adapters.SpinnerAdapter;
import br.com.dorvotia.mobponto.util.DateUtil;
import br.com.dorvotia.mobponto.util.FixedSpinn;
import br.com.dorvotia.mobponto.util.StringTokenizer;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.AvisoWS;
import br.com.dorvotia.mobponto.vo.EmployeeVO;
import br.com.dorvotia.mobponto.vo.MesVO;
import br.com.dorvotia.mobponto.ws.HttpConn;

import java.util.ArrayList;
import java.util.List;

/**
 * Consultar Online: pede ao web service as marcacoes de um funcionario no mes/ano escolhidos.
 * Com o extra "employeeCPF" (CPF ou cracha) consulta esse funcionario; sem ele (senha master) o
 * funcionario e escolhido na lista.
 */
public class ConsultarFolhaActivity extends Activity {

	/**
	 * Used both as the path segment HttpConn posts to and as the name processResponseWS handles
	 * the reply for, so the two uses must match.
	 */
	private final String methodCall = "consultarPontos";
	/**
	 * 120 x 500 ms = 60 s de espera; HttpConn recebe 120 x 500 = 60000.
	 */
	private int TIMEOUT = 120;

	private Spinner spEmpregado;
	private Spinner spMes;
	private Spinner spAno;
	private Button btnConsultar;
	private ListView listPontos;
	private ListViewAdapter pontosAdapter;
	/**
	 * Backing list of pontosAdapter; it is changed only on the UI thread, in onPostExecute.
	 */
	private List<String> listItens;
	/**
	 * Empty means master mode: the employee is then taken from spEmpregado.
	 */
	private String employeeCPF = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consultar_folha);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTitle("Consultar Online");
		AppController.otherActivity = this;

		// Without extras employeeCPF stays "", which createActions and consultar read as master
		// mode.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			employeeCPF = bundle.getString("employeeCPF");
		}

		createActions();
	}

	public void createActions() {
		DbAdapter dbAdapter = null;
		try {
			spEmpregado = (Spinner) findViewById(R.id.spEmpregado);
			spMes = (Spinner) findViewById(R.id.spMes);
			spAno = (Spinner) findViewById(R.id.spAno);
			btnConsultar = (Button) findViewById(R.id.btnConsultar);
			listPontos = (ListView) findViewById(R.id.listPontos);

			// Sem CPF (senha master) o funcionario e escolhido na lista.
			if (StringUtils.isEmpty(employeeCPF)) {
				// The database is opened only to fill the employee spinner, and the finally block
				// closes it once the adapter has its list.
				dbAdapter = new DbAdapter(getApplicationContext());
				dbAdapter.open();
				spEmpregado.setAdapter(new SpinnerAdapter(this, dbAdapter.loadEmpregadosToSpinner()));
			} else {
				// When a CPF was given, the spinner is hidden and never read.
				spEmpregado.setVisibility(View.GONE);
			}

			SpinnerAdapter mesAdapter = new SpinnerAdapter(this, new FixedSpinn().getMes());
			spMes.setAdapter(mesAdapter);
			// Preselects the entry that matches the current month number as text, for example "5".
			mesAdapter.setSpinnerSelection(spMes, String.valueOf(DateUtil.getMesAtual()));

			SpinnerAdapter anoAdapter = new SpinnerAdapter(this, new FixedSpinn().getAno());
			spAno.setAdapter(anoAdapter);
			anoAdapter.setSpinnerSelection(spAno, String.valueOf(DateUtil.getAnoAtual()));

			listItens = new ArrayList<String>();
			pontosAdapter = new ListViewAdapter(this, android.R.layout.simple_list_item_1, listItens, -1);
			listPontos.setAdapter(pontosAdapter);

			btnConsultar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					consultar();
				}
			});
		} catch (Exception e) {
			new ShowError(this).show("Mob042", e, false);
		} finally {
			if (dbAdapter != null)
				dbAdapter.close();
		}
	}

	private void consultar() {
		try {
			String cpf = employeeCPF;
			if (StringUtils.isEmpty(cpf)) {
				// In master mode the CPF comes from the selected EmployeeVO; when nothing is
				// selected (an empty list), the query stops with a notice.
				EmployeeVO empregado = (EmployeeVO) spEmpregado.getSelectedItem();
				if (empregado == null) {
					dialog("Aviso", "Selecione o funcionário!");
					return;
				}
				cpf = empregado.cpf;
			}

			AlertConnection alertConnection = new AlertConnection(ConsultarFolhaActivity.this, null);
			// Stops before any request when there is no connection, so no task is left polling.
			if (!alertConnection.isConnected()) {
				alertConnection.showSettingsAlert();
				return;
			}

			// mes is the MesVO id and ano is the year string selected in the spinner; user and
			// cod_cel come from AppController.
			String[][] params = { { "user", AppController.user }, { "cod_cel", AppController.codeMobile },
					{ "cpf", cpf }, { "mes", ((MesVO) spMes.getSelectedItem()).id },
					{ "ano", (String) spAno.getSelectedItem() } };

			// Limpa um retorno anterior para a espera nao parar nele.
			WSController.clear();
			// HttpConn's own result is not read here: it writes the reply into
			// WSController.retornoWS, which ConsultaAsyncTask polls.
			new HttpConn(methodCall, params, TIMEOUT * 500).execute("");
			// Executada depois da chamada, na mesma fila das AsyncTasks.
			new ConsultaAsyncTask().execute("");
		} catch (Exception e) {
			new ShowError(this).show("Mob043", e, false);
		}
	}

	/**
	 * Aguarda o retorno do web service e monta as linhas: registros "#", campos "|".
	 */
	private class ConsultaAsyncTask extends AsyncTask<String, Void, AvisoWS> {

		private ProgressDialog progressDialog;
		/**
		 * Filled in the background and copied into listItens on the UI thread, so the adapter's
		 * list is never touched from the worker thread.
		 */
		private List<String> pontos = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(ConsultarFolhaActivity.this, "Aguarde", "Consultando marcações...", true, false);
		}

		@Override
		protected AvisoWS doInBackground(String... args) {
			AvisoWS aviso = new AvisoWS();
			try {
				int cont = 0;
				// Polls every 500 ms while no reply is present; cont runs from 0 to 120, so there
				// are up to 121 sleeps, about 60.5 s.
				while (cont <= TIMEOUT && StringUtils.isEmpty(WSController.retornoWS)) {
					Thread.sleep(500);
					cont++;
				}
				// "98" is put in retornoWS only when the whole wait passed with still no reply, so
				// processResponseWS always has a value to work on.
				if (cont > TIMEOUT && StringUtils.isEmpty(WSController.retornoWS))
					WSController.retornoWS = "98";

				WSController.processResponseWS(methodCall);

				if (WSController.isSUCCESS()) {
					StringTokenizer registros = new StringTokenizer(WSController.getDataReturn(), WSController.LINE_PARSE);
					while (registros.hasMoreTokens()) {
						// Empty fields are kept, so with "|" as the field separator a record
						// "7||A|" becomes "7 -  - A - ".
						StringTokenizer campos = new StringTokenizer(registros.nextToken(), WSController.COLUMN_PARSE);
						campos.setReturnEmptyTokens(true);
						String linha = "";
						while (campos.hasMoreTokens()) {
							linha += (linha.length() > 0 ? " - " : "") + StringUtils.trimToEmpty(campos.nextToken());
						}
						pontos.add(linha);
					}
					// A success with no records gives status false, so this "no marks" message is
					// the one shown.
					aviso.status = !pontos.isEmpty();
					aviso.message = "Nenhuma marcação encontrada.";
				} else if (WSController.isTIMEOUT()) {
					aviso.status = false;
					aviso.message = "Tempo limite excedido, tente novamente.";
				} else {
					aviso.status = false;
					// Any other reply shows the service's own data text.
					aviso.message = WSController.getDataReturn();
				}
			} catch (Exception e) {
				aviso.status = false;
				aviso.message = "Houve uma falha inesperada: " + e.getMessage();
			} finally {
				// Clearing here leaves retornoWS empty for the next call, whether this one
				// succeeded, failed or threw.
				WSController.clear();
			}
			return aviso;
		}

		@Override
		protected void onPostExecute(AvisoWS aviso) {
			try {
				// A failure to dismiss is ignored, so the list still refreshes.
				progressDialog.dismiss();
			} catch (Exception e) { }
			// The old result is cleared even on failure, so an error never appears next to a
			// previous employee's marks.
			listItens.clear();
			if (aviso.status)
				listItens.addAll(pontos);
			pontosAdapter.notifyDataSetChanged();
			if (!aviso.status)
				dialog("Aviso", aviso.message);
		}
	}

	private void dialog(String title, String message) {
		// The task may finish after the screen has closed; in that case no dialog is shown.
		if (isFinishing())
			return;

		final AlertDialog dialog = new AlertDialog.Builder(ConsultarFolhaActivity.this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		// Returning true for Back consumes the key, so Back does not close the dialog; OK does.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
