/*
 * Runs the main marking flows against a Company fixture and checks three places: the dialogs, the
 * app's SQLite tables, and the marks the company received. Its static helpers are reused by the
 * other mark tests. activate sets the configuration and activates ATV1001; markByCpf walks a CPF
 * mark; register presses Registrar and reads the answer. send confirms sending and returns
 * company.marks(), and sql flattens query rows. cfg.listCpf picks how the employee is chosen: 0
 * from a list, 1 by CPF, 2 by badge.
 */
package br.com.dorvotia.mobponto.ui.marks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.Phone;
import br.com.dorvotia.mobponto.ui.MenuActivity;
import br.com.dorvotia.mobponto.ui.see.VerPontosActivity;

/** Menu "Registrar Ponto" by list, CPF and badge, the workplace, multi-read and "Ver Pontos". */
@RunWith(RobolectricTestRunner.class)
public class MarkingJobsTest {

	static final String ANA = "52998224725";

	/** Activates with the company's data changed by the "key=value" pairs; GPS, stages and justification off. */
	static Phone activate(Company company, String... keyValues) throws Exception {
		// Defaults go first so that a caller's pair, such as cfg.useGps=S in the GPS tests,
		// replaces them.
		company.set("cfg.useGps", "N").set("cfg.useEtapa", "N").set("cfg.justificar", "0");
		// Key is the text before the first '=', value everything after it: "cfg.listCpf=1" sets
		// cfg.listCpf to 1, and "local.1.empregados=" sets an empty value, untying workplace 1
		// from its employees.
		for (String kv : keyValues) company.set(kv.split("=")[0], kv.substring(kv.indexOf('=') + 1));
		return company.activate("ATV1001");
	}

	/** Rows of a query on the app's database, fields '|', rows ';'. */
	static String sql(String query) {
		// Opened read-only on the same file the app writes; both the database and the cursor are
		// closed by try-with-resources.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("MOBPONTODB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery(query, null)) {
			StringBuilder b = new StringBuilder();
			while (c.moveToNext()) {
				// Columns are joined by '|' and each row ends with ';', so two rows of two columns
				// read "1|1;2|1;" and no rows give "".
				for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
				b.append(';');
			}
			return b.toString();
		}
	}

	static String message(Phone phone) {
		// Reads the open dialog's message view; a dialog must be showing.
		return ((TextView) phone.dialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Presses "Registrar" and gives the answer's message. */
	static String register(Phone phone) throws Exception {
		phone.click("btnRegistraPonto");
		// Registering answers with an "Aviso" dialog, awaited for up to 30 seconds before its
		// message is read.
		assertTrue(phone.screen(), phone.waitFor("alertTitle: Aviso", 30));
		return message(phone);
	}

	/** Menu "Ponto" by CPF with the workplace first or after the employee; the answer of "Registrar". */
	static String markByCpf(Phone phone, String cpf) throws Exception {
		phone.click("btnPonto");
		// The workplace may come before the CPF or after it, depending on whether workplaces are
		// tied to employees; checking the top screen at both points covers both orders.
		if (phone.top() instanceof LocaisActivity) phone.row("listLocais", 0);
		phone.type("edtCPF", cpf);
		phone.click("btnConfirmCPF");
		if (phone.top() instanceof LocaisActivity) phone.row("listLocais", 0);
		return register(phone);
	}

	/** OK on the saved mark offers to send it: the company receives it. */
	static List<String> send(Phone phone, Company company) throws Exception {
		// OK on the saved-mark dialog starts the send; after the success dialog is closed, the
		// company's list of received marks is returned.
		phone.dialogButton("OK");
		assertTrue(phone.screen(), phone.waitFor("Marcações enviadas com sucesso.", 30));
		phone.dialogButton("OK");
		return company.marks();
	}

	@Test
	public void cpfModeSavesTheMarkInPontoAndUltPontosAndSendsIt() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=1");
			phone.click("btnPonto");
			// Confirming with an empty field is refused before any lookup.
			phone.click("btnConfirmCPF");
			assertEquals("Informe o CPF ou a MATRÍCULA!", message(phone));
			phone.dialogButton("OK");
			phone.type("edtCPF", ANA);
			phone.click("btnConfirmCPF");
			// Workplaces per employee (Matriz holds employees 1 and 2): after her CPF only Ana's place is offered.
			String screen = phone.screen();
			assertTrue(screen, screen.contains("0 Matriz") && !screen.contains("Obra Centro"));
			phone.row("listLocais", 0);
			assertTrue(phone.screen().contains("txtNome: Ana Souza"));
			assertEquals("Ponto registrado com sucesso!", register(phone));
			// FLG_ENVIADO is still 0 because the mark has not been sent yet.
			assertEquals("1|1|0;", sql("SELECT ID_EMPREGADO, ID_LOCAL, FLG_ENVIADO FROM PONTO"));
			// ULT_PONTOS keeps the employee's mark count, now 1.
			assertEquals("1|1;", sql("SELECT ID_EMPREGADO, QTDE FROM ULT_PONTOS"));
			List<String> marks = send(phone, company);
			assertEquals(1, marks.size());
			assertEquals("1", marks.get(0).split("\t")[13]);
			assertTrue(phone.top() instanceof MenuActivity);
		}
	}

	@Test
	public void listModeMarksTheEmployeeChosenAfterTheWorkplace() throws Exception {
		try (Company company = new Company()) {
			// No workplace tied to employees: the workplace is chosen first.
			Phone phone = activate(company, "cfg.listCpf=0", "local.1.empregados=");
			phone.click("btnPonto");
			assertTrue(phone.screen().contains("1 Obra Centro"));
			phone.row("listLocais", 1);
			assertTrue(phone.screen().contains("2 Carla Dias"));
			// List labels begin with the zero-based row position: row 1, "1 Obra Centro", saves
			// ID_LOCAL 2, and row 2 saves employee 3.
			phone.row("listEmployeeV", 2);
			String screen = phone.screen();
			assertTrue(screen, screen.contains("txtNome: Carla Dias") && screen.contains("txtLocal: Obra Centro"));
			assertEquals("Ponto registrado com sucesso!", register(phone));
			assertEquals("3|2;", sql("SELECT ID_EMPREGADO, ID_LOCAL FROM PONTO"));
			// ULT_LOCAL keeps the name of the last workplace used.
			assertEquals("Obra Centro;", sql("SELECT NOME FROM ULT_LOCAL"));
			assertEquals(1, send(phone, company).size());
		}
	}

	@Test
	public void badgeModeFindsTheEmployeeByTheScannedBadge() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=2");
			phone.click("btnPonto");
			phone.row("listLocais", 1);
			// An unknown badge gives "Funcionário não encontrado!"; OK and then SIM ask for
			// another scan.
			phone.scan("0000009999");
			assertEquals("Funcionário não encontrado!", message(phone));
			phone.dialogButton("OK");
			phone.dialogButton("SIM");
			phone.scan("0000001002");
			// Bruno's places come after his badge.
			phone.row("listLocais", 0);
			assertTrue(phone.screen().contains("txtNome: Bruno Lima"));
			assertEquals("Ponto registrado com sucesso!", register(phone));
			assertEquals("2|1;", sql("SELECT ID_EMPREGADO, ID_LOCAL FROM PONTO"));
			assertEquals(1, send(phone, company).size());
		}
	}

	@Test
	public void qrCodeWorkplaceComesFromTheScannedCode() throws Exception {
		try (Company company = new Company()) {
			// With qrcodeLocal on, the workplace comes from a scanned code: "9" matches none, and
			// "2" gives ID_LOCAL 2.
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.qrcodeLocal=1", "local.1.empregados=");
			phone.click("btnPonto");
			phone.scan("9");
			assertEquals("Local não encontrado!", message(phone));
			phone.dialogButton("OK");
			phone.dialogButton("SIM");
			phone.scan("2");
			phone.type("edtCPF", ANA);
			phone.click("btnConfirmCPF");
			assertTrue(phone.screen().contains("txtLocal: Obra Centro"));
			assertEquals("Ponto registrado com sucesso!", register(phone));
			assertEquals("1|2;", sql("SELECT ID_EMPREGADO, ID_LOCAL FROM PONTO"));
		}
	}

	@Test
	public void multiReadSavesEachBadgeAndOffersItsActions() throws Exception {
		try (Company company = new Company()) {
			// Multi-read shows an action dialog after the workplace: Sair, Modo Scanner, Alterar
			// Local, Modo CPF/Matrícula and Enviar Marcações.
			Phone phone = activate(company, "cfg.listCpf=2", "cfg.multiLeitura=S");
			phone.click("btnPonto");
			phone.row("listLocais", 0);
			phone.dialogButton("Sair");
			assertTrue(phone.top() instanceof MenuActivity);
			phone.click("btnPonto");
			phone.row("listLocais", 0);
			phone.dialogButton("Modo Scanner");
			phone.scan("0000001001");
			phone.scan("0000001002");
			phone.screen();
			// The same badge again within 5 minutes is refused with a toast and saves nothing.
			phone.scan("0000001002");
			// The refused badge asks the scanner app for the next badge once.
			String refused = phone.screen();
			assertTrue(refused.contains("toast: Ponto realizado a menos de 5 minuto(s), aguarde!"));
			// Counting "scanner] waiting" as parts minus one: text holding it once splits into 2
			// parts, so exactly one new scan request followed the refusal.
			assertEquals(refused, 1, refused.split("scanner\\] waiting").length - 1);
			// Cancelling the scan brings back the action dialog.
			phone.cancelScan();
			phone.dialogButton("Alterar Local");
			phone.row("listLocais", 1);
			phone.dialogButton("Modo CPF/Matrícula");
			phone.type("edtCPF", "39053344705");
			phone.click("btnConfirmCPF");
			assertEquals("Ponto registrado com sucesso!", register(phone));
			phone.dialogButton("OK");
			// In multi-read, OK after a CPF mark returns to the scanner screen, not the menu.
			assertTrue(phone.top() instanceof EmpregadoBarCodeActivity);
			// Three rows: two badges at workplace 1 and the CPF mark at workplace 2; the refused
			// repeat left no row.
			assertEquals("1|1;2|1;3|2;", sql("SELECT ID_EMPREGADO, ID_LOCAL FROM PONTO"));
			phone.dialogButton("Enviar Marcações");
			// The send confirmation names the current workplace, which "Alterar Local" changed.
			assertTrue(message(phone).contains("Local: Obra Centro"));
			assertEquals(3, send(phone, company).size());
		}
	}

	@Test
	public void verPontosShowsTheEmployeesMarksOrTheCpfMessages() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=1");
			assertEquals("Ponto registrado com sucesso!", markByCpf(phone, ANA));
			// The saved mark time, with the row separator removed, is what the view screen must
			// show as its first mark.
			String time = sql("SELECT DH_PONTO FROM PONTO").replace(";", "");
			send(phone, company);
			phone.click("btnVerPontos");
			phone.click("btnConfirmCPFV");
			assertEquals("Informe o seu CPF!", message(phone));
			phone.dialogButton("OK");
			phone.type("edtCPFV", "12345678900");
			phone.click("btnConfirmCPFV");
			assertEquals("CPF não encontrado!", message(phone));
			phone.dialogButton("OK");
			phone.type("edtCPFV", ANA);
			phone.click("btnConfirmCPFV");
			assertTrue(phone.top() instanceof VerPontosActivity);
			String screen = phone.screen();
			// Only one mark exists, so the second slot shows the --:-- placeholder.
			assertTrue(screen, screen.contains("txtPonto1: " + time) && screen.contains("txtPonto2: --:--"));
		}
	}
}
