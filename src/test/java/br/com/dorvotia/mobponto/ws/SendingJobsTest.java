/*
 * Tests sending marks to the company's web service through the app's screens. company() sets up
 * marking by CPF at the first workplace with no extra steps, and mark drives those screens.
 * markUnsent and markSent add the automatic send that follows the saved-mark dialog, one where the
 * send fails and one where it succeeds. Changing the company's codes and sync.* keys alters what
 * the stub answers, so tests can force refused sends, resync requests and a new address, and
 * company.marks() reads back what it received. The last tests check the timed background service,
 * which starts only when the sync time is not zero.
 */
package br.com.dorvotia.mobponto.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.Phone;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.services.MobPontoServices;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.ws.method.SyncConfigsActivity;
import br.com.dorvotia.mobponto.ws.method.SyncLocaisActivity;
import stubs.WebServiceStub;

/** Sending marks: "Enviar", the re-syncs and new address the reply asks for, offline, the automatic service. */
@RunWith(RobolectricTestRunner.class)
public class SendingJobsTest {

	private static final String ANA = "52998224725", CARLA = "39053344705";
	private static final String SENT = "Marcações enviadas com sucesso.", NONE = "Nâo existem marcações a enviar.";

	/** A company marking by CPF, without GPS, stage or justification, marks allowed back to back. */
	private static Company company() throws Exception {
		return new Company().set("cfg.listCpf", "1").set("cfg.useGps", "N").set("cfg.useEtapa", "N")
				.set("cfg.justificar", "0").set("cfg.tempoMarcacoes", "0");
	}

	/** Marks at Matriz through the screens, up to the saved-mark dialog. */
	private static void mark(Phone phone, String cpf) throws Exception {
		phone.click("btnPonto");
		phone.type("edtCPF", cpf);
		phone.click("btnConfirmCPF");
		phone.row("listLocais", 0);
		phone.click("btnRegistraPonto");
		assertTrue(phone.screen(), phone.waitFor("Ponto registrado com sucesso!", 30));
	}

	/** Marks; its OK sends the mark, which fails: returns the screen with the error, then declines the retry. */
	private static String markUnsent(Phone phone, String cpf) throws Exception {
		mark(phone, cpf);
		phone.dialogButton("OK");
		// The error dialog carries an OK button, so waiting for its label catches the dialog once
		// the send attempt ends.
		assertTrue(phone.screen(), phone.waitFor("button3: OK", 30));
		String shown = phone.screen();
		phone.dialogButton("OK");
		assertTrue(phone.screen().contains("Deseja tentar enviar os pontos novamente ?"));
		phone.dialogButton("NÃO");
		return shown;
	}

	/** Marks; its OK sends the mark and the stand-in takes it. */
	private static void markSent(Phone phone, String cpf) throws Exception {
		mark(phone, cpf);
		phone.dialogButton("OK");
		assertTrue(phone.screen(), phone.waitFor(SENT, 30));
	}

	/**
	 * Confirms each expected success message in order and then requires the menu on top, so a
	 * missing or extra sync screen fails.
	 */
	private static void syncs(Phone phone, String... done) throws Exception {
		for (String text : done) {
			assertTrue(phone.screen(), phone.waitFor(text, 30));
			phone.dialogButton("OK");
		}
		assertEquals(MenuActivity.class, phone.top().getClass());
	}

	@Test
	public void job1_enviarShowsTheReportThenSendsAllPendingMarksInRoundsOfFour() throws Exception {
		// With multiLeitura set to S, the same CPF can mark several times in a row.
		try (Company company = company().set("cfg.multiLeitura", "S")) {
			Phone phone = company.activate("ATV1001");
			try {
				phone.click("btnEnviar");
				assertTrue(phone.screen().contains(NONE));
				phone.dialogButton("OK");
				// While only ATV1002 is accepted, every automatic send is refused, leaving all
				// five marks pending.
				company.set("codes", "ATV1002");
				for (String cpf : new String[] {ANA, ANA, ANA, ANA, CARLA}) {
					assertTrue(markUnsent(phone, cpf).contains("Código de ativação inválido!"));
				}
				company.set("codes", "ATV1001");
				phone.click("btnEnviar");
				String report = phone.screen();
				// Enviar first shows a report of the pending marks, here five marks at one
				// workplace.
				assertTrue(report, report.contains("Relatório de Marcações") && report.contains("Local: Matriz") && report.contains("Total: 5"));
				phone.dialogButton("OK");
				assertTrue(phone.screen(), phone.waitFor(SENT, 30));
				// five marks, four a call: the second round went out after the first was flagged sent
				List<String> got = company.marks();
				assertEquals(5, got.size());
				for (int i = 0; i < 5; i++) {
					// The -1 limit keeps trailing empty columns, so every row splits into exactly
					// 30.
					String[] c = got.get(i).split("\t", -1);
					assertEquals(30, c.length);
					// Columns 2, 11, 13 and 16 are compared as one string. Column 13 is 1 for the
					// first four rows and 3 for the fifth, which separates the two rounds.
					assertEquals("ATV1001|1|" + (i < 4 ? 1 : 3) + "|A", c[2] + "|" + c[11] + "|" + c[13] + "|" + c[16]);
				}
				phone.dialogButton("OK");
				phone.click("btnEnviar");
				// After the send nothing is pending, so Enviar reports no marks.
				assertTrue(phone.screen().contains(NONE));
			} finally {
				phone.shutdown();
			}
		}
	}

	@Test
	public void job2_replyAsksForBothResyncsAndANewAddressThatTheNextCallsUse() throws Exception {
		Path movedMarks = Files.createTempFile("ws-marks", ".txt");
		String moved = "http://localhost:8766/ws";
		// executeProcess 3 plus both new URLs makes the reply ask for the resyncs and point the
		// app at port 8766.
		Company company = company().set("sync.executeProcess", "3").set("sync.newUrl", moved).set("sync.newUrlSync", moved);
		// A second stub on 8766 shares the company's data but records its marks in movedMarks.
		WebServiceStub movedWs = WebServiceStub.start(8766, company.data, movedMarks);
		Phone phone = company.activate("ATV1001");
		try {
			markSent(phone, ANA);
			assertEquals(1, company.marks().size());
			assertEquals(moved + "|" + moved, AppController.new_url_ws + "|" + AppController.new_url_ws_sync);
			// The original stub is closed before the resyncs run, so they can succeed only by
			// using the moved address.
			company.close();
			phone.dialogButton("OK");
			assertEquals(SyncConfigsActivity.class, phone.top().getClass());
			syncs(phone, "Configurações atualizadas com sucesso!", "Locais atualizados com sucesso!", "Funcionários atualizados com sucesso!");
			company.set("sync.executeProcess", "");
			markSent(phone, ANA);
			// The second mark reaches the moved stub and nothing else.
			assertEquals(1, Files.readAllLines(movedMarks).size());
		} finally {
			phone.shutdown();
			movedWs.stop();
			company.close();
		}
	}

	@Test
	public void executeProcessOneResyncsWorkplacesAndEmployeesTwoOnlyTheConfigs() throws Exception {
		try (Company company = company().set("sync.executeProcess", "1")) {
			Phone phone = company.activate("ATV1001");
			try {
				markSent(phone, ANA);
				phone.dialogButton("OK");
				// Process 1 opens the workplace sync first and then the employee sync.
				assertEquals(SyncLocaisActivity.class, phone.top().getClass());
				syncs(phone, "Locais atualizados com sucesso!", "Funcionários atualizados com sucesso!");
				company.set("sync.executeProcess", "2");
				markSent(phone, ANA);
				phone.dialogButton("OK");
				// Process 2 opens only the configuration sync.
				assertEquals(SyncConfigsActivity.class, phone.top().getClass());
				syncs(phone, "Configurações atualizadas com sucesso!");
			} finally {
				phone.shutdown();
			}
		}
	}

	@Test
	public void job3_withTheStandInDownMarksStayPendingFlaggedOfflineAndARetryIsOffered() throws Exception {
		Company company = company();
		Phone phone = company.activate("ATV1001");
		try {
			// Closing the company before marking makes every connection refused.
			company.close();
			mark(phone, ANA);
			phone.dialogButton("OK");
			// The first answer, SIM, retries and fails again. The second answer, NÃO, stops
			// retrying and leaves the mark pending.
			for (String answer : new String[] {"SIM", "NÃO"}) {
				assertTrue(phone.screen(), phone.waitFor("Connection refused", 30));
				phone.dialogButton("OK");
				assertTrue(phone.screen().contains("Deseja tentar enviar os pontos novamente ?"));
				phone.dialogButton(answer);
			}
			// A new Company brings the web service back for the manual Enviar.
			try (Company back = new Company()) {
				phone.click("btnEnviar");
				assertTrue(phone.screen(), phone.waitFor(SENT, 30));
				assertEquals(1, back.marks().size());
				// Column 24 of the received row is 1 for a mark saved while the server was
				// unreachable.
				assertEquals("1", back.marks().get(0).split("\t", -1)[24]);
			}
		} finally {
			phone.shutdown();
			company.close();
		}
	}

	@Test
	public void job4_theServiceSendsAMarkSavedWhileTheAppIsOpenWithoutEnviar() throws Exception {
		// With timeSync at 5, MobPontoServices runs. The saved-mark dialog is never confirmed, so
		// only the service can send the mark.
		try (Company company = company().set("cfg.timeSync", "5")) {
			Phone phone = company.activate("ATV1001");
			try {
				assertTrue(phone.serviceRunning(MobPontoServices.class));
				mark(phone, ANA);
				// Polls up to 150 times at 0.2 s until the company has received a mark.
				for (int i = 0; i < 150 && company.marks().isEmpty(); i++) phone.waitSeconds(0.2);
				assertEquals(1, company.marks().size());
			} finally {
				phone.shutdown();
			}
		}
	}

	@Test
	public void noAutomaticSendingWithATimeOfZero() throws Exception {
		try (Company company = company().set("cfg.timeSync", "0")) {
			Phone phone = company.activate("ATV1001");
			// With timeSync at 0, the service is not started at all.
			assertFalse(phone.serviceRunning(MobPontoServices.class));
			phone.shutdown();
		}
	}
}
