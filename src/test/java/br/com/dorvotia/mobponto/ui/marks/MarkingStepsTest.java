/*
 * Walks each optional marking step that the company's configuration turns on. For each one, it
 * checks that what the step collects lands in the PONTO row and in the record the company
 * receives, which is split on tabs and read by column index. The class runs under Robolectric's
 * native graphics mode. ana is the shared CPF-then-first-workplace path; it works because
 * workplaces stay tied to employees, so row 0 is always that employee's own place.
 */
package br.com.dorvotia.mobponto.ui.marks;

import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.ANA;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.activate;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.message;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.register;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.send;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.time.LocalTime;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.Phone;
import br.com.dorvotia.mobponto.ui.MenuActivity;

/** The marking steps the configuration turns on: GPS, password, justification, operation type, service number, stage, substitute, photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkingStepsTest {

	/** CPF then Ana's own workplace (workplaces are tied to employees). */
	static void ana(Phone phone) throws Exception {
		phone.type("edtCPF", ANA);
		phone.click("btnConfirmCPF");
		phone.row("listLocais", 0);
	}

	@Test
	public void gpsWaitsForTheFixAndTheMarkCarriesIt() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.useGps=S");
			phone.click("btnPonto");
			// The default timeOutGps is 60 steps of 500 ms, shown as 30 seconds.
			phone.waitSeconds(1);
			// timeOutGps 60 steps of 500 ms
			assertTrue(phone.screen(), phone.screen().contains("aguarde até 30 segundos"));
			phone.location(-23.55, -46.63, "gps");
			// The fix ends the wait, and the CPF screen is awaited for up to 5 seconds.
			assertTrue(phone.screen(), phone.waitFor("EmpregadoCPFActivity", 5));
			ana(phone);
			assertEquals("Ponto registrado com sucesso!", register(phone));
			assertEquals("-23.55|-46.63|gps;", sql("SELECT LATITUDE, LONGITUDE, INFO_GPS FROM PONTO"));
			// TIME holds two digits, two digits and a four-digit year separated by '/', then
			// hh:mm:ss.
			assertTrue(sql("SELECT TIME FROM PONTO").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d;"));
			String[] sent = send(phone, company).get(0).split("\t");
			// Columns 17, 18 and 23 of the sent record carry latitude, longitude and provider.
			assertEquals("-23.55 -46.63 gps", sent[17] + " " + sent[18] + " " + sent[23]);
		}
	}

	@Test
	public void gpsRefusedOrOffShowsItsDialog() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.useGps=S");
			phone.deny(Manifest.permission.ACCESS_FINE_LOCATION);
			phone.click("btnPonto");
			// A denied location permission ends the attempt with this dialog; OK returns to the
			// menu.
			assertEquals("A permissão para obter a localização foi negada, por isso não será possível realizar o seu ponto.", message(phone));
			phone.dialogButton("OK");
			assertTrue(phone.top() instanceof MenuActivity);
			// The permission is granted again so the next attempts reach the GPS wait.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			// Turned off while waiting for the fix
			phone.click("btnPonto");
			// Turning the provider off during the wait ends it with its own dialog.
			phone.provider("gps", false);
			assertTrue(phone.screen(), phone.waitFor("Você desativou o GPS durante a operação", 5));
			phone.dialogButton("OK");
			// Off from the start: going on without location is offered
			phone.provider("network", false);
			phone.click("btnPonto");
			// GPS not required and both providers off: the dialog offers settings, and NÂO goes on
			// without location.
			assertEquals("GPS não habilitado. Você quer ir para o menu de configurações ?", message(phone));
			phone.dialogButton("NÂO");
			phone.row("listLocais", 0);
			ana(phone);
			assertEquals("Ponto registrado com sucesso!", register(phone));
			// Going on without location stores N in latitude, longitude and time and NM in
			// INFO_GPS, unlike the empty columns of a timed-out fix in MarkingStepRulesTest.
			assertEquals("N|N|N|NM;", sql("SELECT LATITUDE, LONGITUDE, TIME, INFO_GPS FROM PONTO"));
		}
	}

	@Test
	public void pointPasswordComesAfterTheEmployee() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.senhaPonto=S");
			phone.click("btnPonto");
			phone.type("edtCPF", ANA);
			phone.click("btnConfirmCPF");
			// The password screen comes right after the employee is identified, before the
			// workplace.
			assertTrue(phone.top() instanceof SenhaPontoActivity);
			phone.type("edtSenhaPonto", "1111");
			phone.click("btnConfirmSenha");
			phone.row("listLocais", 0);
			assertEquals("Ponto registrado com sucesso!", register(phone));
			assertEquals("1;", sql("SELECT ID_EMPREGADO FROM PONTO"));
		}
	}

	@Test
	public void justificationOutsideTheScheduleIsAskedAndSaved() throws Exception {
		try (Company company = new Company()) {
			// Bruno works every day, his hours are six and seven hours from now.
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.justificar=1", "empregado.2.dias=-1,0,1,2,3,4,5",
					"empregado.2.hrEntrada=" + LocalTime.now().plusHours(6).toString().substring(0, 5),
					"empregado.2.hrSaida=" + LocalTime.now().plusHours(7).toString().substring(0, 5));
			phone.click("btnPonto");
			phone.type("edtCPF", "11144477735");
			phone.click("btnConfirmCPF");
			assertEquals("Por favor, justifique o motivo do seu atraso ou antecipação:", message(phone));
			phone.dialogButton("Ok");
			// An empty reason is refused with a toast and the dialog stays.
			assertEquals("Por favor, informe o motivo!", ShadowToast.getTextOfLatestToast());
			// The surrounding spaces are trimmed before saving, as the stored "Trânsito parado"
			// shows.
			phone.type("dialog", " Trânsito parado ");
			phone.dialogButton("Ok");
			phone.row("listLocais", 0);
			assertEquals("Ponto registrado com sucesso!", register(phone));
			assertEquals("2|Trânsito parado;", sql("SELECT ID_EMPREGADO, JUSTIFICATIVA FROM PONTO"));
			// Column 29 of the sent record carries the justification.
			assertEquals("Trânsito parado", send(phone, company).get(0).split("\t")[29]);
		}
	}

	@Test
	public void operationTypeServiceNumberSubstituteAndPhotoGoWithTheMark() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.useDescanso=1", "cfg.useAtendimento=1",
					"cfg.useSubstituto=S", "cfg.takePhoto=S");
			phone.click("btnPonto");
			ana(phone);
			// useDescanso adds the operation list; row 0 saves FLG_PARADA 0.
			assertTrue(phone.screen(), phone.screen().contains("2 Encerrar Atendimento"));
			phone.row("listOperacoes", 0);
			// The '#' is stored as "(@R)", so "45#21" becomes "45(@R)21" both on screen and in
			// NUM_ATENDIMENTO.
			phone.type("edtNumAtendimento", "45#21");
			phone.click("btnAtendimentoOK");
			// The substitute comes before the photo.
			assertTrue(phone.top() instanceof ListaSubstitutoActivity);
			phone.row("spnSubstituto", 2);
			phone.type("edtNota", "cobrindo férias");
			phone.click("btnConfirmSubstituto");
			assertTrue(phone.screen(), phone.waitFor("RegistrarPontoActivity", 30));
			assertTrue(phone.screen().contains("txtChamado: 45(@R)21"));
			assertEquals("Ponto registrado com sucesso!", register(phone));
			// NOTA_SUBS joins the chosen substitute's value 2 and the note with '@'.
			assertEquals("0|45(@R)21|2@cobrindo férias;", sql("SELECT FLG_PARADA, NUM_ATENDIMENTO, NOTA_SUBS FROM PONTO"));
			List<String> marks = send(phone, company);
			// The photo: the camera app's JPEG, in Base64
			assertTrue(marks.get(0).split("\t")[26].startsWith("/9j/"));
			// No step screen is left behind.
			assertTrue(phone.top() instanceof MenuActivity);
		}
	}

	@Test
	public void stageOfTheWorkplaceThenTheSubstitute() throws Exception {
		try (Company company = new Company()) {
			// With workplace 1 untied, the workplace comes first; row 1 is ID_LOCAL 2, its stage
			// row 1 saves ID_ETAPA 11, and confirming with no substitute chosen leaves NOTA_SUBS
			// empty.
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.useEtapa=S", "cfg.useSubstituto=S", "local.1.empregados=");
			phone.click("btnPonto");
			phone.row("listLocais", 1);
			phone.type("edtCPF", ANA);
			phone.click("btnConfirmCPF");
			assertTrue(phone.screen(), phone.screen().contains("1 Alvenaria"));
			phone.row("listEtapas", 1);
			phone.click("btnConfirmSubstituto");
			assertTrue(phone.screen(), phone.screen().contains("txtChamado: Alvenaria"));
			assertEquals("Ponto registrado com sucesso!", register(phone));
			assertEquals("2|11|;", sql("SELECT ID_LOCAL, ID_ETAPA, NOTA_SUBS FROM PONTO"));
		}
	}
}
