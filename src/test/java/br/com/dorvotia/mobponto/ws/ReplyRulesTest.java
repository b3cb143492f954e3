/*
 * Tests how web-service replies are parsed and how the sync screens react to them. The first test
 * feeds raw reply strings into WSController's static fields and reads the parsed values back,
 * while the others run the app on a simulated phone. A local socket that accepts a connection but
 * never answers shows a read timeout becoming a reply coded 97. The relay helper puts an HTTP
 * server on port 8765 in front of a WebServiceStub on 8766. It can edit each reply and hold it
 * behind a semaphore, which lets a test prove that each sync screen is already showing while its
 * reply is pending.
 */
package br.com.dorvotia.mobponto.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BinaryOperator;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.ParceriaActivity;
import br.com.dorvotia.mobponto.Phone;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.ui.conf.OpcoesActivity;
import br.com.dorvotia.mobponto.ui.conf.ValidateCodeActivity;
import br.com.dorvotia.mobponto.ws.method.SyncCodeWSActivity;
import br.com.dorvotia.mobponto.ws.method.SyncConfigsActivity;
import br.com.dorvotia.mobponto.ws.method.SyncEmpregadosActivity;
import br.com.dorvotia.mobponto.ws.method.SyncEtapasActivity;
import br.com.dorvotia.mobponto.ws.method.SyncHorariosActivity;
import br.com.dorvotia.mobponto.ws.method.SyncLocaisActivity;
import stubs.WebServiceStub;

/** The reply rules the sync screens rest on: the envelope, a refused or empty code, a timeout. */
@RunWith(RobolectricTestRunner.class)
public class ReplyRulesTest {

	@Test
	public void envelopeSkipsEmptySegmentsAndReadsTheSyncAndDateHourExtras() throws Exception {
		// WSController keeps reply fields in static state across calls and tests, so clear resets
		// them before each parse.
		WSController.clear();
		// Fields are split on $, and the first field is the status. For a mark sync the next three
		// fields are the sync URL, the process to run and the new URL. Here the one-space field
		// comes out as an empty sync URL.
		WSController.retornoWS = "1$ $3$http://novo/ws";
		WSController.processResponseWS("syncMarkingsDroid");
		assertTrue(WSController.isSUCCESS());
		assertEquals("", WSController.new_url_ws_sync);
		assertEquals("3", WSController.executeProcess);
		assertEquals("http://novo/ws", WSController.new_url_ws);

		WSController.clear();
		// For the date-hour reply, the empty second field is skipped and the spaces around the
		// version are trimmed.
		WSController.retornoWS = "1$$17/12/2026 08:00:00$ 1.8 $GMT-3";
		WSController.processResponseWS("syncDateHour");
		assertEquals("17/12/2026 08:00:00", WSController.getDataReturn());
		assertEquals("1.8", WSController.upgradeVersion);
		assertEquals("GMT-3", WSController.getInfoDH());

		// Status 0 means failure, and the message becomes the data return.
		WSController.retornoWS = "0$Usuário não autorizado!";
		WSController.processResponseWS("syncConfigs");
		assertTrue(WSController.isFAIL());
		assertEquals("Usuário não autorizado!", WSController.getDataReturn());
	}

	@Test
	public void anEmptyCodeIsNotSentAndAnUnknownCodeIsRefusedBackToValidation() throws Exception {
		// The fresh company has no device activated, so the phone starts on the first-access path.
		try (Company company = new Company()) {
			Phone phone = new Phone().start();
			phone.click("btnOK");
			phone.click("btnAviso");
			phone.click("btnValidarCodigo");
			// Validating with the code field empty only shows this prompt and sends nothing.
			assertTrue(phone.screen().contains("Por favor informe o seu código!"));
			phone.dialogButton("Fechar");
			phone.type("edtCodigoApp", "ATV9999");
			phone.click("btnValidarCodigo");
			assertTrue(phone.screen(), phone.waitFor("Código de ativação inválido!", 30));
			phone.dialogButton("OK");
			assertEquals(ValidateCodeActivity.class, phone.top().getClass());
			// After the refusal the app is still in first access, with the code not validated.
			assertTrue(!AppController.validatedCode && AppController.isFirstAccess);
		}
	}

	@Test
	public void aServerThatNeverAnswersBecomesAnErrorMobReply() throws Exception {
		// Port 0 picks any free port. The thread accepts one connection and sleeps 5 s without
		// writing, which outlasts the client's read timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(5000);
				} catch (Exception e) {
				}
			}).start();
			AppController.new_url_ws = "http://localhost:" + silent.getLocalPort() + "/ws";
			// doInBackground runs directly on the test thread, so retornoWS already holds the
			// reply when the call returns.
			new HttpConn("syncConfigs", new String[][] {{"user", "EMPRESA_DEMO"}}, 300).doInBackground("");
			// The timeout is turned into a reply coded 97. processResponseWS reads that code as
			// ERROR_MOB and uses the exception message as the data.
			assertTrue(WSController.retornoWS, WSController.retornoWS.startsWith("97$"));
			WSController.processResponseWS("syncConfigs");
			assertTrue(WSController.isERROR_MOB());
			assertEquals("Read timed out", WSController.getDataReturn());
		}
	}

	@Test
	public void anActivationReplyWithoutTheLastIntervalKeepsTheDefault() throws Exception {
		// The relay drops the code reply's last field, the sync interval TIME_SYNC (1800).
		try (Closeable relay = relay(new Semaphore(100), new AtomicInteger(),
				(method, reply) -> method.endsWith("syncCodeMobile") ? reply.substring(0, reply.lastIndexOf('|')) : reply)) {
			// Because the relay never blocks here, activation runs straight through with the
			// shortened code reply.
			Phone phone = new Phone().start();
			phone.click("btnOK");
			phone.click("btnAviso");
			phone.type("edtCodigoApp", "ATV1001");
			phone.click("btnValidarCodigo");
			assertTrue(phone.screen(), phone.waitFor("Seu código foi validado com sucesso!", 30));
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
					.getDatabasePath("MOBPONTODB").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
				// TIME_SYNC in the configuration table still holds 1800 when the reply lacks that
				// field.
				assertEquals(1800, DatabaseUtils.longForQuery(db, "SELECT TIME_SYNC FROM CONFIGURACAO", null));
			}
		}
	}

	/**
	 * The stand-in on port 8766, behind a relay on the app's port that passes each reply on, edited,
	 * once the gate lets it through (or after 10 s).
	 */
	private static Closeable relay(Semaphore gate, AtomicInteger answered, BinaryOperator<String> edit) throws IOException {
		// The data file is copied to a temp file, so any changes the stub makes never touch the
		// checked-in copy.
		Path data = Files.createTempFile("ws-data", ".properties");
		Files.copy(Paths.get("stubs/ws-data.properties"), data, StandardCopyOption.REPLACE_EXISTING);
		WebServiceStub ws = WebServiceStub.start(8766, data, Files.createTempFile("ws-marks", ".txt"));
		HttpServer relay = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		relay.createContext("/", ex -> {
			try (InputStream in = ex.getRequestBody(); OutputStream out = ex.getResponseBody()) {
				byte[] body = in.readAllBytes();
				// Waits at most 10 s for a permit and ignores the result. A test that never
				// releases therefore only delays each reply and does not block it forever.
				gate.tryAcquire(10, TimeUnit.SECONDS);
				HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8766" + ex.getRequestURI()).openConnection();
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				// The body was read before the wait and is forwarded with the original content
				// type.
				c.getOutputStream().write(body);
				// The reply is decoded as UTF-8, handed to edit together with the request path,
				// and then re-encoded.
				byte[] reply = edit.apply(ex.getRequestURI().getPath(), new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
						.getBytes(StandardCharsets.UTF_8);
				// Counted before the reply is written, so walkTo can compare the number answered
				// with the number it released.
				answered.incrementAndGet();
				ex.sendResponseHeaders(200, reply.length);
				out.write(reply);
			} catch (InterruptedException e) {
			}
		});
		relay.start();
		// Closing stops the relay first and then the stub.
		return () -> {
			relay.stop(0);
			ws.stop();
		};
	}

	/**
	 * Each sync screen shows, with no dialog yet, while the web service still holds its reply: the
	 * wait for the reply does not hold the main thread. The relay lets one reply through each time
	 * the test releases it.
	 */
	@Test
	public void theSyncScreensWaitForTheReplyWhileTheScreenRuns() throws Exception {
		// With zero permits, no reply passes until walkTo releases one.
		Semaphore gate = new Semaphore(0);
		AtomicInteger answered = new AtomicInteger();
		try (Closeable relay = relay(gate, answered, (method, reply) -> reply)) {
			Set<Class<?>> seen = new HashSet<>();
			Phone phone = new Phone().start();
			phone.click("btnOK");
			phone.click("btnAviso");
			phone.type("edtCodigoApp", "ATV1001");
			phone.click("btnValidarCodigo");
			walkTo(MenuActivity.class, phone, gate, answered, seen);
			phone.click("btnOpcoes");
			// The master password opens the options, and row 1 of the list starts the resync whose
			// screens are walked next.
			phone.type("dialog", "19283746");
			phone.dialogButton("Ok");
			phone.row("listOpcoes", 1);
			walkTo(OpcoesActivity.class, phone, gate, answered, seen);
			// Each of the six sync screens must have been on top while its reply was held.
			for (Class<?> screen : new Class<?>[] {SyncCodeWSActivity.class, SyncLocaisActivity.class, SyncEtapasActivity.class,
					SyncEmpregadosActivity.class, SyncHorariosActivity.class, SyncConfigsActivity.class}) {
				assertTrue(screen + " in " + seen, seen.contains(screen));
			}
		}
	}

	/**
	 * Steps until a screen of the given class is on top, clicking through the partner screen when
	 * it appears. On every other turn it records the top screen and asserts that no reply has
	 * passed beyond those released and that no dialog is up. It then releases one reply and polls
	 * up to 30 s for a dialog or the target, answering any dialog with OK.
	 */
	private static void walkTo(Class<?> screen, Phone phone, Semaphore gate, AtomicInteger answered, Set<Class<?>> seen) throws Exception {
		for (int released = answered.get(); !screen.isInstance(phone.top()); ) {
			if (phone.top() instanceof ParceriaActivity) {
				phone.click("btnParceiro");
				continue;
			}
			seen.add(phone.top().getClass());
			// The answered count must equal the released count, proving that the screen is running
			// while its reply is still held.
			assertEquals(phone.screen(), released, answered.get());
			assertEquals(phone.screen(), null, phone.dialog());
			gate.release();
			released++;
			for (int i = 0; i < 150 && phone.dialog() == null && !screen.isInstance(phone.top()); i++) phone.waitSeconds(0.2);
			if (phone.dialog() != null) phone.dialogButton("OK");
		}
	}
}
