/*
 * Shows up to four recorded marks for one employee. onCreate reads id_employee and an optional
 * barcode from the extras. renderScreen then opens a DbAdapter, fetches the employee's last-marks
 * record and copies each non-empty value into its TextView. On back, the screen starts the
 * activity used to choose the employee, picked by AppController.modeMarking.
 */
package br.com.dorvotia.mobponto.ui.see;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.LastMarkEmployeeVO;

public class VerPontosActivity extends Activity {
	private TextView txtPonto1,txtPonto2,txtPonto3,txtPonto4;
	private String barcode = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ver_pontos);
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
		Bundle bundle = this.getIntent().getExtras();
		// Both choosing screens put the id as an int; it is widened to long here for
		// getUltPontoByEmployee.
		long id_employee = bundle.getInt("id_employee");
		try{
			// getString returns null for a missing key, which is the case when the list screen
			// launched this one.
			barcode = bundle.getString("barcode");
		}catch(Exception e){
			// the barcode extra is optional
		}finally {
			if(bundle != null){
				bundle.clear();
			}
		}
		
		this.renderScreen(id_employee);
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
		// A modeMarking of 0 returns to the full employee list. Any other value returns to the CPF
		// prompt and passes the barcode back, so the prompt again asks for CPF or matrícula.
		if(AppController.modeMarking == 0){
			MyIntent intent = new MyIntent(this.getApplicationContext(), VEmpregadoListaActivity.class);
			startActivity(intent.getIntent());
		}else{
			MyIntent intent = new MyIntent(this.getApplicationContext(), VEmpregadoCPFActivity.class);
			if(!StringUtils.isEmpty(barcode)){
				intent.addBundle("barcode", barcode);
				intent.finalize();
			}
			startActivity(intent.getIntent());
		}
	}
	
	private void renderScreen(long id_employee){
		DbAdapter db = null;
		try{
			txtPonto1 = (TextView)this.findViewById(R.id.txtPonto1);
			txtPonto2 = (TextView)this.findViewById(R.id.txtPonto2);
			txtPonto3 = (TextView)this.findViewById(R.id.txtPonto3);
			txtPonto4 = (TextView)this.findViewById(R.id.txtPonto4);
			
			db = new DbAdapter(this.getApplicationContext());
			db.open();
			LastMarkEmployeeVO lastEmployee = db.getUltPontoByEmployee(id_employee);
			// Each slot is set only when its value is non-empty, so a missing mark keeps whatever
			// text the layout gives that view.
			if(!StringUtils.isEmpty(lastEmployee.ponto1))
				txtPonto1.setText(lastEmployee.ponto1);
			if(!StringUtils.isEmpty(lastEmployee.ponto2))
				txtPonto2.setText(lastEmployee.ponto2);
			if(!StringUtils.isEmpty(lastEmployee.ponto3))
				txtPonto3.setText(lastEmployee.ponto3);
			if(!StringUtils.isEmpty(lastEmployee.ponto4))
				txtPonto4.setText(lastEmployee.ponto4);
			
			
		}catch (Exception e) {
			// The finally block closes the adapter even when the lookup or a setText call throws.
			new ShowError(this).show("Mob020", e, false);
		}finally{
			if(db != null)db.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
