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
import android.widget.Toast;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;

/**
 * With AppController.senhaPonto, the employee already identified in AppController.ponto confirms
 * the mark with their own point password (DbAdapter.senhaValida). Then it goes on where the
 * employee screen would have gone without the password: to LocaisActivity when places are tied to
 * employees (except on the CPF screen opened from multi-reading barcode mode, which never goes
 * there), otherwise to the remaining steps of the mark. A "barcode" extra is passed on as
 * EmpregadoCPFActivity passes it.
 */
public class SenhaPontoActivity extends Activity {
	private String barcode = "";
	private Button btnConfirm;
	private EditText edtSenha;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senha_ponto);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if(AppController.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			final WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Bundle bundle = null;

		try {
			bundle = getIntent().getExtras();
			barcode = bundle.getString("barcode");
		}catch(Exception e) {
		}finally {
			if(bundle != null)
				bundle.clear();
		}

		AppController.otherActivity = this;

		createActions();
	}

	/**
	 * Back to the identification of the employee: the CPF screen keeps its barcode flag, otherwise
	 * the screen of modeMarking.
	 */
	@Override
	public void onBackPressed() {
		try {
			finish();

			if(barcode != null && barcode.equals("true")) {
				MyIntent bIntent = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class);
				bIntent.addBundle("barcode", "true");
				bIntent.finalize();

				startActivity(bIntent.getIntent());
				barcode = null;
			}else if (AppController.modeMarking == 0) {
				startActivity(new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
			}else if (AppController.modeMarking == 1) {
				startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
			}else if (AppController.modeMarking == 2) {
				startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
			}
		}catch (Exception e) {
			new ShowError(this).show("Mob038", e, false);
		}
		super.onBackPressed();
	}

	public void createActions() {
		btnConfirm = (Button)findViewById(R.id.btnConfirmSenha);
		edtSenha = (EditText)findViewById(R.id.edtSenhaPonto);

		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DbAdapter mDB = null;

				try {
					String senha = edtSenha.getText().toString();

					if(StringUtils.isEmpty(senha)) {
						Toast.makeText(SenhaPontoActivity.this, "Senha em branco!", Toast.LENGTH_SHORT).show();
					}else {
						mDB = new DbAdapter(getApplicationContext());
						mDB.open();

						if(mDB.senhaValida(AppController.ponto.id_employee, senha)) {
							continuar(mDB.locaisPorFuncionario(), mDB.existsEtapasByLocal(AppController.ponto.id_workplace));
						}else {
							edtSenha.setText("");
							Toast.makeText(SenhaPontoActivity.this, "Senha incorreta!", Toast.LENGTH_SHORT).show();
						}
					}
				}catch (Exception e) {
					new ShowError(SenhaPontoActivity.this).show("Mob037", e, false);
				}finally {
					if(mDB != null)
						mDB.close();
				}
			}
		});
	}

	/**
	 * EmpregadoCPFActivity goes to the places when they are tied to employees and modeMarking is
	 * not 2; EmpregadoBarCodeActivity when they are tied and multiLeitura is off. The CPF screen
	 * only runs with modeMarking 2 when it was opened from multi-reading barcode mode.
	 */
	private void continuar(boolean locaisPorFuncionario, boolean existeEtapasPorLocal) {
		finish();

		if(locaisPorFuncionario && !(AppController.modeMarking == 2 && AppController.multiLeitura)) {
			startActivity(new MyIntent(getApplicationContext(), LocaisActivity.class).getIntent());
		}else if(AppController.useDescanco || AppController.ponto.useDescanco) {
			startActivity(new MyIntent(getApplicationContext(), TipoOperacaoActivity.class).getIntent());
		}else if(AppController.useNumeroAtendimento) {
			startActivity(new MyIntent(getApplicationContext(), AtendimentoActivity.class).getIntent());
		}else if(AppController.useEtapa && existeEtapasPorLocal) {
			MyIntent bIntent = new MyIntent(getApplicationContext(), EtapasActivity.class);
			bIntent.addBundle("barcode", barcode);
			bIntent.finalize();

			startActivity(bIntent.getIntent());
		}else if(AppController.useSubstituto) {
			startActivity(new MyIntent(getApplicationContext(), ListaSubstitutoActivity.class).getIntent());
		}else if(AppController.takePhoto) {
			// API 23 (M) and above use Camera7Activity; older devices use CameraActivity.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				MyIntent bIntent = new MyIntent(getApplicationContext(), Camera7Activity.class);
				bIntent.addBundle("barcode", barcode);
				bIntent.finalize();

				startActivity(bIntent.getIntent());
			}else {
				MyIntent bIntent = new MyIntent(getApplicationContext(), CameraActivity.class);
				bIntent.addBundle("barcode", barcode);
				bIntent.finalize();

				startActivity(bIntent.getIntent());
			}
		}else {
			MyIntent bIntent = new MyIntent(getApplicationContext(), RegistrarPontoActivity.class);
			bIntent.addBundle("barcode", barcode);
			bIntent.finalize();

			startActivity(bIntent.getIntent());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
