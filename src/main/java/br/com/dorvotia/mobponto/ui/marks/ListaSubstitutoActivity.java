/*
 * Shows a spinner of employees headed by "Nenhum" and a free note field, then stores the choice on
 * AppController.ponto and moves on. The "barcode" extra received in onCreate is forwarded
 * unchanged to the camera or registration screen on confirm, and on back it decides whether the
 * route returns to the CPF screen. Back otherwise rebuilds the way to an earlier screen from the
 * places-per-employee setting and modeMarking, finishing this screen first.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.adapters.SpinnerAdapter;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.EmployeeVO;

import java.util.ArrayList;

/**
 * With AppController.useSubstituto, the step right before the photo or the registration: the
 * employee being substituted (optional, the first item is "Nenhum") and a free note, kept in
 * AppController.ponto.employeeSubs (the substitute's ID_EMPREGADO) and ponto.nota.
 * RegistrarPontoActivity joins both as notaSubs.
 */
public class ListaSubstitutoActivity extends Activity {

	private Spinner spnSubstituto;
	private EditText edtNota;
	private Button btnConfirm;
	private ArrayList<Object> listaEmpregados;
	/**
	 * Replaced in onCreate by the intent extra, which is null when the extra is absent; every
	 * comparison below guards against null and forwarding passes null on as is.
	 */
	private String barcode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_substituto);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppController.otherActivity = this;
		barcode = getIntent().getStringExtra("barcode");

		createActions();
	}

	/**
	 * Back follows the cameras' and RegistrarPontoActivity's route past this step: the CPF screen
	 * with its barcode flag, the places tied to employees, otherwise the screen of modeMarking.
	 */
	@Override
	public void onBackPressed() {
		DbAdapter db = null;
		try {
			// The database is opened only to ask locaisPorFuncionario for the route.
			db = new DbAdapter(getApplicationContext());
			db.open();

			finish();

			// The barcode flag takes precedence over places per employee; with no barcode, no
			// places per employee and a modeMarking other than 0, 1 or 2, only this screen closes.
			if (barcode != null && barcode.equals("true")) {
				startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent().putExtra("barcode", "true"));
			} else if (db.locaisPorFuncionario()) {
				startActivity(new MyIntent(getApplicationContext(), LocaisActivity.class).getIntent());
			} else if (AppController.modeMarking == 0) {
				startActivity(new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
			} else if (AppController.modeMarking == 1) {
				startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
			} else if (AppController.modeMarking == 2) {
				startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
			}
		} catch (Exception e) {
			new ShowError(this).show("Mob025", e, false);
		} finally {
			if (db != null)
				db.close();
		}
		// Runs after an error too, so back always leaves this screen.
		super.onBackPressed();
	}

	public void createActions() {
		DbAdapter db = null;
		try {
			spnSubstituto = (Spinner) findViewById(R.id.spnSubstituto);
			edtNota = (EditText) findViewById(R.id.edtNota);
			btnConfirm = (Button) findViewById(R.id.btnConfirmSubstituto);

			db = new DbAdapter(getApplicationContext());
			db.open();

			// Inserting "Nenhum" at index 0 shifts every employee by one; doOption does not rely
			// on positions but on the type of the selected item.
			listaEmpregados = db.loadEmpregadosToSpinner();
			listaEmpregados.add(0, "Nenhum");

			spnSubstituto.setAdapter(new SpinnerAdapter(this, listaEmpregados));

			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doOption();
				}
			});
		} catch (Exception e) {
			new ShowError(this).show("Mob014", e, false);
		} finally {
			if (db != null)
				db.close();
		}
	}

	private void doOption() {
		try {
			Object item = spnSubstituto.getSelectedItem();

			// Only an EmployeeVO gives an id; the "Nenhum" string, or no selection at all, leaves
			// employeeSubs empty.
			if (item instanceof EmployeeVO) {
				AppController.ponto.employeeSubs = String.valueOf(((EmployeeVO) item).id_employee);
			} else {
				AppController.ponto.employeeSubs = "";
			}

			String nota = edtNota.getText().toString();

			// '#' and '|' separate the records and fields sent to the web service, so they are
			// replaced as AtendimentoActivity does.
			nota = nota.replaceAll("\\#", "(@R)");
			nota = nota.replaceAll("\\|", "(%R)");

			AppController.ponto.nota = StringUtils.trimToEmpty(nota);

			// The next screen is started after finish, which only schedules the close.
			finish();

			if (AppController.takePhoto) {
				// API 23 (M) and above use Camera7Activity; older devices use CameraActivity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					startActivity(new MyIntent(getApplicationContext(), Camera7Activity.class).getIntent().putExtra("barcode", barcode));
				} else {
					startActivity(new MyIntent(getApplicationContext(), CameraActivity.class).getIntent().putExtra("barcode", barcode));
				}
			} else {
				startActivity(new MyIntent(getApplicationContext(), RegistrarPontoActivity.class).getIntent().putExtra("barcode", barcode));
			}
		} catch (Exception e) {
			// A failure while storing the choice or starting the next screen shows Mob023 and
			// leaves this screen open.
			new ShowError(this).show("Mob023", e, false);
		}
	}

	/**
	 * Returns true without adding items, so this screen adds no menu entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
