/*
 * Asks for an employee's CPF, or a CPF or matrícula when the launching intent carried a barcode
 * extra, and turns the typed text into an employee id for VerPontosActivity. onCreate sets up the
 * window, reads the optional barcode, adjusts the prompt and wires the confirm button. On each
 * click the text is looked up through a freshly opened DbAdapter. A missing or blocked employee
 * clears the field and shows a warning dialog; a match starts VerPontosActivity with the id and
 * barcode and finishes this screen. The barcode field is read both by the prompt setup and by
 * every click.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.EmployeeVO;

import java.util.List;

public class VEmpregadoCPFActivity extends Activity {
	private Button btnConfirm;
	private EditText edtCPF;
	private String barcode = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vempregado_cpf);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Fullscreen is a global switch held in AppController; the keep-screen-on flag below is
		// added either way.
		if(AppController.fullscreen){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Bundle bundle = null;
		// getExtras() returns null when the intent has no extras, so getString throws and barcode
		// keeps its initial empty string.
		try{
			bundle = this.getIntent().getExtras();
			barcode = bundle.getString("barcode");
		}catch(Exception e){
			// the barcode extra is optional
		}finally{
			if(bundle != null)
				bundle.clear();
		}
		// A non-empty barcode widens the accepted input, so the label and hint ask for CPF or
		// matrícula; the warning texts in the click handler use the same test.
		if(!StringUtils.isEmpty(barcode)){
			((TextView)this.findViewById(R.id.textView11)).setText("Informe o CPF ou MATRÌCULA para ver os pontos do funcionário:");
			((EditText)this.findViewById(R.id.edtCPFV)).setHint("CPF ou Matrícula");
		}
		// Stores this screen in the shared static AppController.otherActivity, replacing any
		// screen stored there before.
		AppController.otherActivity = this;
		createActions();
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	public void createActions(){
		btnConfirm = (Button)this.findViewById(R.id.btnConfirmCPFV);
		edtCPF = (EditText)this.findViewById(R.id.edtCPFV);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DbAdapter db = null;
				try{
					String textEdt = edtCPF.getText().toString();
					if(StringUtils.isEmpty(textEdt)){
						if(!StringUtils.isEmpty(barcode))
							dialog("Aviso", "Informe o CPF ou a MATRÍCULA!");
						else
							dialog("Aviso", "Informe o seu CPF!");
					}else{
						db = new DbAdapter(getApplicationContext());
						db.open();
						EmployeeVO employeeByCPF = db.getEmployeeByCPF(textEdt);
						List<String> listBloqueados = db.loadEmpregadosBloqueados();
						// Blocked ids come back as strings, so the numeric id is converted before
						// the contains check; for example, id 42 is matched against the entry
						// "42". A null lookup and a blocked match get the same warning.
						if(employeeByCPF == null || listBloqueados.contains(String.valueOf(employeeByCPF.id_employee))){
							edtCPF.setText("");
							if(!StringUtils.isEmpty(barcode))
								dialog("Aviso", "Matrícula ou CPF não encontrado!");
							else
								dialog("Aviso", "CPF não encontrado!");
						}else{
							// The barcode goes along so VerPontosActivity can hand it back when it
							// reopens this prompt on back.
							MyIntent intent = new MyIntent(getApplicationContext(), VerPontosActivity.class);
							intent.addBundle("barcode", barcode);
							intent.addBundle("id_employee", employeeByCPF.id_employee);
							intent.finalize();
							startActivity(intent.getIntent());
							// Finishing removes the prompt from the stack; VerPontosActivity
							// starts a new one on back instead of returning to this one.
							finish();
						}
					}
				}catch (Exception e) {
					new ShowError(VEmpregadoCPFActivity.this).show("Mob018", e, false);
				}finally{
					// Runs on the success, not-found and exception paths alike, so the adapter
					// opened for this click is always closed.
					if(db != null)db.close();
				}
			}
		});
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
