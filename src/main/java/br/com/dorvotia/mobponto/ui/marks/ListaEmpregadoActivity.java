/*
 * Lists the employees that are not blocked and, on a tap, takes that employee through the start of
 * a mark. createActions fills listaEmployees and the displayed names in parallel, so a tapped
 * position indexes both. doOption reads the database flags while its DbAdapter is open and hands
 * them on as plain booleans, so showJustificativa and continuar never touch the database. When
 * AppController.justificar is on, the shared clock is checked against the employee's schedule and
 * a justification is asked first. continuar writes the employee onto AppController.ponto, finishes
 * this screen and starts exactly one next screen.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.adapters.ListViewAdapter;
import br.com.dorvotia.mobponto.util.Functions;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ClockVO;
import br.com.dorvotia.mobponto.vo.EmployeeVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Marking mode 0: the employee is picked from the list of employees that are not blocked. From
 * there it goes on as EmpregadoCPFActivity does after its lookup: the justification when the mark
 * is outside the schedule, then the point password, the workplace per employee and the remaining
 * steps of the mark.
 */
public class ListaEmpregadoActivity extends Activity {

	private ListView listView;
	private ListViewAdapter empregadosAdapter;
	private List<String> listItens;
	/**
	 * Index i here is row i of the list; doFinish drops both lists when the screen closes.
	 */
	private List<EmployeeVO> listaEmployees;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vempregado_lista);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if(AppController.fullscreen){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AppController.otherActivity = this;
		createActions();
	}

	@Override
	public void onBackPressed() {
		// doFinish clears the lists and finishes; super then completes the normal back handling.
		doFinish();
		super.onBackPressed();
	}

	private void doFinish(){
		listItens = null;
		listaEmployees = null;
		this.finish();
	}

	/**
	 * On any failure the error Mob034 is shown and the list may stay empty or unset.
	 */
	public void createActions(){
		DbAdapter db = null;
		try{
			listView = (ListView)this.findViewById(R.id.listEmployeeV);
			listItens = new ArrayList<String>();
			db = new DbAdapter(this.getApplicationContext());
			db.open();
			// The blocked list is only passed to loadEmpregados, which does the filtering.
			List<String> listBloqueados = db.loadEmpregadosBloqueados();
			// Blocked employees are left out by loadEmpregados; listItens follows listaEmployees
			// index for index.
			listaEmployees = db.loadEmpregados(listBloqueados);
			for(int i=0;i<listaEmployees.size();i++){
				EmployeeVO employee = listaEmployees.get(i);
				listItens.add(employee.name);
			}
			empregadosAdapter = new ListViewAdapter(this, android.R.layout.simple_list_item_1, listItens, -1);
			this.listView.setAdapter(empregadosAdapter);
			this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					listView.setSelection(position);
					doOption(position);
				}
			});

		}catch (Exception e) {
			new ShowError(this).show("Mob034", e, false);
		}finally{
			if(db != null)db.close();
		}
	}

	/**
	 * The tapped position picks the employee; an id_employee of 0 or less is refused with "Falha
	 * ao selecionar funcionário" and nothing is written to ponto.
	 */
	private void doOption(int position){
		DbAdapter db = null;
		try{
			EmployeeVO employeeVO = listaEmployees.get(position);

			if(employeeVO.id_employee > 0){
				db = new DbAdapter(this.getApplicationContext());
				db.open();

				// Both database flags are read while db is open: the justification dialog answers
				// after the finally block has closed it.
				if(AppController.justificar) {
					// The clock gives both the date used for the weekday and the time in minutes
					// that horarioValido compares, with the employee's own tolerance.
					ClockVO clockVO = SharedClock.getTime(ListaEmpregadoActivity.this);
					int dia = Functions.getDiaSemana(clockVO.time);

					if(db.horarioValido(employeeVO.id_employee, dia, clockVO.inMinutes, employeeVO.tolerancia)) {
						// The stage check uses whatever workplace AppController.ponto holds at
						// this moment, set before this screen if a place was chosen earlier.
						continuar(employeeVO, db.locaisPorFuncionario(), db.existsEtapasByLocal(AppController.ponto.id_workplace));
					}else {
						showJustificativa(employeeVO, db.locaisPorFuncionario(), db.existsEtapasByLocal(AppController.ponto.id_workplace));
					}
				}else {
					continuar(employeeVO, db.locaisPorFuncionario(), db.existsEtapasByLocal(AppController.ponto.id_workplace));
				}
			}else{
				dialog("Aviso", "Falha ao selecionar funcionário");
			}
		}catch (Exception e) {
			// Errors here and in the justification's OK handler share the code Mob035.
			new ShowError(this).show("Mob035", e, false);
		}finally{
			if(db != null)db.close();
		}
	}

	/**
	 * Same dialog as EmpregadoCPFActivity's: an empty reason shows a toast and asks again.
	 */
	private void showJustificativa(final EmployeeVO employee, final boolean locaisPorFuncionario, final boolean existeEtapasPorLocal) throws Exception {
		// The text field is made half the display height, for example 960 pixels on a
		// 1920-pixel-tall display.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;

		final EditText input = new EditText(this);
		input.setHint("Justificativa");
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setMaxLines(4);
		height = height / 2;
		input.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				height));
		// Layout, minimum, maximum and fixed height are all set to the same value so the field
		// keeps that size whatever its content.
		input.setMaxHeight(height);
		input.setMinHeight(height);
		input.setHeight(height);

		new AlertDialog.Builder(ListaEmpregadoActivity.this)
		.setTitle("Justificativa")
		.setMessage("Por favor, justifique o motivo do seu atraso ou antecipação:")
		.setView(input)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			// Every retry builds a new dialog; an exception while showing it again is swallowed
			// and the flow stops there.
			public void onClick(DialogInterface dialog, int whichButton) {
				String justificativa = input.getText().toString();

				if(StringUtils.isEmpty(justificativa)) {
					Toast.makeText(ListaEmpregadoActivity.this, "Por favor, informe o motivo!", Toast.LENGTH_LONG).show();
					try{showJustificativa(employee, locaisPorFuncionario, existeEtapasPorLocal);}catch (Exception e) {
					}
				}else {
					try{
						// The check above runs on the raw text, while the stored value is trimmed.
						AppController.ponto.justificativa = justificativa.trim();
						continuar(employee, locaisPorFuncionario, existeEtapasPorLocal);
					}catch (Exception e) {
						new ShowError(ListaEmpregadoActivity.this).show("Mob035", e, false);
					}
				}
			}
		}).show();
	}

	/**
	 * Copies the employee onto AppController.ponto and opens the next screen in
	 * EmpregadoCPFActivity's order: workplace per employee (unless modeMarking is 2), point
	 * password, rest/service type, service number, stages, substitute, then camera or direct
	 * registration.
	 */
	private void continuar(EmployeeVO employeeVO, boolean locaisPorFuncionario, boolean existeEtapasPorLocal) throws Exception {
		// Only the employee's id and name are copied here; the workplace and other fields of ponto
		// keep what earlier screens set.
		AppController.ponto.id_employee = employeeVO.id_employee;
		AppController.ponto.name_employee = employeeVO.name;

		// With useQtde equal to 1 the employee's own count of marks is used; for example 6 marks
		// set useDescanco and lead to TipoOperacaoActivity, while 4 or fewer leave
		// ponto.useDescanco as it was.
		if(employeeVO.useQtde == 1) {
			AppController.ponto.qtdeMarcacoes = employeeVO.qtdeMarcacoes;

			if(employeeVO.qtdeMarcacoes > 4)
				AppController.ponto.useDescanco = true;
		}else {
			// Otherwise the app-wide count applies.
			AppController.ponto.qtdeMarcacoes = AppController.qtdeMarcacoes;
		}

		// finish only schedules the close, so the next screen is still started below.
		doFinish();

		// The first true branch wins: the point password comes before the places per employee, so
		// with senhaPonto on, the two flags passed in are not used and the following screens
		// decide again.
		if(AppController.senhaPonto) {
			startActivity(new MyIntent(getApplicationContext(), SenhaPontoActivity.class).getIntent());
		}else if(locaisPorFuncionario && AppController.modeMarking != 2) {
			startActivity(new MyIntent(getApplicationContext(), LocaisActivity.class).getIntent());
		}else if(AppController.useDescanco || AppController.ponto.useDescanco) {
			startActivity(new MyIntent(getApplicationContext(), TipoOperacaoActivity.class).getIntent());
		}else if(AppController.useNumeroAtendimento) {
			startActivity(new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent());
		}else if(AppController.useEtapa && existeEtapasPorLocal) {
			startActivity(new MyIntent(getApplicationContext(), EtapasActivity.class).getIntent());
		}else if(AppController.useSubstituto) {
			startActivity(new MyIntent(getApplicationContext(), ListaSubstitutoActivity.class).getIntent());
		}else if(AppController.takePhoto) {
			// API 23 (M) and above use Camera7Activity; older devices use CameraActivity.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				startActivity(new MyIntent(getApplicationContext(), Camera7Activity.class).getIntent());
			}else {
				startActivity(new MyIntent(getApplicationContext(), CameraActivity.class).getIntent());
			}
		}else {
			startActivity(new MyIntent(getApplicationContext(), RegistrarPontoActivity.class).getIntent());
		}
	}

	/**
	 * Unlike the settings screen's dialog, this one has no key listener, so back also dismisses
	 * it.
	 */
	private void dialog(String title, String msg){
		AlertDialog myAlert = new AlertDialog.Builder( this ).create();
		myAlert.setTitle(title);
		myAlert.setMessage(msg);
		myAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogInterface, int which){
				dialogInterface.dismiss();
			}
		});
		myAlert.show();
	}

	/**
	 * Returns true without adding items, so no menu entries come from this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
