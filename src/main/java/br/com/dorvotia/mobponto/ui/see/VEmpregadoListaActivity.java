/*
 * Lists the names of the employees returned by the database and opens VerPontosActivity for the
 * one tapped. onCreate sets up the window and calls createActions. createActions reads the blocked
 * ids, hands them to loadEmpregados, and fills listItens with names in the same order as
 * listaEmployees, so a row position indexes both lists. Tapping a row calls doOption, which takes
 * the id at that position and either starts VerPontosActivity and finishes, or shows a warning
 * dialog. Each method opens its own DbAdapter and closes it in a finally block.
 */
package br.com.dorvotia.mobponto.ui.see;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.adapters.ListViewAdapter;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.vo.EmployeeVO;

import java.util.ArrayList;
import java.util.List;

public class VEmpregadoListaActivity extends Activity {
	
	private ListView listView;
	private ListViewAdapter empregadosAdapter;
	private List<String> listItens;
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
		doFinish();
		super.onBackPressed();
	}
	
	/**
	 * Nulls both lists before finishing; it is called on back and after a successful selection.
	 */
	private void doFinish(){
		listItens = null;
		listaEmployees = null;
		this.finish();
	}
	
	public void createActions(){
		DbAdapter db = null;
		try{
			listView = (ListView)this.findViewById(R.id.listEmployeeV);
			listItens = new ArrayList<String>();
			db = new DbAdapter(this.getApplicationContext());
			db.open();
			List<String> listBloqueados = db.loadEmpregadosBloqueados();
			listaEmployees = db.loadEmpregados(listBloqueados);
			// Names are added in list order, keeping adapter row i equal to index i in
			// listaEmployees.
			for(int i=0;i<listaEmployees.size();i++){
				EmployeeVO employee = listaEmployees.get(i);
				listItens.add(employee.name);
			}
			// The adapter receives only the name strings; the ids stay in listaEmployees for
			// doOption.
			empregadosAdapter = new ListViewAdapter(this, android.R.layout.simple_list_item_1, listItens, -1);
			this.listView.setAdapter(empregadosAdapter);
			this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
			    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					// setSelection scrolls the tapped row into view before navigation starts.
					listView.setSelection(position);
			        doOption(position);
			    }
			});
			
			
		}catch (Exception e) {
			// Any failure while loading, whether from open or from either query, is reported as
			// Mob019; if it happens before setAdapter, the list shows no rows.
			new ShowError(this).show("Mob019", e, false);
		}finally{
			if(db != null)db.close();
		}
	}
	
	private void doOption(int position){
		DbAdapter db = null;
		try{
			// position comes from the same adapter, so it is within listaEmployees' bounds as long
			// as the list is unchanged.
			int id_employee = listaEmployees.get(position).id_employee;
			db = new DbAdapter(this.getApplicationContext());
			db.open();
			
			// Only a positive id leads to VerPontosActivity; an id of 0 or below shows the failure
			// dialog instead.
			if(id_employee>0){
				MyIntent intent = new MyIntent(this.getApplicationContext(), VerPontosActivity.class);
				intent.addBundle("id_employee", id_employee);
				intent.finalize();
				this.startActivity(intent.getIntent());
				// Finishing here means VerPontosActivity starts a new list on back when
				// AppController.modeMarking is 0, so names and blocked ids are loaded again.
				doFinish();
			}else{
				dialog("Aviso", "Falha ao selecionar funcionário");
			}
		}catch (Exception e) {
			new ShowError(this).show("Mob020", e, false);
		}finally{
			if(db != null)db.close();
		}
	}
	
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
