/*
 * Walks the options screen, reached from the menu with the options password, and the restore item
 * of Main's menu. Each test opens its own Company in try-with-resources. options opens the
 * password dialog and returns the rendered screen for text checks, and assertShows checks the
 * current screen for a text. Items of listOpcoes are picked by position: 0 blocks or frees
 * employees, 1 syncs the configuration, 2 to 4 are device switches, 5 mails pending marks.
 */
package br.com.dorvotia.mobponto.ui.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.dorvotia.mobponto.AvisoActivity;
import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.Phone;
import br.com.dorvotia.mobponto.controller.AppController;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.ui.marks.EmpregadoBarCodeActivity;
import br.com.dorvotia.mobponto.ui.marks.EmpregadoCPFActivity;
import br.com.dorvotia.mobponto.ui.marks.LocaisActivity;
import br.com.dorvotia.mobponto.ui.see.VEmpregadoListaActivity;
import br.com.dorvotia.mobponto.ui.see.VerPontosActivity;

/** Menu "Configurações" (OpcoesActivity) and Main's restore item, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class OptionsJobsTest {

	static final String ANA = "52998224725";

	/**
	 * Returns the screen right after Ok, so a caller can check either an error dialog or the
	 * options screen itself.
	 */
	static String options(Phone phone, String password) throws Exception {
		phone.click("btnOpcoes");
		phone.type("dialog", password);
		phone.dialogButton("Ok");
		return phone.screen();
	}

	static void assertShows(Phone phone, String text) throws Exception {
		String screen = phone.screen();
		assertTrue(screen, screen.contains(text));
	}

	@Test
	public void job1OptionsOnlyWithTheMasterPasswordAndTheirEmailItemSaysWhenNothingIsPending() throws Exception {
		try (Company company = new Company().set("cfg.useGps", "N")) {
			Phone phone = company.activate("ATV1001");
			// A wrong password and an empty one give different dialogs, and each must be dismissed
			// with OK before the next try.
			assertTrue(options(phone, "1234").contains("A senha informada está incorreta!"));
			phone.dialogButton("OK");
			assertTrue(options(phone, "").contains("Por favor informe a senha!"));
			phone.dialogButton("OK");
			String screen = options(phone, "19283746");
			assertEquals(OpcoesActivity.class, phone.top().getClass());
			// With the company's useGps at N, the device switch for disabling GPS reads NÃO.
			assertTrue(screen, screen.contains("title: CONFIGURAÇÕES") && screen.contains("Desativar GPS neste aparelho: NÃO"));
			// With nothing pending, the mail item answers with a dialog instead of sending.
			phone.row("listOpcoes", 5);
			assertShows(phone, "Não existem marcações a enviar.");
			phone.dialogButton("OK");
		}
	}

	@Test
	public void job2ABlockedEmployeeCannotMarkNorSeeUntilFreedAndSomeoneMustStay() throws Exception {
		try (Company company = new Company().set("cfg.useGps", "N")) {
			Phone phone = company.activate("ATV1001");
			options(phone, "19283746");
			// Picks the first employee and blocks them; from then on both the marking and viewing
			// screens answer "CPF não encontrado!" for that CPF.
			phone.row("listOpcoes", 0);
			phone.row("listEmpregadosOp", 0);
			phone.click("btnConfirmaBloq");
			assertShows(phone, "Funcionário(s) bloqueado(s)!");
			phone.dialogButton("OK");
			phone.back();
			phone.click("btnPonto");
			phone.type("edtCPF", ANA);
			phone.click("btnConfirmCPF");
			assertShows(phone, "CPF não encontrado!");
			phone.dialogButton("OK");
			phone.back();
			phone.click("btnVerPontos");
			phone.type("edtCPFV", ANA);
			phone.click("btnConfirmCPFV");
			assertShows(phone, "CPF não encontrado!");
			phone.dialogButton("OK");
			phone.back();

			options(phone, "19283746");
			phone.row("listOpcoes", 0);
			phone.row("listEmpregadosOp", 0);
			// Selecting the same row and confirming again frees everyone, so confirming on an
			// already blocked employee toggles the block off.
			phone.click("btnConfirmaBloq");
			assertShows(phone, "Todos os funcionários liberados!");
			phone.dialogButton("OK");
			phone.row("listOpcoes", 0);
			// All three rows selected: blocking every employee is refused with "Selecione ao menos
			// um funcionário!".
			for (int i = 0; i < 3; i++) phone.row("listEmpregadosOp", i);
			phone.click("btnConfirmaBloq");
			assertShows(phone, "Selecione ao menos um funcionário!");
			phone.dialogButton("OK");
			phone.back();
			// The first back leaves the employee list and the second leaves options for the menu.
			phone.back();
			phone.click("btnVerPontos");
			phone.type("edtCPFV", ANA);
			phone.click("btnConfirmCPFV");
			// The freed employee now reaches the marks screen.
			assertEquals(VerPontosActivity.class, phone.top().getClass());
		}
	}

	@Test
	public void job3DeviceSwitchesSkipGpsUseTheBadgeAskForTheFrontCameraAndSurviveARestart() throws Exception {
		// No useGps here, so marking would wait for GPS until item 2 turns it off on this device.
		try (Company company = new Company()) {
			Phone phone = company.activate("ATV1001");
			options(phone, "19283746");
			phone.row("listOpcoes", 2);
			assertShows(phone, "Desativar GPS neste aparelho: SIM");
			phone.back();
			phone.click("btnPonto");
			// With GPS off on the device, "Ponto" opens the CPF screen at once with no GPS wait.
			assertEquals(EmpregadoCPFActivity.class, phone.top().getClass());
			phone.back();

			options(phone, "19283746");
			phone.row("listOpcoes", 3);
			// Items 3 and 4 turn on badge reading and the front camera; the restart below checks
			// both settings survive.
			phone.row("listOpcoes", 4);
			phone.restart();
			phone.click("btnOK");
			phone.click("btnParceiro");
			// The restart passes two start screens, and the menu is awaited for up to 30 seconds.
			assertTrue(phone.waitFor("== MenuActivity", 30));
			phone.click("btnPonto");
			assertEquals(LocaisActivity.class, phone.top().getClass());
			phone.row("listLocais", 0);
			// In badge mode the workplace comes first and then the scanner screen, which asks for
			// the front camera.
			assertEquals(EmpregadoBarCodeActivity.class, phone.top().getClass());
			assertShows(phone, "[scanner] front camera asked for");
		}
	}

	@Test
	public void job4ConfigSyncFromTheOptionsBringsTheCompanysNewSetting() throws Exception {
		try (Company company = new Company()) {
			Phone phone = company.activate("ATV1001");
			// The company's setting changes after activation, so the device keeps its old copy
			// until the sync item fetches it.
			company.set("cfg.listCpf", "0");
			options(phone, "19283746");
			phone.row("listOpcoes", 1);
			assertTrue(phone.waitFor("Configurações atualizadas com sucesso!", 30));
			phone.dialogButton("OK");
			assertEquals(OpcoesActivity.class, phone.top().getClass());
			phone.back();
			phone.click("btnVerPontos");
			// listCpf 0 means the employee is picked from a list, so "Ver Pontos" opens the
			// employee list instead of the CPF field.
			assertEquals(VEmpregadoListaActivity.class, phone.top().getClass());
		}
	}

	@Test
	public void job6MainsRestoreItemLeavesTheAppNotActivated() throws Exception {
		try (Company company = new Company()) {
			Phone phone = company.activate("ATV1001");
			// Activation leaves the menu on top and the static flag set; the restart is needed to
			// reach Main, whose menu holds the restore item.
			assertTrue(phone.top() instanceof MenuActivity && AppController.validatedCode);
			phone.restart();
			phone.menu("Restaurar aplicativo");
			assertShows(phone, "Aplicativo restaurado com sucesso!");
			phone.dialogButton("OK");
			assertFalse(AppController.validatedCode);
			phone.click("btnOK");
			assertEquals(AvisoActivity.class, phone.top().getClass());
		}
	}
}
