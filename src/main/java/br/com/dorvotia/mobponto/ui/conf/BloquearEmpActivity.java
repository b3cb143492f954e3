/*
 * Lets the user choose which employees are blocked. Every employee from the database is listed
 * with a checkbox, and employees missing from the blocked list start checked. On confirmation the
 * unchecked ones are written back as the blocked set. The database adapter is opened and closed
 * around each use, and listaEmployees and the list rows share positions, which getNonSelected
 * relies on to turn unchecked rows into employee ids.
 */
package br.com.dorvotia.mobponto.ui.conf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.vo.EmployeeVO;

import java.util.ArrayList;
import java.util.List;

public class BloquearEmpActivity extends Activity {

	private ListView listView;
	private Button btnConfirma;
	private ArrayAdapter<String> adapter;
	private ArrayList<EmployeeVO> listaEmployees;
	private ArrayList<String> listItens;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bloquear_emp);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Conferindo se deve rodar em full screen
		if(AppController.fullscreen)
		{
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		    WindowManager.LayoutParams attrs = getWindow().getAttributes();
		    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		    getWindow().setAttributes(attrs);
		}
		
		// Mantendo sempre a tela ligada (impede que entre em standby)
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		AppController.otherActivity = this;
		
		createActions();
	}
	
	@Override
    public void onBackPressed() 
    {
       doFinish();
       super.onBackPressed();
    }
	
	/**
	 * Drops both lists before finishing; onBackPressed runs this and then the default back
	 * handling.
	 */
	private void doFinish(){
		listItens = null;
		listaEmployees = null;
		this.finish();
	}

	public void createActions(){
		DbAdapter dba = null;
		
		try{
			btnConfirma = (Button)findViewById(R.id.btnConfirmaBloq);
			listView = (ListView)findViewById(R.id.listEmpregadosOp);
			// Names are added in listaEmployees order, so row i of the list always stands for
			// employee i.
			listItens = new ArrayList<String>();
			
			dba = new DbAdapter(this.getApplicationContext());
			dba.open();
			listaEmployees = dba.loadEmpregados(null);
			
			// Blocked employees come back as id strings, which is why each id_employee goes
			// through String.valueOf before contains is called.
			List<String> inactives = dba.loadEmpregadosBloqueados();
			
			// preenche array de nomes dos funcionarios
			for (int i = 0; i < listaEmployees.size(); i++) {
				EmployeeVO emp = listaEmployees.get(i);
				listItens.add(emp.name);
			}
			
			adapter = new ArrayAdapter<String>(this,R.layout.list_multiple_choice,listItens);
	        listView.setAdapter(adapter);
	        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        
	        // A checked row means the employee is not blocked; with an empty blocked list every
	        // row starts checked.
	        for (int i = 0; i < listaEmployees.size(); i++) {
	        	if(!inactives.contains(String.valueOf(listaEmployees.get(i).id_employee)))
	        		listView.setItemChecked(i, true);
			}
	        
			btnConfirma.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Unchecked rows are the ones to block. With 5 employees and 2 unchecked,
					// lista holds 2 ids, so neither of the first two branches matches and those 2
					// are saved. With no employees both sizes are 0, so the warning is shown.
					List<String> lista = getNonSelected();
					
					if(lista.size() == listView.getCount()){
						dialog("Aviso","Selecione ao menos um funcionário!",false);
					}else if(lista.isEmpty()){
						try {
							doBloquearEmployees(lista);
							dialog("Aviso","Todos os funcionários liberados!",true);
						} catch (Exception e) {
							new ShowError(BloquearEmpActivity.this).show("Mob008", e, false);
						}
					}else{
						try {
							doBloquearEmployees(lista);
							dialog("Aviso","Funcionário(s) bloqueado(s)!",true);
						} catch (Exception e) {
							new ShowError(BloquearEmpActivity.this).show("Mob007", e, false);
						}
					}
				}
			});
			
		}catch(Exception e){
			new ShowError(this).show("Mob006", e, false);
		}finally{
			// The connection is closed even when loading fails; the click listener later opens its
			// own connection in doBloquearEmployees.
			if(dba!=null)dba.close();
		}
		
	}
	
	/**
	 * Obtem os valores que nao estiverem marcados na lista
	 * esse metodo serve para inverter a selecao, pois deve
	 * conferir quais funcionarios nao devem computar ponto
	 * @return retorna uma lista com os ids dos employees nao selecionados
	 */
	private List<String> getNonSelected(){
		List<String> list = new ArrayList<String>();
		try{
			// SparseBooleanArray.get returns false for positions never recorded, so such rows
			// count as unchecked.
			SparseBooleanArray mChecked = listView.getCheckedItemPositions();
			int size = listView.getAdapter().getCount();
			
			for (int i = 0; i < size; i++) {
				if (!mChecked.get(i)) {
					list.add(String.valueOf(listaEmployees.get(i).id_employee));
				}
			}
		}catch(Exception ex){
			// On failure the ids collected so far are still returned after the error is shown.
			new ShowError(this).show("Mob008", ex, false);
		}

		return list;
	}
	
	/**
	 * Exibe um alerta para orientar o usuario
	 * @param titulo do alerta
	 * @param mensagem do alerta
	 * @param finaliza indica se a activity deve ser fechada
	 */
	private void dialog(String titulo, String mensagem, final boolean finaliza){
		final  AlertDialog alerta = new AlertDialog.Builder(BloquearEmpActivity.this).create();
        alerta.setTitle(titulo);
        alerta.setMessage(mensagem);
        alerta.setButton(DialogInterface.BUTTON_NEUTRAL,"OK",new 
                DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(finaliza)doFinish();
			}
		});
        
        // Swallowing the back key means the alert closes only through OK, and the activity
        // finishes only when finaliza is true.
        alerta.setOnKeyListener(new DialogInterface.OnKeyListener() {            
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_BACK)
                    return true;
                return false;
            }
        });
        alerta.show();
	}
	
	/**
	 * Any failure is rethrown so the click listener can show its own error code, after the finally
	 * block has closed the database.
	 */
	private void doBloquearEmployees(List<String> ids) throws Exception{
		DbAdapter dba = null;
		try{
			dba = new DbAdapter(this.getApplicationContext());
			dba.open();
			
			dba.updateEmployeeBloqueado(ids);
			
		}catch(Exception ex){
			throw ex;
		}finally{
			if(dba!=null){ dba.close(); }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu stays empty.
		return true;
	}
}
