/*
 * Drives the app through the Phone and Company helpers until it sends one of its mails, then reads
 * that mail back from a GreenMail SMTP server and checks its subject and body. Each test gets a
 * fresh server on port 587, and the Company is closed afterwards. Two helpers put the app into a
 * state that sends mail. markOffline leaves one unsent mark after the company's service is closed.
 * mainFails drops CONFIGURACAO so the next start shows the Mob001 failure dialog, then presses
 * NOTIFICAR. sql writes straight into the app's SQLite file between two starts.
 */
package br.com.dorvotia.mobponto.excpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import br.com.dorvotia.mobponto.AvisoActivity;
import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.Phone;
import br.com.dorvotia.mobponto.controller.AppController;

/**
 * ShowError's mails (error report, pending points, the reconfiguration alert) read back from
 * GreenMail on ShowError's port; stubs/hosts points its SMTP host here.
 */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {

	private Company company;
	private GreenMail mail;

	@Before
	public void start() throws Exception {
		// Justification is switched off so the mark in markOffline goes from CPF to workplace with
		// no justification dialog in between.
		company = new Company().set("cfg.justificar", "0");
		// The port must be the one the app's mail sender dials; otherwise nothing arrives and
		// onlyMail fails on the count.
		mail = new GreenMail(new ServerSetup(587, null, ServerSetup.PROTOCOL_SMTP));
		mail.setUser("app@company.example", "app@company.example", "PLACEHOLDER_PASSWORD");
		// Started before every test; smtpDownShowsTheFailedNotification stops it again to reach
		// the send-failure path.
		mail.start();
	}

	@After
	public void stop() {
		mail.stop();
		company.close();
	}

	/** As sqlite3 on the phone: the app's data changed between two starts. */
	private static void sql(String statement) {
		// Flag 0 opens the file read-write so UPDATE and DROP can change it; the finally closes
		// the handle even when the statement throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("MOBPONTODB").getPath(), null, 0);
		try { db.execSQL(statement); } finally { db.close(); }
	}

	private MimeMessage onlyMail() {
		MimeMessage[] got = mail.getReceivedMessages();
		// Exactly one message: a missing mail and a duplicate send both fail here.
		assertEquals(1, got.length);
		return got[0];
	}

	/** Activated, then the web service goes down: a mark stays pending (its send is declined). */
	private Phone markOffline() throws Exception {
		Phone phone = company.activate("ATV1001");
		// Closing the company stops its web service, so the automatic send after the mark gets
		// "Connection refused".
		company.close();
		phone.click("btnPonto");
		// This fix is the location the mark carries; the same -23.55 and -46.63 are later looked
		// for in the mailed body.
		phone.location(-23.55, -46.63, "gps");
		assertTrue(phone.waitFor("edtCPF", 30));
		phone.type("edtCPF", "52998224725");
		phone.click("btnConfirmCPF");
		phone.row("listLocais", 0);
		phone.click("btnRegistraPonto");
		assertTrue(phone.waitFor("Ponto registrado com sucesso!", 30));
		phone.dialogButton("OK");
		assertTrue(phone.waitFor("Connection refused", 30));
		phone.dialogButton("OK");
		// Answering NÃO leaves the mark unsent in the database, which is what the pending-points
		// mails then carry.
		phone.dialogButton("NÃO");
		return phone;
	}

	/** An interrupted reset (resetApp drops CONFIGURACAO first) makes Main fail with Mob001. */
	private Phone mainFails() throws Exception {
		Phone phone = company.activate("ATV1001");
		// Dropping the table reproduces a reset stopped after its first step, so Main's read of
		// CONFIGURACAO fails on the next start.
		sql("DROP TABLE CONFIGURACAO");
		phone.restart();
		String screen = phone.screen();
		// The screen text is the assert message, so a failure shows what was on screen instead.
		assertTrue(screen, screen.contains("Aviso Falha") && screen.contains("Code: Mob001"));
		phone.dialogButton("NOTIFICAR");
		return phone;
	}

	@Test
	public void notificarMailsTheErrorReportWithCodeVersionAndUid() throws Exception {
		Phone phone = mainFails();
		// Its OK ends the app with System.exit, so the test stops at the result dialog.
		assertTrue(phone.screen(), phone.waitFor("Notificação enviada com sucesso.", 30));
		MimeMessage m = onlyMail();
		// The subject joins the device code from AppController with the app version 1.7.1.
		assertEquals("Notificação MobPonto: " + AppController.codeMobile + " - 1.7.1", m.getSubject());
		String body = (String) m.getContent();
		assertTrue(body, body.startsWith("Code: Mob001<br/><br/>Message:<br/>no such table: CONFIGURACAO"));
		// The isEmpty check keeps the endsWith from passing on a report that never got a UID.
		assertTrue(body, !AppController.UID.isEmpty() && body.endsWith("<br/><br/>UID: " + AppController.UID));
	}

	@Test
	public void optionsSendsThePendingPointsByMail() throws Exception {
		Phone phone = markOffline();
		phone.click("btnOpcoes");
		// The options password; any other value stops at an error dialog (see OptionsJobsTest).
		phone.type("dialog", "19283746");
		phone.dialogButton("Ok");
		// Row 5 of the options list is the item that mails pending points.
		phone.row("listOpcoes", 5);
		phone.dialogButton("ENVIAR");
		assertTrue(phone.screen(), phone.waitFor("Notificação enviada com sucesso.", 30));
		MimeMessage m = onlyMail();
		assertEquals("Pontos: EMPRESA_DEMO - ATV1001", m.getSubject());
		String body = (String) m.getContent();
		// The body lists the pending marks numbered from 1, each with fields joined by '|', so the
		// offline coordinates appear as |-23.55|-46.63|.
		assertTrue(body, body.startsWith("CodMobile: ATV1001<br/>Versao: 1.7.1<br/>Pontos:<br/>1|")
				&& body.contains("|-23.55|-46.63|") && body.contains("UID: " + AppController.UID));
	}

	@Test
	public void reconfigurationMailsThePendingPointsThenRestoresTheApp() throws Exception {
		Phone phone = markOffline();
		// Blanking USER makes the next start ask for reconfiguration instead of opening the menu.
		sql("UPDATE CONFIGURACAO SET USER = ''");
		phone.restart();
		assertTrue(phone.screen().contains("Será necessário reconfigurar o aplicativo."));
		phone.dialogButton("CONTINUAR");
		phone.dialogButton("ENVIAR");
		assertTrue(phone.screen(), phone.waitFor("Notificação enviada com sucesso.", 30));
		MimeMessage m = onlyMail();
		// The slot between "Pontos: " and " - " is empty here, unlike the options mail, where it
		// holds the company.
		assertEquals("Pontos:  - ATV1001", m.getSubject());
		assertTrue((String) m.getContent(), ((String) m.getContent()).contains("|-23.55|-46.63|"));
		phone.dialogButton("OK");
		assertRestored(phone);
	}

	@Test
	public void reconfigurationWithoutPendingPointsRestoresAtOnce() throws Exception {
		Phone phone = company.activate("ATV1001");
		// A blank CODE also forces reconfiguration, but with no pending marks there is no ENVIAR
		// step and no mail, as the count of 0 below checks.
		sql("UPDATE CONFIGURACAO SET CODE = ''");
		phone.restart();
		phone.dialogButton("CONTINUAR");
		assertRestored(phone);
		assertEquals(0, mail.getReceivedMessages().length);
	}

	/** The restore dialog shows over a reset database: the next start is a device not activated. */
	private void assertRestored(Phone phone) throws Exception {
		assertTrue(phone.screen(), phone.screen().contains("Aplicativo restaurado com sucesso!"));
		// The static activation flag is already false before any restart.
		assertFalse(AppController.validatedCode);
		phone.restart();
		phone.click("btnOK");
		// After the restart the not-activated screen is on top, not the menu.
		assertEquals(AvisoActivity.class, phone.top().getClass());
	}

	@Test
	public void smtpDownShowsTheFailedNotification() throws Exception {
		// Stopped before the failure dialog is raised, so NOTIFICAR meets a closed SMTP port.
		mail.stop();
		Phone phone = mainFails();
		assertTrue(phone.screen(), phone.waitFor("Não foi possível enviar a notificação, tente novamente!", 30));
	}
}
