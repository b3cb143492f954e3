/*
 * Sets the reference date and time that the app's clock service starts from. When
 * AppController.sol_dh_manual is false, it takes the system date and time, checks them with
 * TimerController, starts MyService with the time fields and opens MenuActivity. Otherwise it
 * shows a DatePicker set to today. After the user confirms a day, it stores that day as dd/MM/yyyy
 * in AppController.DH_MANUAL and opens InformaHoraActivity to add the time. Back asks whether to
 * quit, stopping the service and resetting static state on yes.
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
import android.widget.DatePicker;
import android.widget.Toast;

import br.com.dorvotia.mobponto.R;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.controller.clock.TimerController;
import br.com.dorvotia.mobponto.excpt.ShowError;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.util.DateFormat;
import br.com.dorvotia.mobponto.util.DateUtil;
import br.com.dorvotia.mobponto.util.MyIntent;

import java.util.Calendar;
import java.util.Date;

public class InformaDataActivity extends Activity {

	private DatePicker datePicker;
	private Button btnOK;
	/**
	 * These fields hold today's date only to initialise the picker; the confirmed date is always
	 * read back from the picker itself.
	 */
	private int year;
	private int month;
	private int day;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_informa_data_hora);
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

		if (AppController.sol_dh_manual) {
			setCurrentDateOnView();
			addListenerOnButton();
		} else {
			try {
				// The mode flag is set to "C" on the path where the date and hour come from the
				// system rather than from the pickers.
				TimerController.dhManual = "C";
				AppController.DH_MANUAL = DateUtil.getSystemDH();

				// The values sent to the service are read from TimerController after isValidDH has
				// checked DH_MANUAL; when it returns false no service is started and the activity
				// stays open.
				if (TimerController.isValidDH(AppController.DH_MANUAL)) {
					// Inicia o servico
					Intent myServ = new Intent(InformaDataActivity.this,
							MyService.class);

					// envia os dados para o service iniciar as thread´s de
					// atualizacao
					myServ.putExtra("day", TimerController.day);
					myServ.putExtra("month", TimerController.month);
					myServ.putExtra("year", TimerController.year);
					myServ.putExtra("hour", TimerController.hour);
					myServ.putExtra("minute", TimerController.minute);
					myServ.putExtra("second", TimerController.second);

					startService(myServ);

					// vai pra activity do menu principal
					MyIntent myi = new MyIntent(this.getApplicationContext(),
							MenuActivity.class);
					Intent i = myi.getIntent();
					startActivity(i);
					// Finishing removes this screen from the back stack, so leaving the menu does
					// not return here.
					this.finish();
				}
			} catch (Exception ex) {
				new ShowError(this).show("Mob454", ex, false);
			}
		}

	}

	@Override
	public void onBackPressed() 
	{
		// The default back handling is not called, so the activity closes only through the SIM
		// button of the quit dialog.
		encerraApp();
	}
	
	private void encerraApp()
    {
          final AlertDialog alertDialog = new AlertDialog.Builder(InformaDataActivity.this).create();
          alertDialog.setTitle("Fechar Aplicativo");
          alertDialog.setMessage("Sair do aplicativo ?");
               
          alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"SIM", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which)
               {
                     // The clock service is stopped and AppController's static fields are reset
                     // before this screen finishes.
                     stopService(new Intent(InformaDataActivity.this, MyService.class));
                     AppController.resetAllStaticVars();
                     Toast.makeText(InformaDataActivity.this, "MobPonto encerrado" ,Toast.LENGTH_SHORT).show();
                     InformaDataActivity.this.finish();
               }
          });
          alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"NÃO", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which)
               {
                     alertDialog.dismiss();
               }
          });
          alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {           

               @Override
               public boolean onKey(DialogInterface arg0, int keyCode,
                          KeyEvent event) {
                     // The back key is swallowed so the dialog can only be answered with one of
                     // its two buttons.
                     if(keyCode==KeyEvent.KEYCODE_BACK)
                         return true;
                    return false;
               }
           });
          alertDialog.show();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}
	
	// display current date
	public void setCurrentDateOnView() {
		try {
			datePicker = (DatePicker) findViewById(R.id.datePiker);
			// Blocking descendant focus keeps the picker's inner text fields from taking focus, so
			// the date is changed with its controls rather than typed in.
			datePicker
					.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
			// Get current date by calender
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, the same convention DatePicker.init and getMonth use,
			// so no offset is applied anywhere in this class.
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);

			// No change listener is given because the chosen date is read only when the user
			// confirms.
			datePicker.init(year, month, day, null);
		} catch (Exception ex) {
			new ShowError(this).show("Mob009", ex, false);
		}
	}

	public void addListenerOnButton() {
		btnOK = (Button) findViewById(R.id.btnDataOK);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmaData();
			}
		});
	}

	private void confirmaData() {
		// pede confirmacao da data selecionada
		try {
			// Always asks with Sim and Não buttons; the date shown is the one the picker holds at
			// the moment OK is pressed.
			dialog("Confirmar Data","Confirma a data "
					+ DateFormat.dateToString(getDateFromDatePicket(datePicker),"dd/MM/yyyy") + " ?", true);
		} catch (Exception ex) {
			new ShowError(this).show("Mob010", ex, false);
		}
	}

	/**
	 * Starts from the current Calendar and replaces only day, month and year, so the time of day
	 * is that of the call. Callers keep only the day by formatting it as dd/MM/yyyy.
	 */
	private Date getDateFromDatePicket(DatePicker datePicker) throws Exception {
		try {
			// Recebe a data informada no datepicker
			int day = datePicker.getDayOfMonth();
			int month = datePicker.getMonth();
			int year = datePicker.getYear();

			// Seta a data para uma Data
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, day);
			return calendar.getTime();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Exibe um alerta para orientar o usuario
	 * 
	 * @param titulo
	 *            do alerta
	 * @param mensagem
	 *            do alerta
	 * @param ask
	 *            indica se a dialog deve solicitar confirmacao
	 */
	private void dialog(String titulo, String mensagem, final boolean ask) {
		final AlertDialog alerta = new AlertDialog.Builder(this)
				.create();
		alerta.setTitle(titulo);
		alerta.setMessage(mensagem);
		// ask true gives Sim and Não buttons, and false gives a single OK; confirmaData always
		// passes true.
		if (ask) {
			alerta.setButton(DialogInterface.BUTTON_POSITIVE, "Sim",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
							// finish only requests closing, so the rest of the handler still runs,
							// storing the date and starting InformaHoraActivity.
							finish();
							
							String dia = DateFormat.dateToString(getDateFromDatePicket(datePicker),"dd/MM/yyyy");
							// DH_MANUAL now holds only the day; InformaHoraActivity appends a
							// space, the chosen time and ":00" to complete it.
							AppController.DH_MANUAL = dia;
							
							// Vai para activiy de informa a hora
							MyIntent myi = new MyIntent(getApplicationContext(),InformaHoraActivity.class);
							Intent i = myi.getIntent();
							startActivity(i);
							}catch(Exception ex){
								new ShowError(InformaDataActivity.this).show("Mob011", ex, false);
							}
						}
					});
			alerta.setButton(DialogInterface.BUTTON_NEGATIVE, "Não",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else {
			alerta.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener() {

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
				// Swallowing back here forces an explicit Sim, Não or OK answer.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				return false;
			}
		});
		alerta.show();
	}
}
