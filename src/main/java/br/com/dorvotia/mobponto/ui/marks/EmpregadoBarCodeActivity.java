/*
 * Identifies an employee by scanning a badge barcode through the ZXing IntentIntegrator, looks the
 * badge up in the local database and, when schedule justification is on and the time is not valid,
 * asks for a written reason first. In single-read mode it fills the shared AppController.ponto
 * with the employee and mark count, starts the next screen and finishes. In multi-read mode the
 * activity stays open. It shows an action menu, checks whether each scanned employee may punch,
 * can take a photo through an embedded camera preview, confirms or picks a stage, saves the mark
 * and reopens the scanner for the next badge. State is shared through static AppController fields
 * and the camera fields, which the surface and lifecycle callbacks release and open again.
 */
package br.com.dorvotia.mobponto.ui.marks;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.util.Functions;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.vo.ClockVO;
import br.com.dorvotia.mobponto.vo.EmployeeVO;
import br.com.dorvotia.mobponto.vo.LastMarkEmployeeVO;
import br.com.dorvotia.mobponto.vo.StageVO;
import br.com.dorvotia.mobponto.ws.method.SyncMarksActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements SurfaceHolder.Callback so that the preview surface's create, change and destroy
 * events open, restart and release mCamera.
 */
public class EmpregadoBarCodeActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * Both scan fields are set to null before each scanner restart and in clearAndFinish, so each
	 * scan starts from a new integrator.
	 */
	private IntentIntegrator scanIntegrator;
	private IntentResult scanningResult;
	private ImageView flipCamera;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Opened in surfaceCreated or by the flip button, and set to null whenever it is released,
     * which is why other code checks it for null before use.
     */
    private Camera mCamera; 	   
    AlertDialog alertDialog;
    /**
     * Kept as a field so the stage list's click listener can map the chosen index back to a stage
     * description.
     */
    CharSequence[] itemsEtapa;
    /**
     * True while the embedded preview is shown. onBackPressed reads it to choose between closing
     * the preview and leaving the activity.
     */
    private boolean previewRunning = false;
    private TextView textViewCam;
    /**
     * Id of the open camera. The flip button toggles it between 0 and 1, getBackFacingCameraId
     * sets it, and setCameraDisplayOrientation reads that camera's info.
     */
    private int currentCameraId = 0;
    // True from takePicture until its photo arrives, so a second tap does not capture again.
    private boolean capturing = false;
    /**
     * Holds Configuration.orientation, not degrees. It starts at 0, which is
     * ORIENTATION_UNDEFINED, so until a configuration change arrives capture rotates photos as in
     * portrait.
     */
    private int rotation = 0;
    /**
     * Picks the photo rotation sign in capture. The flip button and getBackFacingCameraId set it.
     */
    boolean isFrontCamera=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empregado_bar_code); 
        // Full-screen mode is chosen by a shared AppController flag rather than by the layout.
        if (AppController.fullscreen) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        	WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        	layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        	getWindow().setAttributes(layoutParams);
        }
        // Keeps the display awake, which matters in multi-read mode where the screen waits for
        // badge after badge.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Publishes this instance through the shared AppController field.
        AppController.otherActivity = this;
        flipCamera = (ImageView) findViewById(R.id.flipCameraScan);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceviewScan);
        textViewCam = (TextView) findViewById(R.id.tvClockCamScan);
        // The camera views start hidden. Only createAndShowCamera makes them visible, on the
        // multi-read photo path.
        textViewCam.setVisibility(View.GONE);
        surfaceView.setVisibility(View.GONE);
        flipCamera.setVisibility(View.GONE);
        
        if (AppController.multiLeitura) {
        	// Verifica se o device tem pelo menos uma camera.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            	// With no camera at all, photo capture is switched off in the shared
            	// configuration, so continuar goes straight to stage confirmation without a photo.
            	AppController.takePhoto = false;
            }
            
            // A non-null bundle means the activity is being recreated, so the menu or scanner is
            // not opened a second time.
            if (savedInstanceState == null) {
            	dialogActionList();
            }
        } else {
            if (savedInstanceState == null) {
            	Toast.makeText(this, "Faça a leitura do código de barras do crachá", Toast.LENGTH_LONG).show();
            	startScan();
            }
        }
    }
    
    /**
     * Builds a new IntentIntegrator with Portuguese prompts shown when the scanner app is missing.
     * The scan result returns through onActivityResult.
     */
    private void startScan(){    	
		scanIntegrator = new IntentIntegrator(this);
		scanIntegrator.setTitle("AVISO");
		scanIntegrator.setMessage("É necessário ter o Barcode Scanner instalado. Deseja instalar agora ?");
		scanIntegrator.setButtonNo("NÂO");
		scanIntegrator.setButtonYes("SIM");
		
		// Asks the scanner for camera id 1 only when the front camera is configured and the device
		// reports one.
		if (AppController.useFrontCamera && existsFrontCamera()){
	        scanIntegrator.addExtra("SCAN_CAMERA_ID", 1);
	    }
		
		scanIntegrator.initiateScan();
	}
    
    @SuppressLint("NewApi")
    private boolean existsFrontCamera(){    
    	boolean rc = false;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    		for(int i=0 ; i < Camera.getNumberOfCameras() ; i++ ){
	    		CameraInfo info = new CameraInfo();
	    		Camera.getCameraInfo(i, info);
	    		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
	    			rc = true;
	    			break;
	    		}
	    	}
    	}
    	return rc;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);  
	   
	  this.rotation = newConfig.orientation;
	  this.setCameraDisplayOrientation(mCamera);
	}
    
    @Override
    public void onBackPressed() {
    	// While the preview is shown, back closes the preview and returns to the scanner instead
    	// of leaving the activity. A failing stopPreview is ignored so the views still hide.
    	if (this.previewRunning) {
    		try {
    			if (mCamera != null) {
    				mCamera.stopPreview();
    			}
    		} catch (Exception e) {
    			
    		}
    		textViewCam.setVisibility(View.GONE);
    		surfaceView.setVisibility(View.GONE);
    		flipCamera.setVisibility(View.GONE);
    		startScan();
    		this.previewRunning = false;    		
    	} else {
    		// clearAndFinish runs before super so the preview is stopped and the scan fields are
    		// cleared before the activity finishes.
    		clearAndFinish();
    		super.onBackPressed();
    	}
    }
        
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	DbAdapter db = null;
    	try {
    		if (resultCode == RESULT_OK) {
    			//get the extras that are returned from the intent
    			String scanContent;
    			scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    			if (scanningResult != null && !StringUtils.isEmpty(scanningResult.getContents()) &&
    					!scanningResult.getContents().equals("null")) {
    				//get content from Intent Result
    				scanContent = scanningResult.getContents();
    				
    				// Funcionário...
    				db = new DbAdapter(this.getApplicationContext());
    				db.open();
    				// db.locaisPorFuncionario() is read in the branches below while the database
    				// is still open, and the resulting boolean is passed on.
    				EmployeeVO empregado = db.getEmployeeByCracha(StringUtils.trimToEmpty(scanContent));
    				if (empregado == null){
    	                dialog("Aviso", "Funcionário não encontrado!");
    	            } else {
    	            	if (AppController.justificar) {
    	            		// Passes the weekday derived from clock.time, clock.inMinutes and the
    	            		// employee's tolerance to db.horarioValido. A false result leads to
    	            		// the justification dialog before continuing.
    	            		ClockVO clock = SharedClock.getTime(this);
    	            		int day = Functions.getDiaSemana(clock.time);    					
    	    				if (db.horarioValido(empregado.id_employee, day, clock.inMinutes, empregado.tolerancia)) {
    	    					continuar(empregado, db.locaisPorFuncionario());    	    					
    	    				} else{
    	    					showJustificativa(empregado, db.locaisPorFuncionario());
    	    				}
    	            	} else {
    	            		continuar(empregado, db.locaisPorFuncionario());
    	            	}
    				}
    			} else {
    				dialog("Aviso", "Não foi possível ler o código de barras!");
    			}
    		} else if (resultCode == RESULT_CANCELED) {
    			if (!AppController.multiLeitura) {
        			db = new DbAdapter(this.getApplicationContext());
        			db.open();
    				boolean existsLocais = db.existsLocais();
    				
    				if (existsLocais){    					
    					// When db.existsLocais() is true and db.locaisPorFuncionario() is false,
    					// the location screen opens before this activity finishes.
    					if (!db.locaisPorFuncionario()){
    						MyIntent it = new MyIntent(getApplicationContext(), LocaisActivity.class);
    		    			startActivity(it.getIntent());
    					}
    				}
    				clearAndFinish();
        		} else{
        			dialogActionList();    			
        		}
    		}   		
    	} catch (Exception e) {
    		// Every failure in lookup or routing is shown with code Mob024. The database is still
    		// closed by finally.
    		new ShowError(this).show("Mob024", e, false);
    	} finally {
    		if (db != null) {
    			db.close();
    		}
    	}
    }
    
    private void showJustificativa(final EmployeeVO empregado, final boolean locaisPorFuncionario) throws Exception {
    	// Shows a text box sized to half the screen height, for example 960 px on a 1920 px
    	// display. An empty answer shows a toast and reopens the dialog. A non-empty answer is
    	// trimmed into ponto.justificativa before continuar.
    	DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int height = displaymetrics.heightPixels;
	    
	    final EditText input = new EditText(this);
	    input.setHint("Justiticativa");
	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	    input.setMaxLines(4);
	    // Layout params, max, min and fixed height all get the same value, so the box keeps that
	    // height whatever is typed.
	    input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height/2));
	    input.setMaxHeight(height/2);
	    input.setMinHeight(height/2);
	    input.setHeight(height/2);
	    
	    new AlertDialog.Builder(this)
	    .setTitle("Justificativa")
	    .setMessage("Por favor, justifique o motivo do seu atraso ou antecipação:")
    	.setView(input)
    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			String value = input.getText().toString();
    			if (StringUtils.isEmpty(value)) {
					Toast.makeText(EmpregadoBarCodeActivity.this, "Por favor, informe o motivo!", Toast.LENGTH_LONG).show();
					try {
						// The builder dialog closes when its button is pressed, so it is rebuilt
						// to ask again. The same employee and location flag carry over.
						showJustificativa(empregado, locaisPorFuncionario);
					} catch (Exception e) {
						
					}
				} else {
					try {
						// Justificativa...
						AppController.ponto.justificativa = value.trim();
						
						continuar(empregado, locaisPorFuncionario);
					} catch (Exception e) {
						new ShowError(EmpregadoBarCodeActivity.this).show("Mob026", e, false);
					}
				}
    		}
    	})
    	.show();    	
    }
    
    /**
     * Copies the employee onto the shared punch, picks the mark count and routes. The branch order
     * matters. Per-employee locations in single-read mode come first, then the rest-period
     * operation screen, then the single-read chain of attendance, substitute, photo and register.
     * Multi-read mode handles the punch inside this activity.
     */
    private void continuar(EmployeeVO empregado, boolean locaisPorFuncionario) throws Exception {
    	AppController.ponto.id_employee = empregado.id_employee;
		AppController.ponto.name_employee = empregado.name;
		
		// useQtde equal to 1 selects the employee's own mark count. For example, a count of 6 sets
		// ponto.useDescanco, which sends the flow to TipoOperacaoActivity. Otherwise the global
		// count is used and ponto.useDescanco is left as it was.
		if (empregado.useQtde == 1 /*true*/) {
			// Qtde de marcacoes por empregado...
			AppController.ponto.qtdeMarcacoes = empregado.qtdeMarcacoes;
			if (empregado.qtdeMarcacoes > 4) {
				AppController.ponto.useDescanco = true;
			}				
		} else {
			// Qtde de marcacoes padrao...
			AppController.ponto.qtdeMarcacoes = AppController.qtdeMarcacoes;
		}
		
		if (locaisPorFuncionario && !AppController.multiLeitura) {
			
			if (AppController.senhaPonto) {
				MyIntent it = new MyIntent(getApplicationContext(), SenhaPontoActivity.class);
				startActivity(it.getIntent());
				finish();
			} else {
				MyIntent it = new MyIntent(getApplicationContext(), LocaisActivity.class);
				startActivity(it.getIntent());
				finish();
			}
		} else if (AppController.useDescanco || AppController.ponto.useDescanco) {            			
			MyIntent it = new MyIntent(getApplicationContext(), TipoOperacaoActivity.class);
			startActivity(it.getIntent());
			clearAndFinish();
		} else {
			if (!AppController.multiLeitura) {
				if (AppController.useNumeroAtendimento) {
	    			MyIntent it = new MyIntent(getApplicationContext(), AtendimentoActivity.class);
	    			startActivity(it.getIntent());
	    		}else{            				
	    			if (AppController.useSubstituto) {
	    				MyIntent it = new MyIntent(getApplicationContext(), ListaSubstitutoActivity.class);
	    				startActivity(it.getIntent());
	    			} else if (AppController.takePhoto) {
	    				// From Android M the photo is taken by Camera7Activity, otherwise by
	    				// CameraActivity.
	    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    					MyIntent it = new MyIntent(getApplicationContext(), Camera7Activity.class);
	            			startActivity(it.getIntent());
	    				} else {
	    					MyIntent it = new MyIntent(getApplicationContext(), CameraActivity.class);
	            			startActivity(it.getIntent());
	    				}
	    			} else {
	    				MyIntent it = new MyIntent(getApplicationContext(), RegistrarPontoActivity.class);
	        			startActivity(it.getIntent());
	    			}        			
	    		}
				clearAndFinish();
			} else {
				// In multi-read mode with photos, eligibility is checked before any capture. From
				// Android M the embedded camera is skipped and stage confirmation follows without
				// a photo. Below M the preview opens and a tap on it continues. Without photos,
				// eligibility is checked later inside doRegistraPonto.
				if (AppController.takePhoto) {
					if (aptoARealizarPonto()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							this.dialogConfirmaEtapa();
		      			} else {
		      				createAndShowCamera();
		      			}
					}
				} else{
					this.dialogConfirmaEtapa();
				}
    		}
		}
    }
    
    @SuppressLint("ShowToast")
	private boolean aptoARealizarPonto() {
    	DbAdapter db = null;
    	int horaAtual = 0; 
    	int diaAtual = 0;
    	int mesAtual = 0;
    	boolean apto = true; 
	    try {
	    	ClockVO clock = SharedClock.getTime(this.getApplicationContext());
	    	horaAtual = clock.inMinutes;
			diaAtual = clock.day;
			mesAtual = clock.month;
			
			db = new DbAdapter(this.getApplicationContext());
    		db.open();
	    					
			LastMarkEmployeeVO lastMark = db.getUltPontoByEmployee(AppController.ponto.id_employee);
			// The daily-limit test uses equality with the configured count.
			if (lastMark.quantityMarkings == AppController.ponto.qtdeMarcacoes && lastMark.day == diaAtual && lastMark.month == mesAtual) {
				apto = false;
				vibrateIfexistsPermission(warning, -1);
				Toast toast = Toast.makeText(this, "Funcionário já realizou as "+AppController.ponto.qtdeMarcacoes+" marcações diárias!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (lastMark.day == diaAtual && lastMark.month == mesAtual && horaAtual < (lastMark.hourMinutes + AppController.tempoEntreMarcacoes)) {
				apto = false;
				vibrateIfexistsPermission(warning, -1);
				Toast toast = Toast.makeText(this, "Ponto realizado a menos de "+AppController.tempoEntreMarcacoes+" minuto(s), aguarde!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} catch (Exception e) {
			apto = false;
			Toast toast = Toast.makeText(this, "Falha ao realizar validação, tente novamente! \n\n "+e.getMessage(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	    if (!apto) {
	    	// Resetting here is why doRegistraPonto skips its own reset when the punch is refused.
	    	AppController.resetPublicVarsBarCode();
	    	if (mCamera != null) {
	    		mCamera.stopPreview();
	    		textViewCam.setVisibility(View.GONE);
	    		surfaceView.setVisibility(View.GONE);
	    		flipCamera.setVisibility(View.GONE);
	    		this.previewRunning = false;
	    	}
	    	scanningResult = null;
	    	scanIntegrator = null;
	    	startScan();
	    }
	    	    
	    return apto;
    }
    
    /**
     * This re-checks eligibility, stamps the clock values onto AppController.ponto and saves it
     * with offline = 0. finally resets the state and reopens the scanner when the punch was saved
     * or failed; a refused punch was already reset there by aptoARealizarPonto. This keeps
     * multi-read mode looping.
     */
    private void doRegistraPonto(){
    	DbAdapter db = null;
    	boolean apto = false;
    	
    	try { 
				apto = aptoARealizarPonto();
				if (apto) {
	    			// The clock is read again rather than reused from the eligibility check, so
	    			// the saved mark carries the time at which it was saved.
	    			ClockVO clock = SharedClock.getTime(this.getApplicationContext());
	    			int diaAtual = clock.day;
	    			int mesAtual = clock.month;
	    			int horaAtual = clock.inMinutes;
	    			// Appends ":00" to clock.time to form dh_mark.
	    			String dh = clock.time + ":00";
	    			// DH 
	    			String infoDH = TimerController.infoDH;
	    			String dh_manual = TimerController.dhManual;
	    			db = new DbAdapter(this.getApplicationContext());
					db.open();
					AppController.ponto.dayMark = diaAtual;
					AppController.ponto.monthMark = mesAtual;
					AppController.ponto.hourMinutes = horaAtual;
					AppController.ponto.dh_mark = dh;
					// DH
					AppController.ponto.infoDH = infoDH;
					AppController.ponto.dh_manual = dh_manual;
					// Marks saved here are flagged online (0) by this code.
					AppController.ponto.offline = 0; // online...
					db.savePonto(AppController.ponto);
					vibrateIfexistsPermission(success, -1);
    				Toast toast = Toast.makeText(this, "Ponto registrado com sucesso!", Toast.LENGTH_LONG);
    				toast.setGravity(Gravity.CENTER, 0, 0);
    				toast.show();
				}
		} catch (Exception e) {
			vibrateIfexistsPermission(error, -1);
			Toast toast = Toast.makeText(this, "Falha ao salvar ponto, tente novamente! \n\n "+e.getMessage(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} finally {
			if (db != null) {
				db.close();
			}
			// apto stays true when savePonto throws, so a failed save also resets and rescans.
			// Only a refused punch skips this block, because aptoARealizarPonto has already reset.
			if (apto) {
				AppController.resetPublicVarsBarCode();
		    	if (mCamera != null) {
		    		mCamera.stopPreview();
		    		textViewCam.setVisibility(View.GONE);
		    		surfaceView.setVisibility(View.GONE);
		    		flipCamera.setVisibility(View.GONE);
		    		this.previewRunning = false;
		    	}
		    	scanningResult = null;
		    	scanIntegrator = null;
		    	startScan();
			}
		}
    }
    
    /**
     * Durations in milliseconds used to build the vibration patterns below.
     */
    int dot = 200;      // Length of a Morse Code "dot" in milliseconds
    int dash = 500;     // Length of a Morse Code "dash" in milliseconds
    int short_gap = 200;    // Length of Gap Between dots/dashes
    int medium_gap = 500;   // Length of Gap Between Letters
    int long_gap = 1000;    // Length of Gap Between Words
    /**
     * Patterns follow Vibrator.vibrate(long[], int): a 0 ms delay, then alternating on and off
     * times. success vibrates 200, pauses 500, vibrates 200, pauses 500. error uses 200 on and 200
     * off twice. warning uses 500 on and 200 off twice.
     */
    long[] success = {0, dot,	 dash, dot,	dash};
	long[] error = {0, dot, short_gap, dot, short_gap};
	long[] warning = {0, dash, short_gap, dash, short_gap};
    /**
     * Vibrates only when VIBRATE is granted. A repeat of -1 plays the pattern once, and a vibrator
     * failure is printed, not thrown.
     */
    private void vibrateIfexistsPermission(long[] timer, int repeat) {
    	if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
    		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    		if (v != null) {
    			try {
    				v.vibrate(timer, repeat);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * Stops the preview but does not release the camera. Release happens in onPause or
     * surfaceDestroyed as the activity goes away.
     */
    private void clearAndFinish(){
    	scanningResult = null;
		scanIntegrator = null;
		if (mCamera != null) {
    		mCamera.stopPreview();
    		this.previewRunning = false;
    	}
		finish();
    }
    
    /**
     * OK leads to the retry question. Back is consumed, so the message must be acknowledged with
     * its button.
     */
    private void dialog(String titulo, String msg) {
    	
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(titulo);
        alert.setMessage(msg);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK" , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	dialogTentarNovamente();
            }
        });
        
        alert.setOnKeyListener(new Dialog.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                // Consuming Back means the dialog can only be closed with its
                // button.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                   return true;
                }
                return false;
            }
        });
        
        alert.show();
    }

    /**
     * SIM restarts the scanner and NÃO finishes the activity. Back is consumed, so one of the two
     * must be chosen.
     */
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
            	clearAndFinish();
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
    
    /**
     * A report read failure puts the exception message in the dialog in place of the report. With
     * send true, OK opens SyncMarksActivity and finishes. Otherwise it returns to the action menu.
     */
    private void dialogRelatorio(final boolean send) {
		DbAdapter db = null;
		String relatorio = "";
		try {
			db = new DbAdapter(this.getApplicationContext());
        	db.open();
			relatorio = db.getRelatorioPontos();
		} catch (Exception e) {
			relatorio = e.getMessage();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Relatório de Marcações");
        alert.setMessage(relatorio);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK" , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	if (!send) {
            		dialogActionList();
            	} else{
            		MyIntent it = new MyIntent(getApplicationContext(), SyncMarksActivity.class);
					startActivity(it.getIntent());
					clearAndFinish();
            	}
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
    
    /**
     * "Enviar Marcações" is offered only when db.existsPontosSEND() is true. The click handler
     * matches on item text, so each label here must equal its string in the comparisons below. Any
     * exception while building the menu finishes the activity.
     */
    private void dialogActionList() {
		final CharSequence[] items; 
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selecione a apção:");
               
		try {
    		DbAdapter db = new DbAdapter(this.getApplicationContext());
    		db.open();
    		if (db.existsPontosSEND()) {
    			items = new CharSequence[] {"Enviar Marcações", "Modo Scanner","Modo CPF/Matrícula", "Alterar Local", "Relatório", "Sair" };
    		} else {
    			items = new CharSequence[] {"Modo Scanner","Modo CPF/Matrícula", "Alterar Local", "Relatório", "Sair" };
    		}
    		db.close();
    		
    		builder.setItems(items, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int item) {
    	    		if (items[item].equals("Enviar Marcações")) {
    	        		// Relatorio...
    	        		dialog.dismiss();
    	        		dialogRelatorio(true);
    	    		} else if (items[item].equals("Modo Scanner")) {
    	            	dialog.dismiss();
    	            	startScan();
    	    		} else if (items[item].equals("Modo CPF/Matrícula")) {
    	    			dialog.dismiss();
    	    			
    	    			// The "barcode" value is added to the MyIntent bundle, and finalize() is
    	    			// called before getIntent() reads the intent.
    	    			MyIntent it = new MyIntent(getApplicationContext(), EmpregadoCPFActivity.class);
    	    			
            			it.addBundle("barcode", "true");
            			it.finalize();
            			
            			startActivity(it.getIntent());
            			clearAndFinish();
    	    		} else if (items[item].equals("Alterar Local")) {
    	        		DbAdapter db = null;
    	        		try {
    	        			// Troca local...
    	        			dialog.dismiss();
    	        			
    	        			db = new DbAdapter(getApplicationContext());
    	        			db.open();
    	        			boolean existsLocais = db.existsLocais();
    	        			// The location screen opens only when locations exist. The activity
    	        			// finishes in every case, including after an exception.
    	        			if (existsLocais){    	    					    	    					
    	        				MyIntent it = new MyIntent(getApplicationContext(), LocaisActivity.class);
    	        				it.addBundle("barcode", "true");
    	        				it.finalize();
    	        				
    	    					startActivity(it.getIntent());
    	    				}
    	        			clearAndFinish();
    	        		} catch (Exception e) {
    	        			clearAndFinish();
    	        		} finally {
    	        			if (db != null) {
    	            			db.close();
    	            		}
    	        		}
    	        	}else if (items[item].equals("Relatório")) {
            			// Relatorio...
            			dialog.dismiss();
            			dialogRelatorio(false);
            		} else if (items[item].equals("Sair")) {
    	    			dialog.dismiss();
    	    			clearAndFinish();
    	    		}
	    	    }
	        
	        });
	        
	        builder.setOnKeyListener(new Dialog.OnKeyListener() {
	            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                   return true;
	                }
	                return false;
	            }
	        });
	        
	        AlertDialog alert = builder.create();
	        alert.show();
        } catch (Exception e) {
			clearAndFinish();
		}
	}
    
    /**
     * Loads the stages of the current workplace and lists their descriptions. A chosen description
     * is resolved back to a StageVO, remembered as the last stage and recorded. With no stages the
     * punch is recorded without one. Load errors are swallowed, leaving no dialog.
     */
    private void dialogEtapaList() {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selecione a etapa:");
               
        DbAdapter db = null;
		try {
    		db = new DbAdapter(this.getApplicationContext());
    		db.open();
    		List<StageVO> listEtapas = db.loadEtapasByLocal(AppController.ponto.id_workplace);
    		db.close();
    		
    		if (listEtapas != null && !listEtapas.isEmpty()) {
	    		itemsEtapa = new CharSequence[listEtapas.size()];
	    		int index = 0;
    			for (StageVO etapa : listEtapas) {
    				itemsEtapa[index] = etapa.descricao;
    				index++;
    			}
    			
	    		builder.setItems(itemsEtapa, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	DbAdapter db1 = null;
		    	    	try{
			    	    	String descEtapa = itemsEtapa[item].toString();
			    	    	db1 = new DbAdapter(getApplicationContext());
		        			db1.open();
		        			// Lookup is by description text, so the stored StageVO is whatever
		        			// findEtapaByLocal returns for that text. A null result is raised as
		        			// an error shown with code Mob615.
		        			StageVO etapaSelecionada = db1.findEtapaByLocal(AppController.ponto.id_workplace, descEtapa);
		        			
		        			if (etapaSelecionada != null) {
		        				AppController.ponto.id_etapa = etapaSelecionada.id;
		        				AppController.ponto.etapaDsc = etapaSelecionada.descricao;
		        				
		        				// Remembering the choice lets the next dialogConfirmaEtapa offer
		        				// it again for the same workplace.
		        				setUltStageSelected(etapaSelecionada);
		        				
		        				doRegistraPonto();
		        			} else {
		        				throw new Exception("Não foi possível carregar a etapa, tente novamente!");
		        			}
		    	    	} catch (Exception e) {
		    				new ShowError(EmpregadoBarCodeActivity.this).show("Mob615", e, false);
		    			} finally {
		    				if (db1 != null) {
		    					db1.close();
		    				}
		    			}
		    	    }
		    	    
		        });
	    		
		        builder.setOnKeyListener(new Dialog.OnKeyListener() {
		            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
		                if (keyCode == KeyEvent.KEYCODE_BACK) {
		                   return true;
		                }
		                return false;
		            }
		        });
		        
		        AlertDialog alert = builder.create();
		        alert.show();
    		} else {
    			// Continua sem etapa...
    			doRegistraPonto();
    		}
        } catch (Exception e) {
			
		}
	}
    
    /**
     * With stages enabled, offers the stage last used at the current workplace. SIM records the
     * punch with it, and NÃO opens the full list. Without a remembered stage the list opens
     * directly. With stages off the punch is saved right away.
     */
    private void dialogConfirmaEtapa() {
    	
    	if (AppController.useEtapa) {
    		// Recupera a última etapa selecionada para o local...
    		final StageVO stage = getUltStageSelected(AppController.ponto.id_workplace);
    		
    		// getUltStageSelected gives a StageVO from preferences defaulting to id 0 when nothing
    		// was stored, or a new StageVO when the stored workplace differs.
    		if (stage.id > 0) {
    			AlertDialog alert = new AlertDialog.Builder(this).create();
    	        alert.setTitle("Confirma Etapa?");
    	        alert.setMessage("Confirma a etapa "+stage.descricao.toUpperCase(Locale.getDefault())+" para este funcionário ?");
    	        alert.setButton(AlertDialog.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	                try {
    	                	AppController.ponto.id_etapa = stage.id;
	        				AppController.ponto.etapaDsc = stage.descricao;
	        				
	        				setUltStageSelected(stage);
	        				
	    	                doRegistraPonto();
    	                } catch (Exception e) {
    	                    
    	                }
    	                dialog.dismiss();
    	            }
    	        });
    	        
    	        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "NÂO", new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	            	dialog.dismiss();
    	            	dialogEtapaList();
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
    		} else {
    			// Por nao ter etapa, apresenta dialog mostrando as etapas...
    			dialogEtapaList();
    		}
    	} else {
    		// Salva o ponto...
    		doRegistraPonto();
    	}
    }
    
    private StageVO getUltStageSelected(long id_workplace) {
    	// Reads one saved slot from the SP_LAST_STAGE preferences. A stage saved for another
    	// workplace is dropped. For example, a stored ID_LOCAL of 3 with a current workplace of 5
    	// returns a new StageVO. Read errors are ignored.
    	StageVO stage = new StageVO();
    	try {
    		SharedPreferences prefs = this.getSharedPreferences("SP_LAST_STAGE", Context.MODE_PRIVATE);
        	stage.descricao = prefs.getString("STAGE_DESC", "");
        	stage.id = prefs.getInt("STAGE_ID", 0);
        	stage.id_local = prefs.getInt("ID_LOCAL", 0);
        	
        	if (stage.id_local != id_workplace) {
        		stage = new StageVO();
        	}
    	} catch (Exception e) {
    		
    	}
    	
    	return stage;
    }
    
    private void setUltStageSelected(StageVO stage) {
    	// Writes a single slot, so choosing a stage at any workplace replaces the previous one.
    	// commit() writes synchronously, so the next read sees the new values.
    	try {
    		SharedPreferences prefs = this.getSharedPreferences("SP_LAST_STAGE", Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = prefs.edit();
        	edit.putString("STAGE_DESC", stage.descricao);
        	edit.putInt("STAGE_ID", stage.id);
        	edit.putInt("ID_LOCAL", stage.id_local);
        	
        	edit.commit();
    	} catch (Exception e) {
    		
    	}
    }
    
    
    
    @SuppressLint("NewApi")
	private void createAndShowCamera() {
    	try {
    	    this.previewRunning = true;
     
    	    flipCamera = (ImageView) findViewById(R.id.flipCameraScan);
     	    surfaceView = (SurfaceView) findViewById(R.id.surfaceviewScan);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
         
    	    textViewCam.setVisibility(View.VISIBLE);
    	    surfaceView.setVisibility(View.VISIBLE);
    	    flipCamera.setVisibility(View.VISIBLE);
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    	    	if (Camera.getNumberOfCameras() <= 1) {
    	    		flipCamera.setVisibility(View.GONE);
    	    	}
    	    } else {
    	    	flipCamera.setVisibility(View.GONE);
    	    }
    	    
    	    // Releases the current camera, toggles between ids 0 and 1, and reopens with the
    	    // preview. isFrontCamera follows the toggle, not the facing the camera reports.
    	    flipCamera.setOnClickListener(new View.OnClickListener() {
    	        public void onClick(View v) {
    	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		    	            	if (mCamera != null){
		    	                mCamera.stopPreview();
		    	                try{
		    	                    mCamera.release();
		    	                }  catch (Exception e) {
		    						
		    					}
		    	                mCamera = null;
		    	            }
		    	            if (currentCameraId ==0) {
		    	                currentCameraId = 1;isFrontCamera=true;
		    	            } else {
		    	                currentCameraId = 0;isFrontCamera=false;
		    	            }
		    	            
		    	            try{
		    	                mCamera = Camera.open(currentCameraId);
		    	                
		    	                setCameraDisplayOrientation(mCamera);
		    	                mCamera.setPreviewDisplay(surfaceHolder);
		    	                mCamera.startPreview();
		    	            }
		    	            catch (Exception e) {
		    	                e.printStackTrace();
		    		}
    	            }
    	        }
    	    });
         
    	    // A tap on the preview is the shutter. capture ignores taps while a picture is
    	    // pending.
    	    surfaceView.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View view) {
    	        	capture();
    	               }
    	    });
    	}
    	catch (Exception e) {
			new ShowError(this).show("Mob605", e, false);
    	}
    	}
    
    @SuppressLint("NewApi")
	private void capture() {
    	if (mCamera == null || capturing) return;
    	capturing = true;
    	playSound();
    	mCamera.takePicture(null, null, null, new PictureCallback() {
    		@Override
    		public void onPictureTaken(byte[] data, Camera camera) {
    			// Cleared first, so a failed decode below still allows another tap.
    			capturing = false;
    			ByteArrayOutputStream boas = null;
    			try {
    				if (data != null){
    					BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 2;
							options.inScaled = false;
							options.inDither=false;
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							
							Bitmap bmp = BitmapFactory.decodeByteArray(data, 0,data.length, options);
							if (isFrontCamera) {
					    		if (rotation == Configuration.ORIENTATION_PORTRAIT||rotation == Configuration.ORIENTATION_UNDEFINED){
					    			bmp = rotateImage(bmp, -90);
					    		}
					    	} else {
					    		if (rotation == Configuration.ORIENTATION_PORTRAIT||rotation == Configuration.ORIENTATION_UNDEFINED){
					    			bmp = rotateImage(bmp, 90);
					    		}
					    	}
					    	
    						bmp = Bitmap.createScaledBitmap(bmp, 100, 100, true);
    						
    						boas = new ByteArrayOutputStream();
    						bmp.compress(Bitmap.CompressFormat.JPEG, 100, boas);
    						
    						// Adiciona a foto...
    						String base64Img = Functions.bitmapToBase64(bmp);
							AppController.ponto.photo = base64Img;
							// #####
							
							dialogConfirmaEtapa();
    				} else {
						// Null picture data gives an error vibration and a toast, and the preview
						// is restarted for another try.
						vibrateIfexistsPermission(error, -1);
    					Toast toast = Toast.makeText(getApplicationContext(), "Não foi possível capturar a foto, tente novamente.", Toast.LENGTH_LONG);
						toast.show();
						// Retorna ao estado normal...
						if (mCamera != null) {
							mCamera.stopPreview();
    		        		mCamera.startPreview();
    		        	}
    				}
    			}catch (Exception e) {
    				new ShowError(EmpregadoBarCodeActivity.this).show("Mob606", e, false);
    			}finally{
    				if (boas != null) {
    					try{
    						boas.close();
    					}catch (Exception e) {
							
						}
    				}
    			}
    		}
    		
    	});
    }
    
    /**
     * Returns a new rotated bitmap and recycles the source, so callers must use only the returned
     * bitmap.
     */
    private Bitmap rotateImage(Bitmap src, int degree) {
		// create new matrix object
		Matrix matrix = new Matrix();
		// setup rotation degree
		matrix.postRotate(degree);
		// return new bitmap rotated using matrix
		Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		src.recycle();
		return bmp;
	}


    
    
  //Surface Capture ################################################
  	@Override
  	@SuppressLint("NewApi")
  	public void surfaceCreated(SurfaceHolder holder) {
  		try {
  	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
  	    		mCamera = Camera.open();
  	    	} else {
  	    		try{
  	    			mCamera = Camera.open(getBackFacingCameraId());
  	    		} catch (Exception e) {
					mCamera = Camera.open();
				}
  	    	}
  	    	
  	    	setCameraDisplayOrientation(mCamera); 
  	    	mCamera.setPreviewDisplay(surfaceHolder);
  	    	mCamera.startPreview();
  	    } catch (Exception exception) {
  	    	new ShowError(this).show("Mob600", exception, false);
  	    }
  	}

  	@Override
  	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  		try {
  	    	int previewHeight = mCamera.getParameters().getPreviewSize().height;
  	    	int previewWidth = mCamera.getParameters().getPreviewSize().width;
  	    	
  	    	if (previewRunning && mCamera != null) {
  	    		mCamera.stopPreview();
  	    	}
  	    	mCamera.startPreview();
  	    } catch (Exception e) {
  	    	new ShowError(this).show("Mob601", e, false);
  	    }
  	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
            if (mCamera != null) {
                mCamera.stopPreview();
                try {
                    mCamera.release();
                } catch (Exception e) {
                	
                }
                mCamera = null;
                previewRunning = false;
            }
        } catch (Exception epe) {
        	
        }
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        
        try {
        	if (mCamera != null) {
        		mCamera.stopPreview();
        		try {
                    mCamera.release();
                } catch (Exception e) {
                	
                }
        		// Cleared so nothing uses the released camera; onResume opens it again.
        		mCamera = null;
        		previewRunning = false;
        	}
        }catch (Exception e) {
        	new ShowError(this).show("Mob603", e, false);
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause that kept the preview's surface, the released camera is opened again.
		if (mCamera == null && surfaceHolder != null && surfaceView.isShown() && surfaceHolder.getSurface().isValid()) {
			surfaceCreated(surfaceHolder);
			// Restored because onPause cleared it, so back closes the reopened preview instead of
			// leaving.
			previewRunning = true;
		}
	}

	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void playSound() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
		} else {
			final MediaPlayer mp = MediaPlayer.create(this, getResources().getIdentifier("camera", "raw", getPackageName()));
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
	
			if (mp.isPlaying()) {
				mp.reset();
			}
	
			try {
				mp.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
    public void setCameraDisplayOrientation(Camera camera) {
    	if (camera != null) {
    		if (surfaceView != null && surfaceView.isShown()) {
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		    		Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		    		// Camera info comes from the camera now open, currentCameraId.
		    		android.hardware.Camera.getCameraInfo(currentCameraId, info);
		    		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		            int rotationScreen = wm.getDefaultDisplay().getRotation();
		
		             int degrees = 0;
		             switch (rotationScreen) {
		                 case Surface.ROTATION_0: degrees = 0; break;
		                 case Surface.ROTATION_90: degrees = 90; break;
		                 case Surface.ROTATION_180: degrees = 180; break;
		                 case Surface.ROTATION_270: degrees = 270; break;
		             }
		
		             int result;
		             if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		                 result = (info.orientation + degrees) % 360;
		                 result = (360 - result) % 360;  // compensate the mirror
		             } else {  // back-facing
		                 result = (info.orientation - degrees + 360) % 360;
		                 
		             }
		             Camera.Parameters parameters = camera.getParameters();
		
		         	parameters.setJpegQuality(100);
		             if (info.orientation==1) {
		                 parameters.setRotation(270);
		             } else{
		            	 parameters.setRotation(0);
		             }
		
		             camera.setParameters(parameters);
		
		             camera.setDisplayOrientation(result);
	             }
    		}
    	}
    }
	@SuppressLint("NewApi")
	private int getBackFacingCameraId() {
	int cameraId = 0;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    int numberOfCameras = Camera.getNumberOfCameras();
	    for (int i = 0; i < numberOfCameras; i++) {
	        CameraInfo info = new CameraInfo();
	        Camera.getCameraInfo(i, info);
	        if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
	            cameraId = i;isFrontCamera=false;
	            currentCameraId = i;
	            break;
	            }isFrontCamera=true;
	            }
	}
	        return cameraId;
	        }
    
  //#################
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
