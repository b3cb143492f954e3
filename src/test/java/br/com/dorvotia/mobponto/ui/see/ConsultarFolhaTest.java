/*
 * Drives the online consultation menu on a simulated phone against a test company. The first test
 * has an employee mark and send one punch. It then opens the consultation by her own CPF, which
 * shows no employee spinner, and by the master password, which lists the employees. It checks that
 * the current month shows the mark, that another month or employee shows none, and that a wrong
 * entry is refused. The second test turns on the point password, so a valid CPF leads to a second
 * prompt that rejects a wrong password before the screen opens.
 */
package br.com.dorvotia.mobponto.ui.see;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.Phone;

/** Menu "Consultar Online": the marks the company received, by employee and month. */
@RunWith(RobolectricTestRunner.class)
public class ConsultarFolhaTest {

	static final String ANA = "52998224725";

	/**
	 * Types the CPF or password into the dialog and confirms it, then returns the resulting screen
	 * text so the caller can tell which screen or error came up.
	 */
	static String access(Phone phone, String text) throws Exception {
		phone.click("btnConsultaOnline");
		phone.type("dialog", text);
		phone.dialogButton("Ok");
		return phone.screen();
	}

	static String consult(Phone phone) throws Exception {
		phone.click("btnConsultar");
		// Polls up to 150 times at 0.2 s, about 30 s, while the loading text is shown. A query
		// that never finishes therefore ends in a failed assertion rather than a hang.
		for (int i = 0; i < 150 && phone.screen().contains("Consultando marcações..."); i++) phone.waitSeconds(0.2);
		return phone.screen();
	}

	@Test
	public void job5TheSentMarksOfAMonthByCpfAndByMasterPasswordNoneInAnotherMonthWrongAccessRefused() throws Exception {
		try (Company company = new Company().set("cfg.useGps", "N").set("cfg.justificar", "0")) {
			Phone phone = company.activate("ATV1001");
			// Ana marks; the app sends the mark to the company
			phone.click("btnPonto");
			phone.type("edtCPF", ANA);
			phone.click("btnConfirmCPF");
			phone.row("listLocais", 0);
			phone.click("btnRegistraPonto");
			assertTrue(phone.waitFor("Ponto registrado com sucesso!", 30));
			phone.dialogButton("OK");
			assertTrue(phone.waitFor("Marcações enviadas com sucesso.", 30));
			phone.dialogButton("OK");
			// Built with the same day/month/year pattern the list prints, so today's row can be
			// matched by text.
			String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

			String screen = access(phone, ANA);
			assertEquals(ConsultarFolhaActivity.class, phone.top().getClass());
			// Entered by the employee's own CPF, the screen offers no employee spinner.
			assertFalse(screen, screen.contains("spEmpregado"));
			screen = consult(phone);
			assertTrue(screen, screen.contains("0 " + today + " - ") && screen.contains(" - Matriz"));
			// Switches the month spinner to row 1 in January and to row 0 in any other month. The
			// query there must find no mark.
			phone.row("spMes", LocalDate.now().getMonthValue() == 1 ? 1 : 0);
			assertTrue(consult(phone).contains("Nenhuma marcação encontrada para"));
			phone.dialogButton("OK");
			phone.back();

			// The master password opens the same screen with an employee spinner, whose first
			// entry is the employee who marked.
			assertTrue(access(phone, "19283746").contains("spinner spEmpregado: Ana Souza"));
			assertTrue(consult(phone).contains("0 " + today));
			// The second employee never marked, so the query is empty and today's row must be
			// absent.
			phone.row("spEmpregado", 1);
			screen = consult(phone);
			assertTrue(screen, screen.contains("Nenhuma marcação encontrada para") && !screen.contains("0 " + today));
			phone.dialogButton("OK");
			phone.back();

			// A CPF that matches no employee and is not the master password is refused.
			assertTrue(access(phone, "12345678901").contains("CPF ou senha incorreta!"));
		}
	}

	@Test
	public void job5WithSenhaPontoTheEmployeeGivesTheirPointPasswordFirst() throws Exception {
		try (Company company = new Company().set("cfg.senhaPonto", "S")) {
			Phone phone = company.activate("ATV1001");
			// With cfg.senhaPonto set to S, a valid CPF brings a prompt for the point password
			// instead of the screen.
			assertTrue(access(phone, ANA).contains("Informe a sua senha de ponto"));
			phone.type("dialog", "2222");
			phone.dialogButton("Ok");
			assertTrue(phone.screen().contains("toast: Senha incorreta!"));
			// After the wrong password the flow restarts from the menu button.
			access(phone, ANA);
			phone.type("dialog", "1111");
			phone.dialogButton("Ok");
			assertEquals(ConsultarFolhaActivity.class, phone.top().getClass());
			// No mark was made in this test, so the query returns nothing.
			assertTrue(consult(phone).contains("Nenhuma marcação encontrada para"));
		}
	}
}
