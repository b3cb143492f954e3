package br.com.dorvotia.mobponto.ui.marks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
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
import br.com.dorvotia.mobponto.vo.WorkplaceVO;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

/**
 * Chooses the workplace of the mark: from the list of places or, with AppController.qrcodeLocal,
 * from a scanned QR code holding the place's ID_LOCAL. The last place chosen is remembered and
 * highlighted. When places are tied to employees and the employee is already known (the employee
 * screens, SenhaPontoActivity and the back routes open this screen after the employee), only that
 * employee's places are listed and the rest of the marking follows; otherwise the employee screen
 * of modeMarking follows. With the extra "barcode" = "true" (multi-reading "Alterar Local") it
 * returns to EmpregadoBarCodeActivity.
 */
public class LocaisActivity extends Activity {
	private String barcode = "";

	private ListView listaLocais;
	private String[] listItens;
	private List<WorkplaceVO> listaWorkplaces;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locais);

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

		try {
			bundle = getIntent().getExtras();
			barcode = bundle.getString("barcode");
		}catch(Exception e) {
		}finally {
			if(bundle != null)
				bundle.clear();
		}

		if(AppController.qrcodeLocal) {
			// O local vem do QR Code; o leitor abre uma vez por criacao da tela
			if(savedInstanceState == null)
				startScan();
		}else {
			createActions();
		}
	}

	@Override
	public void onBackPressed() {
		voltar();
		super.onBackPressed();
	}

	/**
	 * Only the literal "true" goes back to the barcode screen, which finished itself when it opened
	 * this one.
	 */
	private void voltar() {
		try {
			if(barcode != null && barcode.equals("true")) {
				startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
				barcode = null;
			}

			finish();
		}catch (Exception e) {
			new ShowError(this).show("Mob030", e, false);
		}
	}

	public void createActions() {
		DbAdapter mDB = null;

		try {
			listaLocais = (ListView)findViewById(R.id.listLocais);

			mDB = new DbAdapter(getApplicationContext());
			mDB.open();

			// loadLocais gives every place when the employee is tied to none of them.
			boolean porFuncionario = mDB.locaisPorFuncionario() && AppController.ponto.id_employee > 0;
			listaWorkplaces = mDB.loadLocais(porFuncionario, AppController.ponto.id_employee);
			String ultimoLocal = mDB.loadUltimoLocal();

			listItens = new String[listaWorkplaces.size()];
			int position = -1;

			for (int i = 0; i < listaWorkplaces.size(); i++) {
				listItens[i] = listaWorkplaces.get(i).descricao;

				if(!StringUtils.isEmpty(ultimoLocal) && ultimoLocal.equals(listItens[i])) {
					position = i;
				}
			}

			listaLocais.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listaLocais.setAdapter(new CustomAdapter(this, R.layout.list_locais, listItens, position));

			listaLocais.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					// listItens is built in the order of listaWorkplaces.
					doOption(listaWorkplaces.get(position));
				}
			});
		}catch (Exception e) {
			new ShowError(this).show("Mob027", e, false);
		}finally {
			if(mDB != null)
				mDB.close();
		}
	}

	private void startScan() {
		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		scanIntegrator.setTitle("AVISO");
		scanIntegrator.setMessage("É necessário ter o Barcode Scanner instalado. Deseja instalar agora ?");
		scanIntegrator.setButtonNo("NÃO");
		scanIntegrator.setButtonYes("SIM");

		scanIntegrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			if(resultCode == RESULT_OK) {
				IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

				if(scanningResult != null && !StringUtils.isEmpty(scanningResult.getContents())) {
					WorkplaceVO workplaceVO = getLocal(StringUtils.trimToEmpty(scanningResult.getContents()));

					if(workplaceVO == null) {
						dialog("Aviso", "Local não encontrado!");
					}else {
						doOption(workplaceVO);
					}
				}else {
					dialog("Aviso", "Não foi possível ler o QR Code!");
				}
			}else if(resultCode == RESULT_CANCELED) {
				voltar();
			}
		}catch (Exception e) {
			new ShowError(this).show("Mob029", e, false);
		}
	}

	private WorkplaceVO getLocal(String idLocal) throws Exception {
		DbAdapter mDB = null;

		try {
			mDB = new DbAdapter(getApplicationContext());
			mDB.open();

			return mDB.getLocalByID(idLocal);
		}finally {
			if(mDB != null)
				mDB.close();
		}
	}

	/**
	 * Records the place on AppController.ponto and as the last place, then opens the next screen.
	 */
	private void doOption(WorkplaceVO workplaceVO) {
		DbAdapter mDB = null;

		try {
			if(workplaceVO.id_local > 0) {
				mDB = new DbAdapter(getApplicationContext());
				mDB.open();

				AppController.ponto.id_workplace = workplaceVO.id_local;
				AppController.ponto.name_workplace = workplaceVO.descricao;

				mDB.insertUltimoLocal(workplaceVO.id_local, workplaceVO.descricao);

				// finish only schedules the close, so the next screen is still started below.
				finish();

				if(barcode != null && barcode.equals("true")) {
					startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
				}else if(mDB.locaisPorFuncionario() && AppController.ponto.id_employee > 0) {
					// O funcionario ja foi identificado: segue a marcacao
					continuar(mDB.existsEtapasByLocal(AppController.ponto.id_workplace));
				}else if (AppController.modeMarking == 0) {
					startActivity(new MyIntent(getApplicationContext(), ListaEmpregadoActivity.class).getIntent());
				}else if (AppController.modeMarking == 1) {
					startActivity(new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class).getIntent());
				}else if (AppController.modeMarking == 2) {
					startActivity(new MyIntent(getApplicationContext(), EmpregadoBarCodeActivity.class).getIntent());
				}
			}else {
				dialog("Aviso", "Falha ao selecionar local");
			}
		}catch (Exception e) {
			new ShowError(this).show("Mob028", e, false);
		}finally {
			if(mDB != null)
				mDB.close();
		}
	}

	/**
	 * The steps after the employee, as EmpregadoCPFActivity takes them; the point password was
	 * already asked before this screen. The substitute comes right before the photo or the
	 * registration, where the back routes of the cameras and of RegistrarPontoActivity place it.
	 */
	private void continuar(boolean existeEtapasPorLocal) {
		if(AppController.useDescanco || AppController.ponto.useDescanco) {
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
	 * In QR code mode, OK asks whether to scan again.
	 */
	private void dialog(String titulo, String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(titulo);
		alertDialog.setMessage(msg);

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(AppController.qrcodeLocal)
						dialogTentarNovamente();
				}
		});
		alertDialog.show();
	}

	private void dialogTentarNovamente() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Aviso");
		alert.setMessage("Deseja tentar novamente?");
		alert.setButton(AlertDialog.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startScan();
			}
		});

		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "NÃO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				voltar();
			}
		});

		alert.setOnKeyListener(new Dialog.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});

		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
