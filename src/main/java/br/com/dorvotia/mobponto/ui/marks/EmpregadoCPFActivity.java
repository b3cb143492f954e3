/*
 * Android screen where an employee types a CPF or registration number before a time mark is
 * recorded. On confirm, the number is looked up in the local database and rejected if it is not
 * found or is on the blocked list. When AppController.justificar is set and the schedule check
 * fails for the current time, a justification dialog is shown first. continuar then copies
 * employee data into the shared AppController.ponto record and starts the next screen chosen from
 * AppController flags, forwarding the barcode extra. A barcode value of "true" also makes Back
 * open EmpregadoBarCodeActivity.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.Functions;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ClockVO;
import br.com.dorvotia.mobponto.vo.EmployeeVO;

import java.util.List;

public class EmpregadoCPFActivity extends Activity {
	/**
	 * Read from the "barcode" extra in onCreate and forwarded to later screens. Any non-empty
	 * value widens the prompt to accept a CPF or a registration number. The exact value "true"
	 * changes what Back does.
	 */
	private String barcode = "";
	private Button btnConfirm;
	private EditText edtCPF;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_empregado_cpf);
	    
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    // The fullscreen layout flags are added only when the shared AppController.fullscreen
	    // setting is on. The keep-screen-on flag below is added in every case.
	    if(AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
	        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	        getWindow().setAttributes(attrs);
	    }
	    
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Bundle bundle = null;
		
		// With no extras, getExtras returns null and getString throws, so the empty catch leaves
		// barcode at "". When extras exist but lack the key, getString returns null, which is why
		// later checks guard against null.
		try {
			bundle = getIntent().getExtras();
			barcode = bundle.getString("barcode");
		}catch(Exception e) {
		}finally {
			if(bundle != null)
				bundle.clear();
		}

		// Any non-empty barcode swaps the label and hint so that a registration number is also
		// accepted, not just a CPF.
		if(!StringUtils.isEmpty(barcode)) {
			((TextView)findViewById(R.id.textView1)).setText("Informe o CPF ou MATRÍCULA para registrar o ponto");
			((EditText)findViewById(R.id.edtCPF)).setHint("CPF ou Matrícula");
		}
		
        AppController.otherActivity = this;
		
		createActions();
	}

	@Override
	public void onBackPressed() {
		try {
			// The null check is needed because barcode can be null after onCreate or after an
			// earlier Back press set it to null.
			if(barcode != null && barcode.equals("true")) {
				Intent intent = new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent();
				startActivity(intent);
				barcode = null;
			}

			finish();
		}catch (Exception e) {
			new ShowError(this).show("Mob025", e, false);
		}
		// Runs after finish, including when the try block failed and the error was shown.
		super.onBackPressed();
	}
	
	public void createActions() {
		btnConfirm = (Button)findViewById(R.id.btnConfirmCPF);
		edtCPF = (EditText)findViewById(R.id.edtCPF);
				
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DbAdapter mDB = null;
				
				try {
					String cpf = edtCPF.getText().toString();
					EmployeeVO employeeVO;
					
					// Both branches show the same warning, so an empty field gets one message
					// whatever the barcode mode is.
					if(StringUtils.isEmpty(cpf)) {
						if(!StringUtils.isEmpty(barcode)) {
							dialog("Aviso", "Informe o CPF ou a MATRÍCULA!");
						}else {
							dialog("Aviso", "Informe o CPF ou a MATRÍCULA!");
						}
					}else {
						// The database is opened for each click and closed in finally. It is
						// closed on the not-found path, on success and after an exception.
						mDB = new DbAdapter(getApplicationContext());
						mDB.open();
						
						employeeVO = mDB.getEmployeeByCPF(cpf);
						
			            List<String> lstId = mDB.loadEmpregadosBloqueados();
			            
			            // The blocked list holds ids as strings, so the numeric id is converted
			            // first. For example, id_employee 15 is blocked if the list contains "15".
			            // A null employee short-circuits before the id is read.
			            if( employeeVO == null ||  (lstId.contains(String.valueOf(employeeVO.id_employee))) ) {
			            	edtCPF.setText("");
			    			if(!StringUtils.isEmpty(barcode)) {
			    				dialog("Aviso", "Matrícula ou CPF não encontrado!");
			    			}else {
			    				dialog("Aviso", "CPF não encontrado!");
			    			}
			            	
			    		}else {

							// The current time comes from SharedClock, and its weekday is passed
							// to horarioValido together with the employee id, clockVO.inMinutes
							// and the employee's tolerance. A true result goes straight on, and a
							// false one asks for a justification first.
							if(AppController.justificar) {
								ClockVO clockVO = SharedClock.getTime(EmpregadoCPFActivity.this);
								int dia = Functions.getDiaSemana(clockVO.time);
								
								if(mDB.horarioValido(employeeVO.id_employee, dia, clockVO.inMinutes, employeeVO.tolerancia)) {
									// Both booleans are computed here while the database is still
									// open. The justification dialog callback receives them as
									// values, so it never touches the database that finally has
									// already closed.
									continuar(employeeVO, mDB.locaisPorFuncionario(), mDB.existsEtapasByLocal(AppController.ponto.id_workplace));
								}else {
									showJustificativa(employeeVO, mDB.locaisPorFuncionario(), mDB.existsEtapasByLocal(AppController.ponto.id_workplace));
								}
							}else {
								continuar(employeeVO, mDB.locaisPorFuncionario(), mDB.existsEtapasByLocal(AppController.ponto.id_workplace));
							}
			    		}
					}
				}catch (Exception e) {
					new ShowError(EmpregadoCPFActivity.this).show("Mob026", e, false);
				}finally {
					if(mDB != null)
						mDB.close();
				}
			}
		});
	}
	
	/**
	 * Shows a dialog with a text box half the screen height. An empty answer shows a toast and
	 * opens a new dialog with the same arguments, repeating until text is given. A non-empty
	 * answer is trimmed, stored in ponto.justificativa, and passed on to continuar.
	 */
	private void showJustificativa(final EmployeeVO employee, final boolean locaisPorFuncionario, final boolean existeEtapasPorLocal) throws Exception {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;

		final EditText input = new EditText(this); 
		input.setHint("Justiticativa");
	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	    input.setMaxLines(4);
	    // The box height is half the display height in pixels. For example, a 1920-pixel-tall
	    // display gives 960, which is used as the fixed, minimum and maximum height.
	    height = height / 2;
	    input.setLayoutParams(new ViewGroup.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,
	            height));
	    input.setMaxHeight(height);
	    input.setMinHeight(height);
	    input.setHeight(height);

	    new AlertDialog.Builder(EmpregadoCPFActivity.this)
	    .setTitle("Justificativa")
	    .setMessage("Por favor, justifique o motivo do seu atraso ou antecipação:")
	    .setView(input)
	    .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) {
	            String justificativa = input.getText().toString();

				if(StringUtils.isEmpty(justificativa)) {
					Toast.makeText(EmpregadoCPFActivity.this, "Por favor, informe o motivo!", Toast.LENGTH_LONG).show();
					// Exceptions from reopening the dialog are swallowed, so the user just sees no
					// new dialog.
					try{showJustificativa(employee, locaisPorFuncionario, existeEtapasPorLocal);}catch (Exception e) {
					}
				}else {
					try{
						AppController.ponto.justificativa = justificativa.trim();
						continuar(employee, locaisPorFuncionario, existeEtapasPorLocal);
					}catch (Exception e) {
						new ShowError(EmpregadoCPFActivity.this).show("Mob026", e, false);
					}
				}
	        }
	    }).show();    
	}
	
	/**
	 * Fills the shared mark record with the employee, then picks exactly one next screen from the
	 * AppController flags and closes this one.
	 */
	private void continuar(EmployeeVO employeeVO, boolean locaisPorFuncionario, boolean existeEtapasPorLocal) throws Exception {
		// Salva o ponto do operador
		AppController.ponto.id_employee = employeeVO.id_employee;
		AppController.ponto.name_employee = employeeVO.name;
		
		// When useQtde is 1, the employee's own mark count replaces the global
		// AppController.qtdeMarcacoes. A count above 4 also turns on ponto.useDescanco. For
		// example, 6 marks sets it, which later routes to TipoOperacaoActivity.
		if(employeeVO.useQtde == 1) {
			AppController.ponto.qtdeMarcacoes = employeeVO.qtdeMarcacoes;
			
			if(employeeVO.qtdeMarcacoes > 4)
				AppController.ponto.useDescanco = true;
		}else {
			AppController.ponto.qtdeMarcacoes = AppController.qtdeMarcacoes;
		}

		// Verifica se deve abrir tela de Locais por funcionário
		
		if(locaisPorFuncionario && AppController.modeMarking != 2) {
			if(AppController.senhaPonto) {
				Intent openSenhaPonto = new MyIntent(getApplicationContext(), SenhaPontoActivity.class).getIntent();
				startActivity(openSenhaPonto);
				
				finish();
			}else {
				Intent openLocais = new MyIntent(getApplicationContext(), LocaisActivity.class).getIntent();
				startActivity(openLocais);
				
				finish();
			}
		}else {
			// Verifica as configurações para saber se deve abrir a tela de serviço ou descanço ou
			// abrir direto a tela de câmera
			
			if(AppController.senhaPonto) {
				Intent openSenhaPonto = new MyIntent(getApplicationContext(), SenhaPontoActivity.class).getIntent();
				startActivity(openSenhaPonto);
				
				finish();
			}else {
				// Either the global rest setting or the per-employee flag set above is enough to
				// open the operation-type screen.
				if(AppController.useDescanco || AppController.ponto.useDescanco) {
					Intent openServicoDesconco = new MyIntent(getApplicationContext(), TipoOperacaoActivity.class).getIntent();
					startActivity(openServicoDesconco);
					
					finish();
				}else {
					// Verifica se se deve abrir a tela de número de atendimento
					
					if(AppController.useNumeroAtendimento) {
						Intent openAtendimento = new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent();
						startActivity(openAtendimento);
					}else {
						if(AppController.senhaPonto) {
							MyIntent bIntent = new MyIntent(getApplicationContext(), SenhaPontoActivity.class);
							bIntent.addBundle("barcode", barcode);
							bIntent.finalize();
							
							Intent openSenhaPonto = bIntent.getIntent();
							startActivity(openSenhaPonto);
						}else {
							if(AppController.useEtapa && existeEtapasPorLocal) {
								MyIntent bIntent = new MyIntent(getApplicationContext(), EtapasActivity.class);
								bIntent.addBundle("barcode", barcode);
								bIntent.finalize();
								
								Intent openEtapas = bIntent.getIntent();
								startActivity(openEtapas);
							}else {
								if(AppController.useSubstituto) {
									MyIntent bIntent = new MyIntent(getApplicationContext(), ListaSubstitutoActivity.class);
									bIntent.addBundle("barcode", barcode);
									bIntent.finalize();
									
									Intent openSubstituto = bIntent.getIntent();
									startActivity(openSubstituto);
								}else if(AppController.takePhoto){
				  	    			// API level 23 (M) and above use Camera7Activity, and older
				  	    			// devices use CameraActivity. Both receive the barcode.
				  	    			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				  	    				MyIntent bIntent = new MyIntent(getApplicationContext(), Camera7Activity.class);
				  	    				bIntent.addBundle("barcode", barcode);
				  	    				bIntent.finalize();
				  	    				
				  	    				Intent openCamera = bIntent.getIntent();
				  	    	            startActivity(openCamera);
				  	    			}else{
				  	    				MyIntent bIntent = new MyIntent(getApplicationContext(), CameraActivity.class);
				  	    				bIntent.addBundle("barcode", barcode);
				  	    				bIntent.finalize();
				  	    				
				  	    				Intent openCamera = bIntent.getIntent();
				  	    	            startActivity(openCamera);
				  	    			}
				  	    		}else{
				  	    			MyIntent bIntent = new MyIntent(getApplicationContext(), RegistrarPontoActivity.class);
		  	    					bIntent.addBundle("barcode", barcode);
		  	    					bIntent.finalize();
		  	    					
		  	    					Intent openRegistrarPonto = bIntent.getIntent();
		  	    		            startActivity(openRegistrarPonto);
				  	    		}
							}
						}
					}
					
					// A single finish covers every branch of the nested chain above, so the screen
					// closes whichever activity was started.
					finish();
				}
			}
		}
	}

	/**
	 * Shows a one-button notice. OK only dismisses it, and nothing in the flow waits on it.
	 */
	private void dialog(String titulo, String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(EmpregadoCPFActivity.this).create();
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
