/*
 * Runs the web-service jobs through the app's screens against a test company. It covers a restart
 * of an activated device, the date-hour sync with its manual fallback and the clock it seeds, the
 * employee update, a database upgrade that forces a configuration sync, and leaving the app. until
 * answers sync dialogs and the partner screen until a target screen is on top, ponto passes the
 * GPS screen with a fix, and clock reads the shared clock's text. Closing the company mid-test
 * makes its web service unreachable, which forces the fallback paths.
 */
package br.com.dorvotia.mobponto.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.ParceriaActivity;
import br.com.dorvotia.mobponto.Phone;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.clock.MyService;
import br.com.dorvotia.mobponto.controller.clock.SharedClock;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.ui.conf.InformaDataActivity;
import br.com.dorvotia.mobponto.ui.conf.InformaHoraActivity;
import br.com.dorvotia.mobponto.ui.marks.EtapasActivity;
import br.com.dorvotia.mobponto.ui.marks.GPSActivity;
import br.com.dorvotia.mobponto.ui.marks.ListaEmpregadoActivity;
import br.com.dorvotia.mobponto.ui.marks.RegistrarPontoActivity;
import br.com.dorvotia.mobponto.ws.method.SyncConfigsActivity;

/** The web-service jobs of issue 3 through the screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceJobsTest {

	private static final String CARLA = "39053344705";

	/** Answers each sync's OK (and the logo screen) until the given screen is on top. */
	private static void until(Phone phone, Class<? extends Activity> screen) throws Exception {
		// Runs at most 200 turns, each answering a dialog, clicking through the partner screen or
		// waiting 0.2 s, so it waits 40 s at most.
		for (int i = 0; i < 200 && !screen.isInstance(phone.top()); i++) {
			if (phone.dialog() != null) phone.dialogButton("OK");
			else if (phone.top() instanceof ParceriaActivity) phone.click("btnParceiro");
			else phone.waitSeconds(0.2);
		}
		assertTrue(phone.screen(), screen.isInstance(phone.top()));
	}

	private static String clock() {
		// The text has the form day/month/year hour:minute, as the assertions compare it.
		return SharedClock.getTime(RuntimeEnvironment.getApplication()).time;
	}

	/** Registrar Ponto up to the employee screen: the GPS screen gets a fix. */
	private static void ponto(Phone phone) throws Exception {
		phone.click("btnPonto");
		assertEquals(GPSActivity.class, phone.top().getClass());
		// Gives a fix from the gps provider and then polls up to 30 s for the GPS screen to move
		// on.
		phone.location(-23.55, -46.63, "gps");
		for (int i = 0; i < 150 && phone.top() instanceof GPSActivity; i++) phone.waitSeconds(0.2);
	}

	@Test
	public void job1_anActivatedDeviceGoesStraightOnAfterARestart() throws Exception {
		try (Company company = new Company()) {
			Phone phone = company.activate("ATV1001");
			assertTrue(phone.screen().contains("Ponto Empresas"));
			// After a restart the activated device skips activation: OK leads to the partner
			// screen, then to the menu, with the clock service running.
			phone.restart();
			phone.click("btnOK");
			assertEquals(ParceriaActivity.class, phone.top().getClass());
			phone.click("btnParceiro");
			assertTrue(phone.screen(), phone.waitFor("== MenuActivity", 30));
			assertTrue(phone.serviceRunning(MyService.class));
		}
	}

	@Test
	public void job2_unreachableServerThenManualDateAndHourSeedTheClockThatTicksAndShows() throws Exception {
		try (Company company = new Company()) {
			Phone phone = company.activate("ATV1001");
			// Closed before the restart, so the date-hour sync at start-up is refused.
			company.close();
			phone.restart();
			phone.click("btnOK");
			phone.click("btnParceiro");
			assertTrue(phone.screen(), phone.waitFor("Connection refused", 30));
			phone.dialogButton("OK");
			assertTrue(phone.screen().contains("Deseja tentar atualizar a data e hora novamente ?"));
			phone.dialogButton("NÃO");
			assertEquals(InformaDataActivity.class, phone.top().getClass());
			// A date the clock refuses keeps the hour screen open under the error; back returns to the date.
			phone.date("datePiker", 15, 3, 2012);
			phone.click("btnDataOK");
			phone.dialogButton("Sim");
			phone.time("timePicker", 6, 58);
			phone.click("btnHoraOK");
			phone.dialogButton("Sim");
			// The error repeats the entered date and hour, and the hour screen stays on top
			// beneath it.
			assertTrue(phone.screen(), phone.screen().contains("Data inválida: 15/03/2012 06:58:00"));
			assertEquals(InformaHoraActivity.class, phone.top().getClass());
			phone.dialogButton("OK");
			phone.back();
			assertEquals(InformaDataActivity.class, phone.top().getClass());
			phone.date("datePiker", 15, 3, 2024);
			phone.click("btnDataOK");
			phone.dialogButton("Sim");
			assertEquals(InformaHoraActivity.class, phone.top().getClass());
			phone.time("timePicker", 6, 58);
			phone.click("btnHoraOK");
			phone.dialogButton("Sim");
			assertEquals(MenuActivity.class, phone.top().getClass());
			// The clock starts from the entered date and hour.
			assertEquals("15/03/2024 06:58", clock());
			// One ACTION_TIME_TICK broadcast, pumped through the main looper, moves the clock on
			// by one minute, from 06:58 to 06:59.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			phone.pump();
			assertEquals("15/03/2024 06:59", clock());
			ponto(phone);
			phone.type("edtCPF", CARLA);
			phone.click("btnConfirmCPF");
			phone.row("listLocais", 0);
			assertEquals(RegistrarPontoActivity.class, phone.top().getClass());
			// The marking screen shows the ticking shared clock rather than the phone's time.
			assertTrue(phone.screen(), phone.screen().contains("txtDataHora: 15/03/2024 06:59"));
		}
	}

	@Test
	public void job2_endOfDaySyncStartsTheClockAtRegistrarPontoAndFallsBackToThePhoneClock() throws Exception {
		// With syncDhFim set to 1, the clock service does not start at activation.
		try (Company company = new Company().set("cfg.syncDhFim", "1")) {
			Phone phone = company.activate("ATV1001");
			assertFalse(phone.serviceRunning(MyService.class));
			company.close();
			phone.click("btnPonto");
			assertTrue(phone.screen(), phone.waitFor("== GPSActivity", 30));
			// Opening Registrar Ponto starts the clock, and with the server closed it takes the
			// phone's own date.
			assertTrue(phone.serviceRunning(MyService.class));
			assertTrue(clock(), clock().startsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy "))));
		}
	}

	@Test
	public void job3_atualizarFuncionariosBringsTheCompanysChangedNames() throws Exception {
		try (Company company = new Company()) {
			Phone phone = company.activate("ATV1001");
			// These names change only on the company side, so the app shows them only after the
			// employee update.
			company.set("empregado.3.nome", "Carla Dias Prado").set("local.2.nome", "Obra Norte");
			phone.click("btnEmpregados");
			until(phone, MenuActivity.class);
			ponto(phone);
			phone.type("edtCPF", CARLA);
			phone.click("btnConfirmCPF");
			// The second workplace row, index 1, shows the new name.
			assertTrue(phone.screen(), phone.screen().contains("1 Obra Norte"));
			phone.row("listLocais", 1);
			// This workplace requires a stage to be picked before the marking screen opens.
			assertEquals(EtapasActivity.class, phone.top().getClass());
			phone.row("listEtapas", 0);
			assertTrue(phone.screen(), phone.screen().contains("txtNome: Carla Dias Prado"));
		}
	}

	@Test
	public void job4_afterADatabaseUpgradeTheMenuSyncsConfigsAndTheNewListModeApplies() throws Exception {
		try (Company company = new Company().set("cfg.justificar", "0")) {
			Phone phone = company.activate("ATV1001");
			// After activation with the default list setting, modeMarking is 1.
			assertEquals(1, AppController.modeMarking);
			company.set("cfg.listCpf", "0");
			SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
					.getDatabasePath("MOBPONTODB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			// Setting an older version makes the next open run the database upgrade, after which
			// the menu triggers a configuration sync.
			db.setVersion(26);
			db.close();
			phone.restart();
			phone.click("btnOK");
			until(phone, SyncConfigsActivity.class);
			assertTrue(phone.screen(), phone.waitFor("Configurações atualizadas com sucesso!", 30));
			phone.dialogButton("OK");
			assertEquals(MenuActivity.class, phone.top().getClass());
			ponto(phone);
			// With listCpf now 0, Registrar Ponto opens the employee list instead of CPF entry.
			assertEquals(ListaEmpregadoActivity.class, phone.top().getClass());
		}
	}

	@Test
	public void job5_backAsksAndSairClosesTheAppAndItsClock() throws Exception {
		try (Company company = new Company()) {
			Phone phone = company.activate("ATV1001");
			// Back on the menu asks for confirmation, and NÃO stays on the menu.
			phone.back();
			assertTrue(phone.screen().contains("Sair do aplicativo ?"));
			phone.dialogButton("NÃO");
			assertEquals(MenuActivity.class, phone.top().getClass());
			phone.menu("Sair");
			assertTrue(phone.screen().contains("Sair do aplicativo ?"));
			phone.dialogButton("SIM");
			assertTrue(phone.screen().contains("toast: MobPonto encerrado"));
			// SIM closes the app and stops the clock service.
			assertTrue(phone.closed());
			assertFalse(phone.serviceRunning(MyService.class));
		}
	}
}
