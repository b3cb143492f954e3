/*
 * Lists the stages of the current workplace (AppController.ponto.id_workplace) and lets the user
 * pick one. On a tap, the stage is stored in the shared mark record and in SharedPreferences, then
 * the substitute list, camera or mark-registration screen is opened according to AppController
 * flags, with the barcode extra forwarded. When multiLeitura is on, the stage last chosen (matched
 * by description) is preselected. Back returns to EmpregadoCPFActivity when the barcode is "true".
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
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
import br.com.dorvotia.mobponto.ui.custom.CustomAdapter;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.StageVO;

import java.util.List;

public class EtapasActivity extends Activity {
	/**
	 * Read from the "barcode" extra and forwarded unchanged. It can be null when the extra is
	 * missing, and the value "true" changes Back.
	 */
	private String barcode = "";
	
	private ListView listaEtapas;
	/**
	 * Filled in the same order as the stage list, so adapter position i is also index i of that
	 * list.
	 */
	private String[] listItens;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_etapa);
	    
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    if(AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
	        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	        getWindow().setAttributes(attrs);
	    }
	    
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        AppController.otherActivity = this;
        
        Bundle bundle = null;
		
		// Same extras pattern as the CPF screen: a missing bundle leaves barcode at "", and a
		// missing key makes it null.
		try {
			bundle = getIntent().getExtras();
			barcode = bundle.getString("barcode");
		}catch(Exception e) {
		}finally {
			if(bundle != null)
				bundle.clear();
		}

		createActions();
	}

	@Override
	public void onBackPressed() {
		try {
			// Reopens the CPF screen with "true" so that it keeps its barcode mode and its own
			// Back leads to the barcode screen.
			if(barcode != null && barcode.equals("true")) {
				MyIntent bIntent = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class);
				bIntent.addBundle("barcode", "true");
				bIntent.finalize();
				
				Intent intent = bIntent.getIntent();
				startActivity(intent);
				barcode = null;
			}

			finish();
		}catch (Exception e) {
			new ShowError(this).show("Mob025", e, false);
		}
		super.onBackPressed();
	}
	
	public void createActions() {
		try {
			listaEtapas = (ListView)findViewById(R.id.listEtapas);
			
			DbAdapter mDB  = new DbAdapter(getApplicationContext());
			mDB.open();
			final List<StageVO> stageList = mDB.loadEtapasByLocal(AppController.ponto.id_workplace);
			// The last choice is read from SharedPreferences, not the database, so it does not
			// depend on the connection opened above.
			String ultimaSel = getUltStageSelected();
			mDB.close();
			
			listItens = new String[stageList.size()];
			StageVO stage;
			// -1 is passed to CustomAdapter as the position when multiLeitura is off or no saved
			// description matches.
			int position = -1;
			int ultPos = -1;
			
			for (int i = 0; i < stageList.size(); i++) {
				stage = stageList.get(i);
				// Stages are matched by description, so with duplicates the last one wins. For
				// example, stages "A", "B", "A" with "A" saved give ultPos 2.
				if(!StringUtils.isEmpty(ultimaSel) && ultimaSel.equals(stage.descricao)) {
					ultPos = i;
				}
				listItens[i] = stage.descricao;
			}

			if(AppController.multiLeitura) {
				position = ultPos;
			}
			
			listaEtapas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listaEtapas.setAdapter(new CustomAdapter(this, R.layout.list_locais, listItens, position));
			
			listaEtapas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			    	try {
			    		// The tap position indexes stageList directly because listItens was built
			    		// in the same order.
			    		StageVO stageVO = stageList.get(position);
			    		doOption(stageVO);
			    	}catch (Exception e) {
						new ShowError(EtapasActivity.this).show("Mob932", e, false);
			    	}
			    }
			});
		}catch (Exception e) {
			new ShowError(this).show("Mob031", e, false);
		}
	}

	/**
	 * Returns "" when nothing is saved or when reading the preferences throws.
	 */
	private String getUltStageSelected() {
		String result = "";
		SharedPreferences settings;
		
        try{
        	settings = getSharedPreferences("SP_LAST_STAGE", MODE_PRIVATE);
        	
        	result = settings.getString("STAGE_DESC", "");
        }catch (Exception e) {
        	
        }
        
        return result;
	}
	
	/**
	 * Saves the description, id and workplace id with a synchronous commit. Failures are ignored,
	 * and only the description is read back on this screen.
	 */
	private void setUltStageSelected(StageVO stageVO) {
        try{
            SharedPreferences settings = getSharedPreferences("SP_LAST_STAGE", MODE_PRIVATE);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString("STAGE_DESC", stageVO.descricao);
        	editor.putInt("STAGE_ID", stageVO.id);
        	editor.putInt("ID_LOCAL", stageVO.id_local);        	
            editor.commit();
        }catch (Exception e) {
        	
		}
	}
	
	private void doOption(StageVO stageVO) {
		try{
			// Stages with an id of 0 or less only show a warning. Nothing is stored and no screen
			// is opened.
			if(stageVO.id > 0){
				Intent intent;
				
				AppController.ponto.id_etapa = stageVO.id;
				AppController.ponto.etapaDsc = stageVO.descricao;
				setUltStageSelected(stageVO);
				
    			// finish only marks this activity to close, so the startActivity call below still
    			// runs.
    			finish();
    			
    			if(AppController.useSubstituto){
    				MyIntent bIntent = new MyIntent(getApplicationContext(), ListaSubstitutoActivity.class);
    				bIntent.addBundle("barcode", barcode);
    				bIntent.finalize();
    				
    				intent = bIntent.getIntent();
    			}else if(AppController.takePhoto){
    				
        	    		// API level 23 (M) and above use Camera7Activity, and older devices use
        	    		// CameraActivity. Both receive the barcode.
        	    		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        	    			MyIntent bIntent = new MyIntent(getApplicationContext(), Camera7Activity.class);
	    					bIntent.addBundle("barcode", barcode);
	    					bIntent.finalize();

	    					intent = bIntent.getIntent();
        	    		}else{
        	    			MyIntent bIntent = new MyIntent(getApplicationContext(), CameraActivity.class);
	    					bIntent.addBundle("barcode", barcode);
	    					bIntent.finalize();
	    					
	    					intent = bIntent.getIntent();
        	    		}
        	    	}else{
        	    		MyIntent bIntent = new MyIntent(getApplicationContext(), RegistrarPontoActivity.class);
    					bIntent.addBundle("barcode", barcode);
    					bIntent.finalize();
    					
    					intent = bIntent.getIntent();
        	    	}

            	startActivity(intent);
    		}else {
    			dialog("Aviso", "Falha ao selecionar etapa");
    		}
		}catch (Exception e) {
			new ShowError(this).show("Mob032", e, false);
		}
	}

	/**
	 * Shows a one-button notice. OK only dismisses it, and the user stays on the list.
	 */
	private void dialog(String titulo, String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(titulo);
        alertDialog.setMessage(msg);
         
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
	        new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
	           }
        });
        alertDialog.show();
	}
	
	/**
	 * Returns true without inflating any items, so the options menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
}
