/*
 * Entry screen that resets the app's runtime state each time it is created and then routes the
 * user onward. onCreate stops the shared clock and MyService, clears AppController's static fields
 * and reloads configuration through DbAdapter. Only then does it read the AppController flags that
 * shape the window and layout. The OK button picks the next activity from AppController flags:
 * AvisoActivity before code validation, ParceriaActivity when useLogoMarca is set,
 * SyncDataHoraActivity for network time, or MenuActivity after starting MyService with the device
 * clock.
 */
package br.com.dorvotia.mobponto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dorvotia.mobponto.controller.AlertConnection;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.Installation;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.ui.conf.InformaDataActivity;
import br.com.dorvotia.mobponto.ui.conf.ValidateCodeActivity;
import br.com.dorvotia.mobponto.util.DateUtil;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.util.StringUtils;
import br.com.dorvotia.mobponto.ws.method.SyncDataHoraActivity;

public class Main extends Activity implements android.view.View.OnClickListener {

	private Button btnOK;	
	private TextView lblVersao; 
	private ImageView logoDorvoTiaS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //Get Extra Bundle
        Bundle extras = getIntent().getExtras();
        
		// Declared outside the try so the finally block can close it on whichever path the setup
		// takes.
		DbAdapter dbAdapter = null;		
        try{
	        if (extras != null) {
		        //Extract the data…
		        boolean isExit = extras.getBoolean("EXIT_APP");
		        if(isExit){
		        	finish();
		        }	
	        }
	        // destroi o SharedClock; uma falha aqui e ignorada
	        try {
				SharedClock.destroyClock(Main.this);	        	
			} catch (Exception e) {
				
			}
        	// Stopping MyService and resetting the statics before loadConfigs means each creation
        	// starts from freshly loaded settings.
        	stopService(new Intent(this, MyService.class));
        	
	        AppController.resetAllStaticVars();
	        
        	// versionName of this package; it is shown in lblVersao further down.
        	AppController.APP_VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        	
        	AppController.UID = Installation.id(getApplicationContext());        	
        	
    		dbAdapter = new DbAdapter(getApplicationContext());
    		dbAdapter.open();
    		// The fullscreen, isRevenda and isFirstAccess checks below run after this call and the
    		// reset above, so they read the values as they stand after loading.
    		dbAdapter.loadConfigs();
    		AppController.isConfigInicial = true;    		
    		
            // fullscreen or not
            if (AppController.fullscreen) {
            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        		getWindow().setAttributes(attrs);
        	}
            // deixa sempre the screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            createActions();
            
            lblVersao = (TextView) findViewById(R.id.lblVersao);
            lblVersao.setText("Versão: "+AppController.APP_VERSION);
            
            // When isRevenda is set the logo is hidden; INVISIBLE keeps its space in the layout,
            // unlike GONE.
            if(AppController.isRevenda){            	 
            	this.logoDorvoTiaS = (ImageView) findViewById(R.id.logoDorvoTia);
            	this.logoDorvoTiaS.setVisibility(View.INVISIBLE);            	
            }
        	
            // The stored user and mobile code are checked only when this is not the first access;
            // a failure there is rethrown and lands in the Mob001 handler below.
            if(!AppController.isFirstAccess)
            	checkInitialization();        	
        	
        } catch (PackageManager.NameNotFoundException nnf) {
        	// Fallback version string used when the package info lookup fails.
        	AppController.APP_VERSION = "1.7.1";
        } catch (Exception e) {
        	new ShowError(Main.this).show("Mob001",e,true);	
        } finally {
        	// Closes the adapter on every path, including the NameNotFoundException and Mob001
        	// cases.
        	if (dbAdapter != null)
        		dbAdapter.close();            
        }
        
        
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {	    
	        case R.id.menu_test:
	    		DbAdapter dbAdapter = null;		
	            try{
	        		dbAdapter = new DbAdapter(getApplicationContext());
	        		dbAdapter.open();
	            	// Resets the app's stored data through DbAdapter, then reloads configs from
	            	// the reset database before confirming to the user.
	            	dbAdapter.resetApp();
	            	dbAdapter.loadConfigs();
	            	dialog("Aviso",
					"Aplicativo restaurado com sucesso!");
	            	return true;
	            } catch (Exception e) {
	            	// On failure the error is shown with Mob002. This branch has no return there,
	            	// so control falls through to the default case and returns the superclass
	            	// result.
	            	new ShowError(Main.this).show("Mob002",e,true); 
	            } finally {
	            	if (dbAdapter != null)
	            		dbAdapter.close();            
	            }
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	

	/**
	 * Single-button dialog; OK only dismisses it.
	 */
	private void dialog(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(Main.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}	
	
	@Override
	public void onBackPressed() {
		encerraApp();
	}	
	
	/**
	 * Exit confirmation: SIM stops MyService, clears the static state, shows a toast and finishes,
	 * while NÃO just dismisses the dialog.
	 */
	private void encerraApp() {
		AlertDialog alertDialog = new AlertDialog.Builder(Main.this).create();
		alertDialog.setTitle("Fechar Aplicativo");
		alertDialog.setMessage("Sair do aplicativo ?");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"SIM",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						
					stopService(new Intent(Main.this, MyService.class));
					AppController.resetAllStaticVars();
					Toast.makeText(Main.this, "MobPonto encerrado",Toast.LENGTH_SHORT).show();
					finish();
				}
			});	
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"NÃO",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});	
		// Consuming the back key keeps the dialog open, so only the two buttons can close it.
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {					
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {		                       		
						return true;
					} else
						return false;
			}
		});
		alertDialog.show();
	}
	
	public void createActions() {
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			
			// Without a validated code the user must be online to reach AvisoActivity; offline,
			// AlertConnection shows its settings alert and this screen stays.
			if(!AppController.validatedCode){
				AlertConnection alertConnection = new AlertConnection(Main.this,null);
				if(alertConnection.isConnected()){
					startActivity(new MyIntent(getApplicationContext(), AvisoActivity.class).getIntent());								
					finish();	
				}else{
					alertConnection.showSettingsAlert();
				}
			}else{
				if(AppController.useLogoMarca){
					startActivity(new MyIntent(getApplicationContext(), ParceriaActivity.class).getIntent());								
					finish();									
				}else{
					// Network time sync also needs a connection; here an InformaDataActivity is
					// passed to AlertConnection.
					if(AppController.syncDataHora){
						
						AlertConnection alertConnection = new AlertConnection(Main.this,new InformaDataActivity());
						if(alertConnection.isConnected()){
							startActivity(new MyIntent(getApplicationContext(), SyncDataHoraActivity.class).getIntent());
							finish();
						}else{
							alertConnection.showSettingsAlert();
						}						
						
					}else{
						// Device-clock path: dhManual becomes C and DH_MANUAL the system
						// date-time. MyService is started with TimerController's day through
						// second values and MenuActivity opens only if isValidDH accepts the
						// value; otherwise nothing happens and the screen stays.
						TimerController.dhManual = "C";
						AppController.DH_MANUAL = DateUtil.getSystemDH();
						if (TimerController.isValidDH(AppController.DH_MANUAL)) {
							Intent it = new Intent(Main.this, MyService.class);
							it.putExtra("day", TimerController.day);
							it.putExtra("month", TimerController.month);
							it.putExtra("year", TimerController.year);
							it.putExtra("hour", TimerController.hour);
							it.putExtra("minute",TimerController.minute);
							it.putExtra("second",TimerController.second);
							startService(it);
							startActivity(new MyIntent(getApplicationContext(), MenuActivity.class).getIntent());								
							finish();	
						}						
					}
				}
			}
			
		} catch (Exception e) {
			// Routing errors are only printed to the log; the user sees no message.
			e.printStackTrace();
		}
	}	
	
	/**
	 * Called from onCreate after the first access. When either user or codeMobile is empty, the
	 * string from loadPontosToSendAll goes into ShowError's alert asking for reconfiguration. When
	 * both are set, nothing happens and no database is opened.
	 */
	private void checkInitialization() throws Exception {
		DbAdapter dbAdapter = null;
		try {				
			if(StringUtils.isEmpty(AppController.user) || StringUtils.isEmpty(AppController.codeMobile)){
				dbAdapter = new DbAdapter(getApplicationContext());
				dbAdapter.open();
				String pontos = dbAdapter.loadPontosToSendAll();				
				new ShowError(Main.this).showAlert("Não foi possível iniciar o aplicativo corretamente!"+
										"\n\nSerá necessário reconfigurar o aplicativo.",true,pontos);
	    	} 				
		} catch (Exception e) {
			// Wraps any failure with a prefixed message; onCreate's generic catch then reports it
			// as Mob001.
			throw new Exception("Falha na inicialização! " + e.getMessage());
		} finally {			
			if (dbAdapter!=null)
				dbAdapter.close();
		}
	}

}
