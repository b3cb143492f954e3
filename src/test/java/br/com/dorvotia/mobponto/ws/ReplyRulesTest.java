package br.com.dorvotia.mobponto.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.Phone;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.controller.ws.WSController;
import br.com.dorvotia.mobponto.ui.conf.ValidateCodeActivity;

/** The reply rules the sync screens rest on: the envelope, a refused or empty code, a timeout. */
@RunWith(RobolectricTestRunner.class)
public class ReplyRulesTest {

	@Test
	public void envelopeSkipsEmptySegmentsAndReadsTheSyncAndDateHourExtras() throws Exception {
		WSController.clear();
		WSController.retornoWS = "1$ $3$http://novo/ws";
		WSController.processResponseWS("syncMarkingsDroid");
		assertTrue(WSController.isSUCCESS());
		assertEquals("", WSController.new_url_ws_sync);
		assertEquals("3", WSController.executeProcess);
		assertEquals("http://novo/ws", WSController.new_url_ws);

		WSController.clear();
		WSController.retornoWS = "1$$17/12/2026 08:00:00$ 1.8 $GMT-3";
		WSController.processResponseWS("syncDateHour");
		assertEquals("17/12/2026 08:00:00", WSController.getDataReturn());
		assertEquals("1.8", WSController.upgradeVersion);
		assertEquals("GMT-3", WSController.getInfoDH());

		WSController.retornoWS = "0$Usuário não autorizado!";
		WSController.processResponseWS("syncConfigs");
		assertTrue(WSController.isFAIL());
		assertEquals("Usuário não autorizado!", WSController.getDataReturn());
	}

	@Test
	public void anEmptyCodeIsNotSentAndAnUnknownCodeIsRefusedBackToValidation() throws Exception {
		try (Company company = new Company()) {
			Phone phone = new Phone().start();
			phone.click("btnOK");
			phone.click("btnAviso");
			phone.click("btnValidarCodigo");
			assertTrue(phone.screen().contains("Por favor informe o seu código!"));
			phone.dialogButton("Fechar");
			phone.type("edtCodigoApp", "ATV9999");
			phone.click("btnValidarCodigo");
			assertTrue(phone.screen(), phone.waitFor("Código de ativação inválido!", 30));
			phone.dialogButton("OK");
			assertEquals(ValidateCodeActivity.class, phone.top().getClass());
			assertTrue(!AppController.validatedCode && AppController.isFirstAccess);
		}
	}

	@Test
	public void aServerThatNeverAnswersBecomesAnErrorMobReply() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(5000);
				} catch (Exception e) {
				}
			}).start();
			AppController.new_url_ws = "http://localhost:" + silent.getLocalPort() + "/ws";
			new HttpConn("syncConfigs", new String[][] {{"user", "EMPRESA_DEMO"}}, 300).doInBackground("");
			assertTrue(WSController.retornoWS, WSController.retornoWS.startsWith("97$"));
			WSController.processResponseWS("syncConfigs");
			assertTrue(WSController.isERROR_MOB());
			assertEquals("Read timed out", WSController.getDataReturn());
		}
	}
}
