/*
 * Shows the settings screen as a single-choice list of six fixed entries and acts on a tap by its
 * position. The list can open the employee block screen, fetch the configurations when a
 * connection exists, flip one of three device flags, or show the pending marks. The entry text is
 * built from AppController flags by carregaOpcoes, so after a flag changes the same list is
 * refilled and the adapter notified. Each action that needs the database opens its own DbAdapter
 * and closes it in finally.
 */
package br.com.dorvotia.mobponto.ui.conf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AlertConnection;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.ws.method.SyncConfigsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * CONFIGURAÇÕES, aberta pelo menu apos a senha master: funcionarios liberados, atualizacao das
 * configuracoes, as opcoes deste aparelho e o envio dos pontos pendentes por e-mail.
 */
public class OpcoesActivity extends Activity {

	private ListView listaOpcoes;
	private ArrayAdapter<String> opcoesAdapter;
	/**
	 * The same list object backs opcoesAdapter; carregaOpcoes refills it in place so
	 * notifyDataSetChanged shows the new text, and assigning a new list here would leave the
	 * adapter on the old one.
	 */
	private List<String> listItens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opcoes);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// With AppController.fullscreen the window is laid out over the whole screen and the
		// status bar is hidden.
		if (AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTitle("CONFIGURAÇÕES");
		// Registers this screen in the shared AppController.otherActivity slot, as the other
		// screens of the marking flow do in onCreate.
		AppController.otherActivity = this;
		createActions();
	}

	public void createActions() {
		listaOpcoes = (ListView) findViewById(R.id.listOpcoes);
		// listItens has to exist and be filled before the adapter is built on it.
		listItens = new ArrayList<String>();
		carregaOpcoes();
		opcoesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItens);
		listaOpcoes.setAdapter(opcoesAdapter);
		listaOpcoes.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listaOpcoes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
				listaOpcoes.setSelection(position);
				doOption(position);
			}
		});
	}

	/**
	 * A ordem dos itens e a usada em doOption. As opcoes do aparelho mostram o estado atual.
	 */
	private void carregaOpcoes() {
		// Clearing first keeps exactly six entries on each reload; without it every toggle would
		// append another set.
		listItens.clear();
		listItens.add("Bloquear/Liberar Funcionários");
		listItens.add("Atualizar Configurações");
		listItens.add("Desativar GPS neste aparelho: " + (AppController.disableGPS_Mobile ? "SIM" : "NÃO"));
		listItens.add("Leitura de crachá neste aparelho: " + (AppController.leituraCracha_Mobile ? "SIM" : "NÃO"));
		listItens.add("Câmera frontal neste aparelho: " + (AppController.FrontCam_Mobile ? "SIM" : "NÃO"));
		listItens.add("Enviar pontos por e-mail");
	}

	/**
	 * Positions follow the order of carregaOpcoes; 0 and 1 use no database, so dbAdapter stays
	 * null and the finally block skips close.
	 */
	private void doOption(int position) {
		DbAdapter dbAdapter = null;
		try {
			if (position == 0) {
				startActivity(new MyIntent(getApplicationContext(), BloquearEmpActivity.class).getIntent());
			}
			else if (position == 1) {
				// When there is no connection the settings alert is shown instead of opening the
				// sync screen.
				AlertConnection alertConnection = new AlertConnection(OpcoesActivity.this, null);
				if (alertConnection.isConnected())
					startActivity(new MyIntent(getApplicationContext(), SyncConfigsActivity.class).getIntent());
				else
					alertConnection.showSettingsAlert();
			}
			else if (position == 5) {
				dbAdapter = new DbAdapter(getApplicationContext());
				dbAdapter.open();
				String pontos = dbAdapter.loadPontosToSendAll();
				// With nothing pending only the notice appears and no send screen is opened.
				if (StringUtils.isEmpty(pontos))
					dialog("Aviso", "Não existem marcações a enviar.");
				else
					// Sem excecao, ShowError mostra o envio dos pontos; um ponto por linha.
					new ShowError(this).show(pontos.replace("#", "<br/>"), null, false);
			}
			else {
				// Cada update do DbAdapter recarrega as configuracoes (loadConfigs).
				dbAdapter = new DbAdapter(getApplicationContext());
				dbAdapter.open();
				// The value written is the opposite of the current flag (true writes 0, false
				// writes 1); carregaOpcoes then reads the flags again, so the entry shows whatever
				// the reload set.
				if (position == 2)
					dbAdapter.updateGpsObrigatorioMobile(AppController.disableGPS_Mobile ? 0 : 1);
				else if (position == 3)
					dbAdapter.updateLeituraCrachaMobile(AppController.leituraCracha_Mobile ? 0 : 1);
				else if (position == 4)
					dbAdapter.updateFrontCam(AppController.FrontCam_Mobile ? 0 : 1);
				carregaOpcoes();
				opcoesAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			// Any failure in any option ends here with the code Mob041, and the finally block
			// still closes the database.
			new ShowError(this).show("Mob041", e, false);
		} finally {
			if (dbAdapter != null)
				dbAdapter.close();
		}
	}

	/**
	 * Used only for the notice that nothing is pending.
	 */
	private void dialog(String title, String message) {
		final AlertDialog dialog = new AlertDialog.Builder(OpcoesActivity.this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Back is consumed, so only OK closes this dialog.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		dialog.show();
	}

	/**
	 * Returns true without adding items, so this screen contributes no menu entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
