/*
 * Checks whether the device has a usable network and, on request, shows a dialog that can't be
 * dismissed without choosing. "SIM" opens the wireless settings screen, or the general settings
 * screen if that fails. "NÂO" starts a new screen of nextScreen's class and finishes the current
 * one, so context must be an Activity for that path.
 */
package br.com.dorvotia.mobponto.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.ui.conf.InformaDataActivity;
import br.com.dorvotia.mobponto.util.MyIntent;

public class AlertConnection {

	private Context context = null;
	private Activity nextScreen;
	
	public AlertConnection(Context context, Activity nextScreen){
		this.context = context;
		this.nextScreen = nextScreen;
	}
	
	public boolean isConnected() throws Exception{	
		try {
			// Returns true only when an active network exists and reports both available and
			// connected; each of the three getActiveNetworkInfo calls reads the state again.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			return cm.getActiveNetworkInfo() != null 
				&& cm.getActiveNetworkInfo().isAvailable() 
				&& cm.getActiveNetworkInfo().isConnected(); 
		} catch (Exception e) {
			throw e;
		}	
	}
	
	public void showSettingsAlert() throws Exception{		
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
	
			alertDialog.setTitle("Acesso Internet");
			alertDialog.setMessage("Acesso a internet não habilitado. Você quer ir para o menu de configurações ?");
	
			alertDialog.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						context.startActivity(intent);
	
					} catch (Exception e) {
						// If wireless settings can't be started, general settings is tried; a
						// second failure is ignored and the dialog just closes.
						try {
							Intent intent = new Intent(Settings.ACTION_SETTINGS);
							context.startActivity(intent);
						} catch (Exception e2) {
							// não faz nada
						}
					}
				}
			});
	
			alertDialog.setNegativeButton("NÂO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
	
					dialog.cancel();
					
					// With a null nextScreen, declining only closes the dialog and the user stays
					// on the current screen.
					if(nextScreen != null){
						// Choosing InformaDataActivity also sets TimerController.dhManual to "N"
						// before the new screen starts.
						if(nextScreen instanceof InformaDataActivity){
							TimerController.dhManual = "N";
						}
						
						// Only the class of nextScreen is used, so a fresh instance is started;
						// the cast on finish throws ClassCastException if context is not an
						// Activity.
						MyIntent intent = new MyIntent(context, nextScreen.getClass());
						context.startActivity(intent.getIntent());
						((Activity)context).finish();
					}
					
				}
			});
	
			// Back press can't dismiss the dialog, so the user must pick one of the two buttons.
			alertDialog.setCancelable(false);
			alertDialog.show();
		} catch (Exception e) {
			throw e;
		}
	}
}
