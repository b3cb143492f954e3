/*
 * Adds the time to the manually chosen clock date. It shows a 24-hour TimePicker set to now. On
 * confirmation it appends the chosen time to the day InformaDataActivity left in
 * AppController.DH_MANUAL, checks the combined value with TimerController, starts MyService with
 * its fields and opens MenuActivity. Back returns to the date screen. DH_MANUAL must already hold
 * the day when this screen confirms, because the time is appended to whatever it contains.
 */
package br.com.dorvotia.mobponto.ui.conf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TimePicker;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.util.DateFormat;
import br.com.dorvotia.mobponto.util.MyIntent;

import java.util.Calendar;

public class InformaHoraActivity extends Activity {

	private TimePicker timePicker;
	private Button btnOK;
	private int hour;
	private int minute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_informa_hora);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Conferindo se deve rodar em full screen
		if(AppController.fullscreen)
		{
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		    WindowManager.LayoutParams attrs = getWindow().getAttributes();
		    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		    getWindow().setAttributes(attrs);
		}
		
		// Mantendo sempre a tela ligada (impede que entre em standby)
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Exibe a tela
		setCurrentDateOnView();
		addListenerOnButton();
	}
	
	@Override
	public void onBackPressed() 
	{
		 // InformaDataActivity finished itself before opening this screen, so it is started again
		 // here instead of being returned to.
		 finish();
		 MyIntent myi = new MyIntent(this.getApplicationContext(),InformaDataActivity.class);
		 Intent i = myi.getIntent();
	     startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}

	// display current time
	public void setCurrentDateOnView() 
	{
		try{
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		// Blocking descendant focus keeps the inner fields from taking focus, so the time is
		// changed with the picker's controls rather than typed.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		// The 24-hour view lets HOUR_OF_DAY, 0 to 23, be shown as it is without an AM/PM split.
		timePicker.setIs24HourView(true);

		// Get current time by calender
		final Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);

		// Set current Time to the TimePicker
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		
		}catch(Exception ex){
			new ShowError(this).show("Mob012", ex, false);
		}
	}

	public void addListenerOnButton() 
	{
		btnOK = (Button) findViewById(R.id.btnHoraOK);
		btnOK.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				confirmaHora();
			}
		});
	}

	private void confirmaHora()
	{
		// The hour and minute read from the picker are formatted by DateFormat.hourToString for
		// the question text.
		dialog("Confirmar Data", "Confirma a hora "+ DateFormat.hourToString(timePicker.getCurrentHour(),
				timePicker.getCurrentMinute()) + " ?", true);
	}
	
	/**
	 * Exibe um alerta para orientar o usuario
	 * @param titulo do alerta
	 * @param mensagem do alerta
	 * @param ask indica se a dialog deve solicitar confirmacao
	 */
	private void dialog(String titulo, String mensagem, final boolean ask){
		final  AlertDialog alerta = new AlertDialog.Builder(this).create();
        alerta.setTitle(titulo);
        alerta.setMessage(mensagem);
        if(ask){
			alerta.setButton(DialogInterface.BUTTON_POSITIVE,"Sim", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// pega o tempo para montar a data manual
							String hora = DateFormat.hourToString(timePicker.getCurrentHour(),timePicker.getCurrentMinute());
							// If hourToString gives "08:30", the suffix becomes " 08:30:00", so
							// DH_MANUAL ends with the day, a space, the time and zero seconds.
							AppController.DH_MANUAL = AppController.DH_MANUAL + " " + hora + ":00";

							try {

								// Any mode other than "N" becomes "M", which replaces the "C" set
								// on the system-time path; "N" is left as it is.
								if (!TimerController.dhManual.equals("N")) {
									// vai para o modo de data informada manualmente
									TimerController.dhManual = "M";
								}

								// The values sent to the service are read from TimerController
								// once isValidDH has accepted the combined value.
								if (TimerController.isValidDH(AppController.DH_MANUAL)) {
									// Inicia o servico
									Intent myServ = new Intent(
											InformaHoraActivity.this,
											MyService.class);

									// envia os dados para o service iniciar as
									// thread´s
									// de
									// atualizacao
									myServ.putExtra("day",TimerController.day);
									myServ.putExtra("month",TimerController.month);
									myServ.putExtra("year",TimerController.year);
									myServ.putExtra("hour",TimerController.hour);
									myServ.putExtra("minute",TimerController.minute);
									myServ.putExtra("second",TimerController.second);

									startService(myServ);

									// vai pra activity do menu principal
									MyIntent myi = new MyIntent(getApplicationContext(),MenuActivity.class);
									startActivity(myi.getIntent());
									// A rejected date and hour keep this screen open under the error.
									finish();
								}
								// Reseta a variavel
								AppController.DH_MANUAL = "";
								
							} catch (Exception ex) {
								// When an exception is thrown, DH_MANUAL keeps the combined value
								// because the reset above is skipped.
								new ShowError(InformaHoraActivity.this).show("Mob013", ex, false);
							}	

						}

					});
			alerta.setButton(
						DialogInterface.BUTTON_NEGATIVE,"Não",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								dialog.dismiss();
							}
							
						});
		}else{
			alerta.setButton(DialogInterface.BUTTON_NEUTRAL,"OK",new 
	                DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
        
        alerta.setOnKeyListener(new DialogInterface.OnKeyListener() {           
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
                // Swallowing back keeps the dialog open until one of its buttons is pressed.
                if(keyCode==KeyEvent.KEYCODE_BACK)
                    return true;
                return false;
            }
        });
        alerta.show();
	}
}
