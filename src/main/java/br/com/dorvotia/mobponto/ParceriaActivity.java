/*
 * Partner screen that Main opens after code validation when useLogoMarca is set. onCreate loads
 * the stored logo through DbAdapter, decodes it from Base64, shows it and waits for the button. If
 * no logo decodes, it skips straight to the next step. That step, shared by onCreate and onClick,
 * either opens SyncDataHoraActivity for network time or starts MyService with the device clock and
 * opens MenuActivity. Back returns to Main.
 */
package br.com.dorvotia.mobponto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import br.com.dorvotia.mobponto.controller.AlertConnection;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.dao.DbAdapter;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.ui.conf.InformaDataActivity;
import br.com.dorvotia.mobponto.util.DateUtil;
import br.com.dorvotia.mobponto.util.MIGBase64;
import br.com.dorvotia.mobponto.util.MyIntent;
import br.com.dorvotia.mobponto.ws.method.SyncDataHoraActivity;

public class ParceriaActivity extends Activity implements android.view.View.OnClickListener {

	private Button btnOK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parceria);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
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
        
        btnOK = (Button) findViewById(R.id.btnParceiro);
		btnOK.setOnClickListener(this);
        
		DbAdapter dBAdapter = null;
		// Stays true unless a non-empty decoded logo is placed in the view; it decides whether the
		// screen forwards at once.
		boolean is_default_logo = true;
		try {
			dBAdapter = new DbAdapter(getApplicationContext());
			dBAdapter.open();
			byte[] logoMarca = dBAdapter.loadLogoMarca();
			if (logoMarca != null && logoMarca.length > 0) {					
				// decodifica a logomarca gravada em base64
				byte[] data = MIGBase64.decode(logoMarca);							  					
				ImageView imageView = (ImageView)findViewById(R.id.imageParceiro);
				if (data != null && data.length > 0) {
					// decodeByteArray returns null for bytes that are not an image. The view then
					// shows nothing, yet the flag is still cleared and the screen waits for the
					// button.
					Bitmap embeddedImage = BitmapFactory.decodeByteArray(data, 0, data.length);
					imageView.setImageBitmap(embeddedImage);
					is_default_logo = false;
				}
			}
			
			if(is_default_logo){
				// With no logo the screen forwards immediately; this path opens
				// SyncDataHoraActivity without the connection check that onClick performs.
				if(AppController.syncDataHora){				
					startActivity(new MyIntent(getApplicationContext(), SyncDataHoraActivity.class).getIntent());
					finish();
				}else{
					// Device-clock path: the system date-time becomes DH_MANUAL. MyService starts
					// with TimerController's day through second values only if isValidDH accepts
					// it; otherwise the activity stays open with the layout's default image.
					TimerController.dhManual = "C";
					AppController.DH_MANUAL = DateUtil.getSystemDH();
					if (TimerController.isValidDH(AppController.DH_MANUAL)) {
						Intent it = new Intent(ParceriaActivity.this, MyService.class);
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
			
		} catch (Exception e) {
			// Database or decoding failures are shown with code Mob004; the adapter is still
			// closed in finally.
			new ShowError(ParceriaActivity.this).show("Mob004", e, false);
		} finally {
			if (dBAdapter != null) {
				dBAdapter.close();
			}
		}		        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Opens Main explicitly, because Main finishes itself when it routes here and is no longer
		// on the back stack.
		startActivity(new MyIntent(getApplicationContext(), Main.class).getIntent());
		finish();
		super.onBackPressed();
	}	 

	@Override
	public void onClick(View v) {
		try {
			// When sync_dh_no_fim is set, time sync is skipped here and MenuActivity opens
			// directly. Otherwise the same sync-or-device-clock choice as in onCreate applies,
			// with a connection check before network sync.
			if(!AppController.sync_dh_no_fim){				
				if(AppController.syncDataHora){				
					
					AlertConnection alertConnection = new AlertConnection(ParceriaActivity.this,new InformaDataActivity());
					if(alertConnection.isConnected()){
						startActivity(new MyIntent(getApplicationContext(), SyncDataHoraActivity.class).getIntent());
						finish();
					}else{
						alertConnection.showSettingsAlert();
					}						
						
				}else{
					TimerController.dhManual = "C";
					AppController.DH_MANUAL = DateUtil.getSystemDH();
					if (TimerController.isValidDH(AppController.DH_MANUAL)) {
						Intent it = new Intent(ParceriaActivity.this, MyService.class);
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
			}else{
				startActivity(new MyIntent(getApplicationContext(), MenuActivity.class).getIntent());								
				finish();
			}
		} catch (Exception e) {
			// Errors are shown with code Mob005 and the screen stays open.
			new ShowError(ParceriaActivity.this).show("Mob005", e, false);
		}
	}	
}
