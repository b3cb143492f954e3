/*
 * Checks the refusals and skips of the optional marking steps — justification window, service
 * number, point password and GPS — using MarkingJobsTest's activate, message, register and sql.
 * cpf types a CPF and confirms it. Most tests then assert which activity is on top: a refused step
 * keeps its own screen, while an accepted or skipped one moves on to the next.
 */
package br.com.dorvotia.mobponto.ui.marks;

import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.ANA;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.activate;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.message;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.register;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.Phone;
import br.com.dorvotia.mobponto.ui.MenuActivity;

/** The refusals of the optional steps: schedule window, service number, point password, GPS. */
@RunWith(RobolectricTestRunner.class)
public class MarkingStepRulesTest {

	static void cpf(Phone phone, String cpf) throws Exception {
		phone.type("edtCPF", cpf);
		phone.click("btnConfirmCPF");
	}

	@Test
	public void noJustificationWithinTheToleranceOrOnADayWithoutSchedule() throws Exception {
		try (Company company = new Company()) {
			// Bruno (tolerance 15) enters 14 minutes from now, every day; Carla has no schedule.
			LocalTime entrada = LocalTime.now().getHour() < 23 ? LocalTime.now().plusMinutes(14) : LocalTime.now().minusMinutes(14);
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.justificar=1", "empregado.2.dias=-1,0,1,2,3,4,5",
					"empregado.2.hrEntrada=" + entrada.toString().substring(0, 5));
			phone.click("btnPonto");
			cpf(phone, "11144477735");
			// No dialog and the workplace screen on top mean no justification was asked.
			assertNull(phone.dialog());
			assertTrue(phone.top() instanceof LocaisActivity);
			phone.back();
			phone.click("btnPonto");
			cpf(phone, "39053344705");
			// The employee with no schedule also goes straight to the workplaces.
			assertNull(phone.dialog());
			assertTrue(phone.top() instanceof LocaisActivity);
		}
	}

	@Test
	public void aRequiredServiceNumberCannotBeEmpty() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.useAtendimento=1", "cfg.atendObrigatorio=1");
			phone.click("btnPonto");
			cpf(phone, ANA);
			phone.row("listLocais", 0);
			phone.click("btnAtendimentoOK");
			assertEquals("Número do atendimento obrigatório!", message(phone));
			// Closing the error keeps the service-number screen open so a number can still be
			// typed.
			phone.dialogButton("Fechar");
			assertTrue(phone.top() instanceof AtendimentoActivity);
		}
	}

	@Test
	public void anEmptyOrWrongPointPasswordIsRefused() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.senhaPonto=S");
			phone.click("btnPonto");
			cpf(phone, ANA);
			// An empty password is refused with a toast, not a dialog.
			phone.click("btnConfirmSenha");
			assertEquals("Senha em branco!", ShadowToast.getTextOfLatestToast());
			// Bruno's password
			phone.type("edtSenhaPonto", "2222");
			phone.click("btnConfirmSenha");
			assertEquals("Senha incorreta!", ShadowToast.getTextOfLatestToast());
			assertTrue(phone.screen().contains("field edtSenhaPonto: []"));
			assertTrue(phone.top() instanceof SenhaPontoActivity);
		}
	}

	@Test
	public void requiredGpsOffersOnlyTheSettingsAndNoFixInTimeGoesOnWithoutLocation() throws Exception {
		try (Company company = new Company()) {
			// timeOutGps counts 500 ms steps: 4 is 2 seconds.
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.useGps=S", "cfg.gpsObrigatorio=S", "cfg.timeOutGps=4");
			phone.provider("gps", false);
			phone.provider("network", false);
			phone.click("btnPonto");
			assertEquals("GPS não habilitado. Você deve ativar o GPS para realizar o ponto.", message(phone));
			// With GPS required, the dialog offers no way to go on without it; the "no" button is
			// labelled NÂO in this app, as in MarkingStepsTest.
			assertTrue(!phone.screen().contains("NÂO"));
			phone.dialogButton("SIM");
			assertTrue(phone.top() instanceof MenuActivity);
			phone.provider("gps", true);
			phone.click("btnPonto");
			assertTrue(phone.screen().contains("aguarde até 2 segundos"));
			// At 1.5 s, still under the 2-second timeout, the GPS wait screen is on top.
			phone.waitSeconds(1.5);
			assertTrue(phone.top() instanceof GPSActivity);
			// When the timeout passes with no fix, marking goes on to the CPF screen.
			assertTrue(phone.screen(), phone.waitFor("EmpregadoCPFActivity", 5));
			cpf(phone, ANA);
			phone.row("listLocais", 0);
			assertEquals("Ponto registrado com sucesso!", register(phone));
			// A timed-out fix leaves latitude, longitude and INFO_GPS empty.
			assertEquals("||;", sql("SELECT LATITUDE, LONGITUDE, INFO_GPS FROM PONTO"));
		}
	}
}
