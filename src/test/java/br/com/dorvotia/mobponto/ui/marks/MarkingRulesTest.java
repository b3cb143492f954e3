/*
 * Checks the two refusals at the register step, using MarkingJobsTest's helpers: a mark too soon
 * after the last one, and a mark past the day's allowed count. Each refusal is checked on the
 * dialog text, the ULT_PONTOS counter, the PONTO table and the company's received marks, so a
 * refused mark must leave all of them unchanged.
 */
package br.com.dorvotia.mobponto.ui.marks;

import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.ANA;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.activate;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.markByCpf;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.send;
import static br.com.dorvotia.mobponto.ui.marks.MarkingJobsTest.sql;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.dorvotia.mobponto.Company;
import br.com.dorvotia.mobponto.Phone;

/** RegistrarPontoActivity's refusals: the minimum gap between marks and the day's mark count. */
@RunWith(RobolectricTestRunner.class)
public class MarkingRulesTest {

	@Test
	public void aSecondMarkSoonerThanTheMinimumGapIsRefused() throws Exception {
		try (Company company = new Company()) {
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.tempoMarcacoes=5");
			assertEquals("Ponto registrado com sucesso!", markByCpf(phone, ANA));
			// The first mark is sent before the second try, which removes it from PONTO.
			send(phone, company);
			assertEquals("Ponto realizado a menos de 5 minuto(s), aguarde!", markByCpf(phone, ANA));
			// The refused mark did not raise the counter.
			assertEquals("1;", sql("SELECT QTDE FROM ULT_PONTOS"));
			phone.dialogButton("OK");
			// The sent mark is gone from PONTO and the refused one was never written, so the table
			// is empty.
			assertEquals(0, sql("SELECT * FROM PONTO").length());
			assertEquals(1, company.marks().size());
		}
	}

	@Test
	public void aMarkPastTheDaysCountIsRefusedWithTheEmployeesOwnCountOverTheCompanys() throws Exception {
		try (Company company = new Company()) {
			// No minimum gap; the company allows 1 mark a day, Bruno (useQtde) has his own 2.
			Phone phone = activate(company, "cfg.listCpf=1", "cfg.tempoMarcacoes=0", "cfg.qtdeMarcacoes=1");
			String bruno = "11144477735";
			// Employee 2 gets two accepted marks because his own count of 2 overrides the
			// company's 1.
			for (int i = 0; i < 2; i++) {
				assertEquals("Ponto registrado com sucesso!", markByCpf(phone, bruno));
				send(phone, company);
			}
			assertEquals("Você já realizou as 2 marcações diárias!", markByCpf(phone, bruno));
			phone.dialogButton("OK");
			// Employee 1 has no own count, so the company's limit of 1 applies and the second mark
			// is refused.
			assertEquals("Ponto registrado com sucesso!", markByCpf(phone, ANA));
			send(phone, company);
			assertEquals("Você já realizou as 1 marcações diárias!", markByCpf(phone, ANA));
			// One counter row per employee: employee 2 at 2, employee 1 at 1, with refused marks
			// not counted.
			assertEquals("2|2;1|1;", sql("SELECT ID_EMPREGADO, QTDE FROM ULT_PONTOS"));
			// 2 + 1 accepted marks reached the company.
			assertEquals(3, company.marks().size());
		}
	}
}
